/*
 * Turns raw BLE advertisements into tag readings and local broadcasts. handleScanResult sends
 * "advCheck" for every result, and "initiateDFU" when the address matches AppPrefs.bootTagAddress.
 * It then walks the record's AD structures for 16-bit service data whose first two data bytes
 * contain hex "a8" or, failing that, "ac". A match is parsed into an MTagScanData, stamped with
 * address, times, RSSI and name, and broadcast as "MtagAdv" or "MXLtagAdv". The check and parse
 * methods share one walk loop and log and swallow their exceptions.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

import broadcast.LocalBroadcast;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import app.metrics.MTagScanData;

import prefs.AppPrefs;

import app.tagbox.AppUtils;

public class AdvertisementParser {
    private long lastSeenMillis = 0;
    /**
     * Used only to reach the LocalBroadcast instance for the broadcasts sent here.
     */
    private Context context;

    public AdvertisementParser(Context context) {
        this.context = context;
    }

    /**
     * Returns true if any structure qualifies; a later non-match never resets hasFrame. Bytes are
     * signed, so a length byte of 0x80 or more reads negative and ends the walk like a zero. A
     * null raw throws on the first read, and the catch turns that into false.
     */
    private boolean hasA8Frame(byte[] raw) {
        int i = 0;
        int length = 0;
        boolean hasFrame = false;
        try {
            // each AD structure: a length byte, a type byte, then (length - 1) data bytes
            while (raw[i] > 0) {
                length = raw[i++];
                byte type = raw[i];

                // Here i points at the type byte, so the structure spans i to i + length - 1, and
                // the walk ends once i + length reaches raw.length. Example: with raw.length 31
                // and a length byte of 11 at index 19, i is 20 and 31 >= 31 stops it.
                if (i + length >= raw.length) {
                    return hasFrame;
                }

                // data excludes the type byte: for a length byte of 15 it holds 14 bytes, raw[i +
                // 1] through raw[i + 14].
                byte[] data = Arrays.copyOfRange(raw, i + 1, i + length);
                // Substring test over the four hex digits of the first two data bytes. Structures
                // shorter than the twelve bytes that parseA8Record reads directly don't count.
                if (type == ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT && data.length >= 12 && AppUtils.bytesToHex(Arrays.copyOfRange(data, 0, 2)).toLowerCase().contains("a8")) {
                    AppUtils.bytesToHex(Arrays.copyOfRange(data, 2, 4));
                    hasFrame = true;
                }

                if (i >= raw.length) {
                    return hasFrame;
                }
                // Adding length to the type byte's index lands on the next structure's length
                // byte.
                i += length;
            }
        } catch (Exception e) {
            Log.d("exceptionM", e.toString());
        }
        return hasFrame;
    }

    /**
     * Same walk and exit rules as hasA8Frame, but the hex of the first two data bytes must contain
     * "ac".
     */
    private boolean hasAcFrame(byte[] raw) {

        int i = 0;
        boolean hasFrame = false;
        try {
            while (raw[i] > 0) {
                int length = raw[i++];
                byte type = raw[i];

                if (i + length >= raw.length) {
                    return hasFrame;
                }

                byte[] data = Arrays.copyOfRange(raw, i + 1, i + length);

                if (type == ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT && data.length >= 12 && AppUtils.bytesToHex(Arrays.copyOfRange(data, 0, 2)).toLowerCase().contains("ac")) {
                    AppUtils.bytesToHex(Arrays.copyOfRange(data, 2, 4));

                    hasFrame = true;
                }

                if (i >= raw.length) {
                    return hasFrame;
                }
                i += length;
            }
        } catch (Exception e) {
            Log.d("exceptionMX", e.toString());
        }
        return hasFrame;
    }

    /**
     * Returns the record built from the last qualifying structure, or null if none qualifies or an
     * exception comes before one is built; address is not read. Offsets in data: 4-5 uuid, 6-9
     * sequence, 10 battery, 11 register, 12-13 temperature.
     */
    private MTagScanData parseA8Record(byte[] raw, String address) {
        int i = 0;
        int length;
        byte frameType;
        byte[] data;
        byte beaconMode;
        MTagScanData scanData = null;
        long sequence = 0;
        long uuid = 0;
        long battery = 0;
        Float temperature = 0f;
        int register = 0;

        try {
            while (raw[i] > 0) {
                length = raw[i++];
                frameType = raw[i];

                if (i + length >= raw.length) {
                    return scanData;
                }
                data = Arrays.copyOfRange(raw, i + 1, i + length);

                if (frameType == ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT) {
                    String testHex = AppUtils.bytesToHex(Arrays.copyOfRange(data, 0, 2));
                    byte testbeaconMode = data[0];

                    if (data.length >= 12 && testHex.toLowerCase().contains("a8")) {

                        // multi-byte fields are reversed in place before they are parsed
                        byte[] uuids = Arrays.copyOfRange(data, 4, 6);
                        Collections.reverse(Bytes.asList(uuids));
                        // Example: data bytes 4-5 of 0x34 0x12 reverse to 0x12 0x34, so uuid is
                        // 0x1234 = 4660.
                        uuid = Long.parseLong(AppUtils.bytesToHex(uuids), 16);

                        byte sequenceNumber[] = Arrays.copyOfRange(data, 6, 10);
                        Collections.reverse(Bytes.asList(sequenceNumber));
                        sequence = Long.parseLong(AppUtils.bytesToHex(sequenceNumber), 16);
                        // Arrays.copyOfRange pads indices past the end with zeros. A 12-byte data
                        // block therefore gives temperature 0, and a 13-byte one uses byte 12 as
                        // the low byte under a zero high byte.
                        byte temperatures[] = Arrays.copyOfRange(data, 12, 14);
                        Collections.reverse(Bytes.asList(temperatures));
                        // After the reversal, Shorts.fromByteArray reads the pair big-endian as
                        // signed 16 bits, and the result is divided by 100. Bytes 0x2C 0x09 give
                        // 0x092C = 2348, so 23.48; bytes 0x18 0xFC give -1000, so -10.0.
                        temperature = (float) Shorts.fromByteArray(temperatures) / 100;
                        byte voltageRegisters = data[11];

                        register = Integer.parseInt(AppUtils.bytesToHex(new byte[]{voltageRegisters}), 16);
                        battery = Long.parseLong(AppUtils.bytesToHex(new byte[]{data[10]}), 16);
                        frameType = data[0];

                        // The low two bits of the first data byte pick the readings stored: 0
                        // none, 1 battery, 2 temperature, 3 both. Example: 0x0E & 3 = 2.
                        beaconMode = (byte) (data[0] & 3);

                        AppUtils.bytesToHex(new byte[]{frameType});


                        scanData = new MTagScanData();

                        scanData.setSequence(sequence);
                        scanData.setUuid(uuid);
                        // A register byte of exactly 3 gives tag type 5; every other value gives
                        // 4.
                        if (register == 3) {
                            scanData.setTagType(5);
                        } else {
                            scanData.setTagType(4);
                        }

                        switch (beaconMode) {
                            case 0:
                                break;
                            case 1:
                                scanData.setBattery("" + battery);

                                break;
                            case 2:
                                scanData.setTemperature("" + temperature);

                                break;
                            case 3:
                                scanData.setTemperature("" + temperature);
                                scanData.setBattery("" + battery);
                                break;
                        }
                    }
                }

                if (i >= raw.length) {
                    return scanData;
                }
                i += length;
            }
        } catch (Exception e) {
            // After an exception the result is whatever scanData held: null, or a record built
            // before the failure.
            Log.d("exception", e.toString());
        }
        return scanData;
    }

    /**
     * Same walk, offsets and tag-type rule as parseA8Record, for "ac" structures; only the
     * readings stored per mode differ.
     */
    private MTagScanData parseAcRecord(byte[] raw, String address) {
        int i = 0;
        int length;
        byte frameType;
        byte[] data;
        byte beaconMode;
        long sequence = 0;
        long uuid = 0;
        long battery = 0;
        Float temperature = 0f;
        int register = 0;
        MTagScanData scanData = null;
        try {
            while (raw[i] > 0) {
                length = raw[i++];
                frameType = raw[i];

                if (i + length >= raw.length) {
                    return scanData;
                }
                data = Arrays.copyOfRange(raw, i + 1, i + length);

                if (frameType == ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT) {
                    String testHex = AppUtils.bytesToHex(Arrays.copyOfRange(data, 0, 2));
                    byte testbeaconMode = data[0];

                    if (data.length >= 12 && testHex.toLowerCase().contains("ac")) {
                        byte[] uuids = Arrays.copyOfRange(data, 4, 6);
                        Collections.reverse(Bytes.asList(uuids));
                        uuid = Long.parseLong(AppUtils.bytesToHex(uuids), 16);
                        byte sequenceNumber[] = Arrays.copyOfRange(data, 6, 10);
                        Collections.reverse(Bytes.asList(sequenceNumber));
                        sequence = Long.parseLong(AppUtils.bytesToHex(sequenceNumber), 16);
                        byte temperatures[] = Arrays.copyOfRange(data, 12, 14);
                        Collections.reverse(Bytes.asList(temperatures));
                        temperature = (float) Shorts.fromByteArray(temperatures) / 100;
                        byte voltageRegisters = data[11];

                        register = Integer.parseInt(AppUtils.bytesToHex(new byte[]{voltageRegisters}), 16);
                        battery = Long.parseLong(AppUtils.bytesToHex(new byte[]{data[10]}), 16);
                        frameType = data[0];

                        beaconMode = (byte) (data[0] & 3);
                        AppUtils.bytesToHex(new byte[]{frameType});


                        scanData = new MTagScanData();
                        scanData.setSequence(sequence);
                        scanData.setUuid(uuid);
                        if (register == 3) {
                            scanData.setTagType(5);
                        } else {
                            scanData.setTagType(4);
                        }

                        // Mode 0 also stores temperature here. In mode 1, a first data byte of
                        // 0x0d or 0x09 (both with low bits 01) adds the temperature as the
                        // alternate reading beside the battery.
                        switch (beaconMode) {
                            case 0:
                                scanData.setTemperature("" + temperature);
                                break;
                            case 1:
                                if (frameType == 0x0d || frameType == 0x09) {
                                    scanData.setAltTemperature("" + temperature);
                                }
                                scanData.setBattery("" + battery);

                                break;
                            case 2:
                                scanData.setTemperature("" + temperature);
                                break;
                            case 3:
                                scanData.setTemperature("" + temperature);
                                scanData.setBattery("" + battery);
                                break;
                        }
                    }
                }
                if (i >= raw.length) {
                    return scanData;
                }
                i += length;
            }
        } catch (Exception e) {
            Log.d("exception", e.toString());
        }
        return scanData;
    }

    /**
     * Receivers tell the two tag kinds apart only by action; both carry the tag under
     * "MtagSensorExtra".
     */
    void sendMtagBroadcast(MTagScanData tag) {

        Intent intent = new Intent("MtagAdv");

        intent.putExtra("MtagSensorExtra", tag);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    void sendMxlTagBroadcast(MTagScanData tag) {

        Intent intent = new Intent("MXLtagAdv");
        intent.putExtra("MtagSensorExtra", tag);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs on the caller's thread. Any exception, including the one thrown when a parser returns
     * null and tag is used, is logged and drops the rest of the result.
     */
    public void handleScanResult(ScanResult result) {
        try {

            BluetoothDevice btDev = result.getDevice();
            int rssi = result.getRssi();
            String address = btDev.getAddress();
            String deviceName = null;
            byte[] scanRecordBytes = null;

            // Without a scan record, scanRecordBytes stays null. Both frame checks then return
            // false, so only the advCheck and bootloader broadcasts can go out.
            if (result.getScanRecord() != null) {
                result.getScanRecord().getAdvertiseFlags();
                deviceName = result.getScanRecord().getDeviceName();
                scanRecordBytes = result.getScanRecord().getBytes();
            } else {
                Log.d("addressNull", address);
            }

// ADVERTISEMENT RECEIVED
            Intent advCheckIntent = new Intent("advCheck");

            // Sent for every result before any frame check, including results that parse into
            // nothing.
            LocalBroadcast.getInstance(context).sendBroadcast(advCheckIntent);


// BOOTLOADER DETECTED
            if (AppPrefs.bootTagAddress.equalsIgnoreCase(address)) {
                Log.d("inBootTagMode", address + " " + rssi);
                Intent dfuIntent = new Intent("initiateDFU");
                dfuIntent.putExtra("deviceAddress", address);
                LocalBroadcast.getInstance(context).sendBroadcast(dfuIntent);

            }

// MTAG
            if (this.hasA8Frame(scanRecordBytes)) {
                String scanTime = AppUtils.timestampOrEmpty();
                MTagScanData tag = parseA8Record(scanRecordBytes, address);

                tag.setAddress(btDev.getAddress());
                // Advertise flags are copied only on this path; the ac path never sets them.
                tag.flags = result.getScanRecord().getAdvertiseFlags();
                tag.setScanTime(scanTime);
                // Whole seconds from milliseconds, e.g. 12345 ms becomes 12.
                tag.setTimestamp(System.currentTimeMillis() / 1000L);
                tag.setRssi(Integer.toString(rssi));
                tag.setDeviceName(deviceName);
                // A null device name is stored as "", replacing the value set just above.
                if (deviceName == null) {
                    tag.setDeviceName("");
                } else {
                    tag.setDeviceName(deviceName);
                }
                sendMtagBroadcast(tag);


            } else
// MXL TAG

            if (this.hasAcFrame(scanRecordBytes)) {
                String scanTime = AppUtils.timestampOrEmpty();
                MTagScanData tag = parseAcRecord(scanRecordBytes, address);

                tag.setAddress(btDev.getAddress());
                tag.setScanTime(scanTime);
                tag.setTimestamp(System.currentTimeMillis() / 1000L);
                tag.setRssi(Integer.toString(rssi));


                tag.setDeviceName(deviceName);
                if (deviceName == null) {
                    tag.setDeviceName("");
                } else {
                    tag.setDeviceName(deviceName);
                }
                sendMxlTagBroadcast(tag);
            }


        } catch (Exception e) {
            Log.d("exception", e.toString());
        }

    }
}
