/*
 * Keeps one BluetoothGatt and the address it was opened for. connect closes any earlier link
 * before opening a new one, and onUnbind closes it too. Reads, writes and notification setup first
 * look up their characteristic through findCharacteristic, which yields nothing without a
 * connection. The replies come back through gattCallback in a fixed chain: connecting starts
 * service discovery, and successful discovery starts the firmware-version read. The ignitionCheck
 * flag is shared between checkIgnition and the read callback, so that only the reply to that read
 * is marked.
 */
package com.cyvitix.gateway_library.utility.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import app.nrf.GattManager;
import app.tagbox.AppUtils;
import broadcast.LocalBroadcast;
import prefs.AppPrefs;

/**
 * Bound service over the one GATT connection to the smart bike module (SBM). Its callbacks go out
 * as local broadcasts carrying the "deviceId" extra: the nrfUART connection events, the bike-state
 * data, and the results SbmService handles ("vinwritten", "firmwareversionreceieved",
 * "failedToChangeTheStateOfBike", "BikeRssi").
 */
public class SbmNrfUartService extends Service {

    /**
     * Each characteristic is looked up under its own service UUID, so passing a characteristic
     * with the wrong service makes findCharacteristic report it as unsupported.
     */
    public static final UUID SBM_SERVICE = UUID.fromString("0000ab40-1212-efde-1523-785fef13d123");
    public static final UUID BIKE_STATUS_CHARACTERISTIC = UUID.fromString("0000ab41-1212-efde-1523-785fef13d123");
    public static final UUID START_STOP_CHARACTERISTIC = UUID.fromString("0000ab42-1212-efde-1523-785fef13d123");
    public static final UUID LEARN_MODE_CHARACTERISTIC = UUID.fromString("0000ab43-1212-efde-1523-785fef13d123");
    public static final UUID GEOFENCE_BREACH_CHARACTERISTIC = UUID.fromString("0000ab44-1212-efde-1523-785fef13d123");
    public static final UUID KEYFOB_SERVICE = UUID.fromString("0000ab50-1212-efde-1523-785fef13d123");
    public static final UUID KEYFOB_CHARACTERISTIC = UUID.fromString("0000ab51-1212-efde-1523-785fef13d123");
    public static final UUID GEOFENCE_SERVICE = UUID.fromString("0000ab60-1212-efde-1523-785fef13d123");
    public static final UUID GEOFENCE_STATUS_CHARACTERISTIC = UUID.fromString("0000ab61-1212-efde-1523-785fef13d123");
    public static final UUID RSSI_SERVICE = UUID.fromString("0000ab70-1212-efde-1523-785fef13d123");
    public static final UUID RSSI_THRESHOLD_CHARACTERISTIC = UUID.fromString("0000ab71-1212-efde-1523-785fef13d123");
    /**
     * Only readFirmwareVersion uses these. onCharacteristicRead recognizes the reply by the
     * characteristic UUID alone.
     */
    private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_VERSION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * The learn value last written, prefixed with "0" by SbmService ("01", "05", ...).
     */
    public String learnMode = "";

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null while no connection is held. connect sets it, and close clears it.
     */
    private BluetoothGatt gatt;
    /**
     * Set by connect and not cleared by close. broadcast adds it to every intent as "deviceId",
     * and the RSSI result also carries it as "mac".
     */
    private String deviceId;
    // Set by checkIgnition so that the answering read is marked for the ignition check.
    private boolean ignitionCheck = false;

    /**
     * Lets a client bound in the same process reach this instance and call its methods directly.
     */
    public class LocalBinder extends Binder {
        public SbmNrfUartService getService() {
            return SbmNrfUartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here drops the link when the binding ends. A closed GATT gets no further
        // callbacks, so no disconnect broadcast follows from this path.
        close();
        return super.onUnbind(intent);
    }

    /**
     * connect refuses to run until this has set bluetoothAdapter, so a false result leaves the
     * service unusable.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Opens the connection to the bike. An earlier connection is closed first, so only one is held.
     */
    public boolean connect(String address, String key) {
        if (bluetoothAdapter == null || address == null) {
            Log.w("SbmNrfUart", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Closing first means a second connect replaces the link instead of adding one. The old
        // GATT sends no more callbacks, so its end is never broadcast.
        close();
        // Set before connectGatt so that the first callback's broadcast already carries the new
        // address.
        deviceId = address;
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        Log.d("SbmNrfUart", "Trying to create a new connection to " + address);
        return gatt != null;
    }

    /**
     * Unlike close, this keeps the GATT, so the callback later broadcasts
     * ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * After this, bike-status changes arrive in onCharacteristicChanged, which forwards only
     * BIKE_STATUS_CHARACTERISTIC.
     */
    public void enableNotification(UUID service, UUID characteristic) {
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(service, characteristic);
        if (gattCharacteristic != null) {
            GattManager.enableNotification(gatt, gattCharacteristic);
        }
    }

    /**
     * The result of the write comes back later in onCharacteristicWrite. Nothing is sent when the
     * connection or the characteristic is missing, apart from the unsupported broadcast.
     */
    public void writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(service, characteristic);
        if (gattCharacteristic == null) {
            return;
        }
        gattCharacteristic.setValue(value);
        Log.d("SbmNrfUart", "write " + characteristic + " " + AppUtils.bytesToHex(value));
        gatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Reads the bike state; the answer is marked "checkIgnition".
     */
    public void checkIgnition() {
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(SBM_SERVICE, BIKE_STATUS_CHARACTERISTIC);
        if (gattCharacteristic != null) {
            // The flag is set only once the read is actually issued. onCharacteristicRead returns
            // before clearing it when the read fails, so the flag then stays set until a later
            // successful status read.
            ignitionCheck = true;
            gatt.readCharacteristic(gattCharacteristic);
        }
    }

    /**
     * The value arrives in onReadRemoteRssi and is broadcast only on success.
     */
    public void readRemoteRssi() {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    /**
     * Null when there is no connection or the bike lacks the characteristic; the latter is
     * reported as DEVICE_DOES_NOT_SUPPORT_UART.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService gattService = gatt.getService(service);
        BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
        // A missing service and a missing characteristic are reported alike, with no way to tell
        // them apart.
        if (gattCharacteristic == null) {
            Log.e("SbmNrfUart", "Characteristic not found: " + characteristic);
            broadcast(new Intent("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART"));
        }
        return gattCharacteristic;
    }

    /**
     * Runs only from successful discovery. A bike without this service or characteristic is
     * skipped silently, and then firmwareversionreceieved is never sent.
     */
    private void readFirmwareVersion() {
        BluetoothGattService infoService = gatt.getService(DEVICE_INFO_SERVICE);
        if (infoService != null && infoService.getCharacteristic(FIRMWARE_VERSION_CHARACTERISTIC) != null) {
            gatt.readCharacteristic(infoService.getCharacteristic(FIRMWARE_VERSION_CHARACTERISTIC));
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service passes through here, so each intent carries the current
        // address.
        intent.putExtra("deviceId", deviceId);
        LocalBroadcast.getInstance(this).sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"));
                // Service discovery starts as soon as the link is up, and its result arrives in
                // onServicesDiscovered.
                Log.d("SbmNrfUart", "Connected, discovering services: " + bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("SbmNrfUart", "Disconnected " + status);
                broadcast(new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery is reported as unsupported, and the firmware read is skipped.
                broadcast(new Intent("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART"));
                return;
            }
            broadcast(new Intent("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED"));
            readFirmwareVersion();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (FIRMWARE_VERSION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                // getStringValue(0) turns the whole value, starting at offset 0, into a string,
                // which is stored before the broadcast so that receivers can read it.
                AppPrefs.firmwareVersion = characteristic.getStringValue(0);
                broadcast(new Intent("firmwareversionreceieved"));
            } else if (BIKE_STATUS_CHARACTERISTIC.equals(characteristic.getUuid())) {
                Intent intent = new Intent("com.nordicsemi.nrfUART.ACTION_SMARTBIKE_DATA_AVAILABLE");
                intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
                // Only the first successful status read after checkIgnition is marked, because the
                // flag is cleared here.
                if (ignitionCheck) {
                    intent.putExtra("checkIgnition", true);
                    ignitionCheck = false;
                }
                broadcast(intent);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // Notifications never carry the ignition mark, even while a checkIgnition read is
            // pending.
            if (BIKE_STATUS_CHARACTERISTIC.equals(characteristic.getUuid())) {
                Intent intent = new Intent("com.nordicsemi.nrfUART.ACTION_SMARTBIKE_DATA_AVAILABLE");
                intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
                broadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            // Learn-mode writes are always reported, with failed_VIN added on error. Start/stop
            // writes are reported only on failure, and all other writes not at all.
            if (LEARN_MODE_CHARACTERISTIC.equals(uuid)) {
                Log.d("SbmNrfUart", "learn mode " + learnMode + " written: " + status);
                Intent intent = new Intent("vinwritten");
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    intent.putExtra("failed_VIN", true);
                }
                broadcast(intent);
            } else if (START_STOP_CHARACTERISTIC.equals(uuid) && status != BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent("failedToChangeTheStateOfBike"));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent("BikeRssi");
                intent.putExtra("rssi", rssi);
                intent.putExtra("mac", deviceId);
                broadcast(intent);
            }
        }
    };
}
