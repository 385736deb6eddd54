/*
 * Decodes fixed-layout binary records from one packet into metric record objects for one device.
 * The caller calls the parse method that matches each record's type, passing where the record ends
 * and the base timestamp. Each method reads fields by counting back from that end. Values come
 * from big-endian signed shorts, from unsigned values parsed through hex text, or from signed
 * single bytes, and are then scaled. Any exception, such as a record end so near the buffer start
 * that an offset goes negative, makes a method return null instead of a partial record.
 */
package app.nrf;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import app.metrics.AlarmEventRecord;
import app.metrics.CounterRecord;
import app.metrics.DoorRecord;
import app.metrics.EventRecord;
import app.metrics.TempRecord;
import app.metrics.InternalTempRecord;
import app.metrics.MotionRecord;
import app.metrics.MxExceptionRecord;
import app.metrics.MxShockRecord;
import app.metrics.EmonRecord;
import app.metrics.TagState;

import app.tagbox.AppUtils;

import com.google.common.primitives.Shorts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Decodes records that end at the given index of the raw packet; the last two
// bytes of each record hold the offset added to the base timestamp.
public class PacketParser {
    /**
     * The whole packet, shared by every parse call; the methods only read it.
     */
    private byte[] data;
    private HashMap<String, TagState> channels;
    /**
     * Copied into every record produced.
     */
    private String deviceId;
    private static final Logger LOG = LoggerFactory.getLogger(PacketParser.class);

    /**
     * Nothing is parsed here. Each parse call decodes one record on demand, so one parser serves
     * every record in the packet.
     */
    public PacketParser(byte[] data, HashMap<String, TagState> channels, String deviceId) {
        this.data = data;
        this.channels = channels;
        this.deviceId = deviceId;
    }

    public AlarmEventRecord parseAlarmEventRecord(int index, long baseTs, long deltaTs) {
        AlarmEventRecord alarmEventRecord = new AlarmEventRecord();
        try {
            // Signed 16-bit offset in seconds: bytes 0x00 0x3C add 60 to baseTs, while 0xFF 0xFF
            // subtracts 1.
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Signed hundredths: 0x09 0xC4 is 2500, giving 25.0.
            float tempFloat = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 4, index - 2)) / 100f;
            // Parsed through hex text, so the word is unsigned: 0x00 0x03 gives 3, doubled to 6.
            long rollContactState = Long.parseLong(AppUtils.bytesToHex(Arrays.copyOfRange(data, index - 6, index - 4)), 16) * 2;
            alarmEventRecord.setDeviceId(deviceId);
            alarmEventRecord.setTemperature(Float.toString(tempFloat));
            alarmEventRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            alarmEventRecord.setDeltaTs(deltaTs);
            alarmEventRecord.setRollContactState(Long.toString(rollContactState));
            return alarmEventRecord;
        } catch (Exception e) {
            // An index below 6 makes a copy start negative, which throws and ends here.
            return null;
        }

    }

    public EmonRecord parseEmonRecord(int index, long baseTs, long deltaTs) {
        EmonRecord emonRecord = new EmonRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Three unsigned words in thousandths, read backwards from the end as current, high
            // peak and low peak; 0x61 0xA8 is 25000, giving 25.0. The index must be at least 8.
            float temperature = Long.parseLong(AppUtils.bytesToHex(Arrays.copyOfRange(data, index - 4, index - 2)), 16)/(float)1000;
            float highPeakTemp = Long.parseLong(AppUtils.bytesToHex(Arrays.copyOfRange(data, index - 6, index - 4)), 16)/(float)1000;
            float lowPeakTemp = Long.parseLong(AppUtils.bytesToHex(Arrays.copyOfRange(data, index - 8, index - 6)), 16)/(float)1000;
            emonRecord.setDeviceId(deviceId);
            emonRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            emonRecord.setDeltaTs(deltaTs);
            emonRecord.setHighPeakTemp(""+highPeakTemp);
            emonRecord.setTemperature(""+temperature);
            emonRecord.setLowPeakTemp(""+lowPeakTemp);
            return emonRecord;
        } catch (Exception e) {
            return null;
        }

    }

    public InternalTempRecord parseInternalTempRecord(int index, long baseTs, long deltaTs) {
        InternalTempRecord internalTempRecord = new InternalTempRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Signed hundredths, so 0xFF 0x38 (-200) gives -2.0.
            float rawTemp = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 4, index - 2));
            float temperature = rawTemp / 100;
            // The byte before the temperature, read signed: 0x64 gives 100.0, but values above
            // 0x7F come out negative.
            float battery = data[index-5];
            internalTempRecord.setDeviceId(deviceId);
            internalTempRecord.setTemperature(Float.toString(temperature));
            internalTempRecord.setBattery(Float.toString(battery));
            internalTempRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            internalTempRecord.setDeltaTs(deltaTs);
            return internalTempRecord;
        } catch (Exception e) {
            return null;
        }

    }

    public DoorRecord parseDoorRecord(int index, long baseTs, long deltaTs) {
        DoorRecord doorRecord = new DoorRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Unsigned through hex: 0xC8 gives 200.0, unlike the signed battery byte in the
            // temperature parsers.
            float battery = Integer.parseInt(AppUtils.bytesToHex(Arrays.copyOfRange(data, index-5,index-4)), 16);
            // Read unsigned, so the word stays in 0 to 65535 and the exponent in 0 to 7.
            long lightWord = Integer.parseInt(AppUtils.bytesToHex(Arrays.copyOfRange(data, index - 4, index - 2)), 16);
            // The upper three bits are the exponent and the lower thirteen the mantissa. For
            // example, 0x4064 (16484) gives an exponent of 2 and a remainder of 100, so light is
            // 100 * 4 / 100 = 4.0.
            double exponent=lightWord/8192;
            double intensity_excluding_exponent= lightWord % 8192;
            double light=intensity_excluding_exponent*Math.pow(2,exponent)/100;
            doorRecord.setDeviceId(deviceId);
            doorRecord.setBattery(Float.toString(battery));
            // The division was done on integers before the conversion to double, so this is a
            // whole number such as 2.0.
            doorRecord.setExponent(exponent+"");
            doorRecord.setLight(Double.toString(light));
            doorRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            doorRecord.setDeltaTs(deltaTs);
            return doorRecord;
        } catch (Exception e) {
            // Only this parser and parseEventRecord log their failures; the others return null
            // without logging.
            Log.e("lightException", e.toString());
            return null;
        }

    }

    public MxShockRecord parseMxShockRecord(int index, long baseTs, long deltaTs) {
        MxShockRecord mxShockRecord = new MxShockRecord();
        try {
            // Bytes index - 13 through index - 1 are all read, so the index must be at least 13.
            float multiplier=10;
            int xyRms = Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[index - 3]}), 16);
            // Unsigned byte scaled by 0.64 and then quartered: 100 gives 64.0 and an xyPeak of
            // 16.0.
            float xyTemp = xyRms * (float)0.064 * multiplier;
            float xyPeak = xyTemp/4;
            // Kept as the raw unsigned byte, with no scaling.
            int zPk = Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[index - 4]}), 16);
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Signed bytes scaled by 0.064, so 0x0A gives 0.64 and 0xF6 gives -0.64.
            float zRms = data[index-9]*(float)0.064;
            float xRms = data[index-8]*(float)0.064;
            float xPeak = data[index-10]*(float)0.064;
            // These three use 0.064 * 10 / 4 = 0.16 per count, so 25 gives 4.0.
            float yRms = data[index-6]*(float)0.064*multiplier/4;
            float xRmsPeak = data[index-5]*(float)0.064*multiplier/4;
            float xPk = data[index-7]*(float)0.064*multiplier/4;
            // One signed byte gives both this parity flag and yPeak. Java's remainder keeps the
            // sign, so an odd negative byte yields -1, which still maps to 1.
            int component = data[index-11]%2==0?0:1;
            float yPeak = data[index-11]*(float)0.064;
            float zRmsPeak = data[index-12]*(float)0.064;
            float yRmsPeak = data[index-13]*(float)0.064;
            // The offset in seconds is added to baseTs, while deltaTs is stored unchanged.
            long timestamp = baseTs + (long) timeOffset;


            mxShockRecord.setDeviceId(deviceId);
            mxShockRecord.setYRms(""+yRms);
            mxShockRecord.setXRmsPeak(""+xRmsPeak);
            mxShockRecord.setXPk(""+xPk);
            mxShockRecord.setZPk(""+zPk);
            mxShockRecord.setComponent(""+component);
            mxShockRecord.setXRms(""+xRms);
            mxShockRecord.setZRms(""+zRms);
            mxShockRecord.setXPeak(""+xPeak);
            mxShockRecord.setYPeak(""+yPeak);
            mxShockRecord.setYRmsPeak(""+yRmsPeak);
            mxShockRecord.setZRmsPeak(""+zRmsPeak);
            mxShockRecord.setXyPeak(""+xyPeak);
            mxShockRecord.setTimestamp(AppUtils.formatEpochSeconds(timestamp));
            mxShockRecord.setDeltaTs(deltaTs);
            return mxShockRecord;

        } catch (Exception e) {
            return null;
        }
    }

    public MxExceptionRecord parseMxExceptionRecord(int index, long baseTs, long deltaTs) {
        MxExceptionRecord mxExceptionRecord = new MxExceptionRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // The four bytes before the offset form one unsigned value of up to 0xFFFFFFFF, which
            // fits in a long.
            long exceptionType = Long.parseLong(AppUtils.bytesToHex(Arrays.copyOfRange(data, index - 6, index - 2)), 16);
            long timestamp = baseTs + (long) timeOffset;
            mxExceptionRecord.setDeviceId(deviceId);
            mxExceptionRecord.setTimestamp(AppUtils.formatEpochSeconds(timestamp));
            mxExceptionRecord.setDeltaTs(deltaTs);
            mxExceptionRecord.setExceptionType(exceptionType);
            return mxExceptionRecord;
        } catch (Exception e) {
            return null;
        }

    }
    public MotionRecord parseMotionRecord(int index, long baseTs, long deltaTs) {
        MotionRecord motionRecord = new MotionRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            long rawThreshold = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 4, index - 2));
            // Signed hundredths: 0x01 0xF4 (500) gives 5.0.
            float threshxy = (float)rawThreshold/100;
            motionRecord.setDeviceId(deviceId);
            motionRecord.setThreshold(Float.toString(threshxy));
            motionRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            motionRecord.setDeltaTs(deltaTs);
            return motionRecord;
        } catch (Exception e) {
            return null;
        }

    }

    public CounterRecord parseCounterRecord(int index, long baseTs, long deltaTs) {
        CounterRecord counterRecord = new CounterRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Signed hundredths, so 0x01 0x90 (400) gives a count of 4.0, and raw values above
            // 32767 come out negative.
            long rawCount = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 4, index - 2));
            float count = (float)rawCount/100;

            counterRecord.setDeviceId(deviceId);
            counterRecord.setCount(Float.toString(count));
            counterRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            counterRecord.setDeltaTs(deltaTs);
            return counterRecord;
        } catch (Exception e) {
            return null;
        }

    }


    /**
     * packetLength is where the record ends and length is how many bytes it spans. seconds is the
     * base time, and fractions is stored as given; no deltaTs is set.
     */
    public EventRecord parseEventRecord(int packetLength, long seconds, long fractions, int length) {
        EventRecord eventRecord = new EventRecord();
        try {
            String packetHex;
            float multiplier=(float)0.064;
            float divider=4;

            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, packetLength - 2, packetLength));

            packetHex=AppUtils.bytesToHex(data);

            int yPeakTemp=Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[packetLength-3]}), 16);
            // Unsigned byte times 0.064 / 4 = 0.016, so 250 gives 4.0.
            float yPeak= yPeakTemp*multiplier/divider;
            // Stored as the raw unsigned byte, with no scaling.
            int zPeakTemp=Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[packetLength-4]}), 16);


            // Signed bytes counted back from the end, each multiplied by 0.064.
            float yRmsValue=(float)(data[packetLength-11])*multiplier;
            float xPeakValue=(float)(data[packetLength-10])*multiplier;
            float zRms=(float)(data[packetLength-12])*multiplier;
            float xRmsValue= (float)(data[packetLength-6])*multiplier;
            float zPeakValue=(float)(data[packetLength-5])*multiplier;
            float yPeakValue= (float)(data[packetLength-7])*multiplier;
            float componentTemp= data[packetLength-8];
            // Parity of a signed byte: a negative odd value gives -1 and still maps to 1.
            int component= (componentTemp%2)==0?0:1;

            // These values sit at fixed offsets from the start of the record
            int recordStart = packetLength - length;
            // These three come from the front of the record, so they depend on length being right,
            // unlike the values counted from the end.
            float xPeak=  (float)(data[recordStart + 4])*multiplier;
            int dataStart = recordStart + 2;
            float zPeakTempData=(float)(data[dataStart])*multiplier;
            float yPeakTempData=(float)(data[recordStart + 3])*multiplier;
            int flagIndex = packetLength - 9;
            // Unsigned flag byte. The raw hex slice runs from dataStart through this byte at two
            // characters per byte, so with length 22 it spans bytes packetLength - 20 to
            // packetLength - 9, which is twelve bytes or 24 characters.
            int flagValue = Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[flagIndex]}), 16);

            // Hex text from the record start up to and including the flag byte
            String twentyTwoBitsdata = packetHex.substring(dataStart * 2, flagIndex * 2 + 2);
            // Unlike the other parsers, this one sets fractions and no deltaTs.
            long timestamp = seconds + (long) timeOffset;
            eventRecord.setDeviceId(deviceId);
            eventRecord.setTimestamp(AppUtils.formatEpochSeconds(timestamp));
            eventRecord.setFractions(fractions);
            eventRecord.setRawData(twentyTwoBitsdata);
            eventRecord.setXRmsValue(""+xRmsValue);
            eventRecord.setZPeakValue(""+zPeakValue);
            eventRecord.setYPeakValue(""+yPeakValue);
            eventRecord.setZPeakTemp(""+zPeakTemp);
            eventRecord.setComponent(""+component);
            eventRecord.setXPeakValue(""+xPeakValue);
            eventRecord.setYRmsValue(""+yRmsValue);
            eventRecord.setZRms(""+zRms);

            eventRecord.setXPeak(""+xPeak);
            eventRecord.setYPeakTempData(""+yPeakTempData);
            eventRecord.setZPeakTempData(""+zPeakTempData);
            eventRecord.setYPeak(""+yPeak);
            eventRecord.setFlagValue(""+flagValue);
            return eventRecord;
        } catch (Exception e) {
            // A packetLength or length that puts an offset out of range throws here. The failure
            // is logged to both logs with both lengths and the whole packet before null is
            // returned.
            LOG.error(e.toString() + " / " + length + " / " + packetLength + " / " + AppUtils.bytesToHex(data));
            Log.e("parserException", e.toString() + " / " + length + " / " + packetLength + " / " + AppUtils.bytesToHex(data));
            return null;
        }

    }
    public MxShockRecord parseFineMxShockRecord(int index, long baseTs, long deltaTs) {
        MxShockRecord mxShockRecord = new MxShockRecord();
        try {
            // Same byte layout as parseMxShockRecord with finer scaling: 0.015625 per count, and
            // 0.015625 * 6.25 = 0.09765625 where that method uses 0.16.
            float multiplier=(float)0.015625;
            int xyRms = Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[index - 3]}), 16);
            // An unsigned 64 gives 64 * 0.015625 * 6.25 = 6.25, and so an xyPeak of 1.5625.
            float xyTemp = xyRms *multiplier* 6.25f;
            float xyPeak = xyTemp/4;
            int zPk = Integer.parseInt(AppUtils.bytesToHex(new byte[]{data[index - 4]}), 16);
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            float zRms = data[index-9]*(float)0.015625;
            float xRms = data[index-8]*(float)0.015625;
            float xPeak = data[index-10]*(float)0.015625;
            float yRms = data[index-6]*(float)0.015625*6.25f;
            float xRmsPeak = data[index-5]*(float)0.015625*6.25f;
            float xPk = data[index-7]*(float)0.015625*6.25f;
            // Same parity rule as the coarse parser: an odd byte, negative or not, gives 1.
            int component = data[index-11]%2==0?0:1;
            float yPeak = data[index-11]*(float)0.015625;
            float zRmsPeak = data[index-12]*(float)0.015625;
            float yRmsPeak = data[index-13]*(float)0.015625;
            long timestamp = baseTs + (long) timeOffset;


            mxShockRecord.setDeviceId(deviceId);
            mxShockRecord.setYRms(""+yRms);
            mxShockRecord.setXRmsPeak(""+xRmsPeak);
            mxShockRecord.setXPk(""+xPk);
            mxShockRecord.setZPk(""+zPk);
            mxShockRecord.setComponent(""+component);
            mxShockRecord.setXRms(""+xRms);
            mxShockRecord.setZRms(""+zRms);
            mxShockRecord.setXPeak(""+xPeak);
            mxShockRecord.setYPeak(""+yPeak);
            mxShockRecord.setYRmsPeak(""+yRmsPeak);
            mxShockRecord.setZRmsPeak(""+zRmsPeak);
            mxShockRecord.setXyPeak(""+xyPeak);
            mxShockRecord.setTimestamp(AppUtils.formatEpochSeconds(timestamp));
            mxShockRecord.setDeltaTs(deltaTs);
            return mxShockRecord;

        } catch (Exception e) {
            return null;
        }
    }

    public TempRecord parseTempRecord(int index, long baseTs, long deltaTs) {
        TempRecord tempRecord = new TempRecord();
        try {
            float timeOffset = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 2, index));
            // Same layout as parseInternalTempRecord: signed hundredths of a degree, and a signed
            // battery byte at index - 5.
            float rawTemp = Shorts.fromByteArray(Arrays.copyOfRange(data, index - 4, index - 2));
            float battery = data[index-5];
            float temperature = rawTemp / 100;
            tempRecord.setDeviceId(deviceId);
            tempRecord.setTemperature(Float.toString(temperature));
            tempRecord.setBattery(Float.toString(battery));
            tempRecord.setTimestamp(AppUtils.formatEpochSeconds(baseTs + (long) timeOffset));
            tempRecord.setDeltaTs(deltaTs);
            return tempRecord;
        } catch (Exception e) {
            return null;
        }
    }

}
