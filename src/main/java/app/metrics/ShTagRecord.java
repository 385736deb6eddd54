/*
 * The Parcelable form of a shock tag record: it carries the twenty shock columns inherited from
 * ShockReading plus nineteen fields of its own, covering status, clock references, the range flag,
 * and battery and motion details. ShockReading has no parcel code, so this class writes and reads
 * the inherited fields itself. The inherited fields go first, in ShockReading's declaration order,
 * followed by its own fields in declaration order. The alias setters store into inherited fields,
 * so ShockReading's getters return those values.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Record of a shock tag, from its advertisement or its GATT sync, stored in shockData. The tag is
 * named macAddress, the battery level batteryLevel and the record key recordKey where the records
 * are made; each reaches the field the store reads (nodeId, battery, recKey).
 */
public class ShTagRecord extends ShockReading implements Parcelable {

    /**
     * status, tagId, referenceTime and tagTime have getters but no setters; they are filled
     * through the public fields or from a parcel.
     */
    public int status;
    public long tagId;
    public long referenceTime;
    public long tagTime;
    /**
     * Parcelled as a single byte: 1 for true, 0 for false.
     */
    public boolean highRange;
    /**
     * The string fields from alarms to tz have setters but no getters, so readers use the public
     * fields.
     */
    public String alarms;
    public String batteryStatus;
    public String batteryTime;
    public String charging;
    public String discharging;
    public String magnetic;
    public String motions;
    public String packetType;
    public String solarValue;
    /**
     * setTemperature writes this field; ShockReading has no temperature column of its own.
     */
    public String temperature;
    public String timeRate;
    public String tx;
    public String ty;
    public String tz;

    public ShTagRecord() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public ShTagRecord(Parcel in) {
        // The first twenty reads restore the ShockReading part. A field added to ShockReading must
        // be read and written here at the same position, or every later field comes back shifted.
        nodeId = in.readString();
        samples = in.readString();
        isEvt = in.readString();
        stdDev = in.readString();
        stdDevX = in.readString();
        stdDevY = in.readString();
        stdDevZ = in.readString();
        ampJerkX = in.readString();
        ampJerkY = in.readString();
        ampJerkZ = in.readString();
        timestamp = in.readString();
        battery = in.readString();
        rssi = in.readString();
        stAccX = in.readString();
        stAccY = in.readString();
        stAccZ = in.readString();
        enAccX = in.readString();
        enAccY = in.readString();
        enAccZ = in.readString();
        recKey = in.readLong();
        status = in.readInt();
        tagId = in.readLong();
        referenceTime = in.readLong();
        tagTime = in.readLong();
        // Any non-zero byte reads as true; writeToParcel only ever writes 0 or 1.
        highRange = in.readByte() != 0;
        alarms = in.readString();
        batteryStatus = in.readString();
        batteryTime = in.readString();
        charging = in.readString();
        discharging = in.readString();
        magnetic = in.readString();
        motions = in.readString();
        packetType = in.readString();
        solarValue = in.readString();
        temperature = in.readString();
        timeRate = in.readString();
        tx = in.readString();
        ty = in.readString();
        tz = in.readString();
    }

    /**
     * Returns the inherited nodeId, the same value as getNodeId.
     */
    public String getMacAddress() {
        return nodeId;
    }

    public void setMacAddress(String macAddress) {
        this.nodeId = macAddress;
    }

    /**
     * Writes the inherited battery, so getBattery returns it.
     */
    public void setBatteryLevel(String batteryLevel) {
        this.battery = batteryLevel;
    }

    /**
     * Takes a long, so the key is stored as given with no narrowing, unlike the int variant in
     * SensorRecord.
     */
    public void setRecordKey(long recordKey) {
        this.recKey = recordKey;
    }

    public int getStatus() {
        return status;
    }

    public long getTagId() {
        return tagId;
    }

    public long getReferenceTime() {
        return referenceTime;
    }

    public long getTagTime() {
        return tagTime;
    }

    public boolean isHighRange() {
        return highRange;
    }

    public void setAlarms(String alarms) {
        this.alarms = alarms;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setBatteryTime(String batteryTime) {
        this.batteryTime = batteryTime;
    }

    public void setCharging(String charging) {
        this.charging = charging;
    }

    public void setDischarging(String discharging) {
        this.discharging = discharging;
    }

    public void setMagnetic(String magnetic) {
        this.magnetic = magnetic;
    }

    public void setMotions(String motions) {
        this.motions = motions;
    }

    public void setPacketType(String packetType) {
        this.packetType = packetType;
    }

    public void setSolarValue(String solarValue) {
        this.solarValue = solarValue;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setTimeRate(String timeRate) {
        this.timeRate = timeRate;
    }

    public void setTx(String tx) {
        this.tx = tx;
    }

    public void setTy(String ty) {
        this.ty = ty;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 39 values: the twenty inherited fields ending with recKey, then status, the three
     * longs, the range byte and fourteen strings. The Parcel constructor must read them in this
     * exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeString(samples);
        dest.writeString(isEvt);
        dest.writeString(stdDev);
        dest.writeString(stdDevX);
        dest.writeString(stdDevY);
        dest.writeString(stdDevZ);
        dest.writeString(ampJerkX);
        dest.writeString(ampJerkY);
        dest.writeString(ampJerkZ);
        dest.writeString(timestamp);
        dest.writeString(battery);
        dest.writeString(rssi);
        dest.writeString(stAccX);
        dest.writeString(stAccY);
        dest.writeString(stAccZ);
        dest.writeString(enAccX);
        dest.writeString(enAccY);
        dest.writeString(enAccZ);
        dest.writeLong(recKey);
        dest.writeInt(status);
        dest.writeLong(tagId);
        dest.writeLong(referenceTime);
        dest.writeLong(tagTime);
        dest.writeByte((byte) (highRange ? 1 : 0));
        dest.writeString(alarms);
        dest.writeString(batteryStatus);
        dest.writeString(batteryTime);
        dest.writeString(charging);
        dest.writeString(discharging);
        dest.writeString(magnetic);
        dest.writeString(motions);
        dest.writeString(packetType);
        dest.writeString(solarValue);
        dest.writeString(temperature);
        dest.writeString(timeRate);
        dest.writeString(tx);
        dest.writeString(ty);
        dest.writeString(tz);
    }

    /**
     * Android looks up this public static CREATOR field to unparcel a ShTagRecord;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<ShTagRecord> CREATOR = new Creator<ShTagRecord>() {
        @Override
        public ShTagRecord createFromParcel(Parcel in) {
            return new ShTagRecord(in);
        }

        @Override
        public ShTagRecord[] newArray(int size) {
            return new ShTagRecord[size];
        }
    };
}
