package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Record of a shock tag, from its advertisement or its GATT sync, stored in shockData. The tag is
 * named macAddress, the battery level batteryLevel and the record key recordKey where the records
 * are made; each reaches the field the store reads (nodeId, battery, recKey).
 */
public class ShTagRecord implements Parcelable {

    public String nodeId;
    public String samples;
    public String isEvt;
    public String stdDev;
    public String stdDevX;
    public String stdDevY;
    public String stdDevZ;
    public String ampJerkX;
    public String ampJerkY;
    public String ampJerkZ;
    public String timestamp;
    public String battery;
    public String rssi;
    public String stAccX;
    public String stAccY;
    public String stAccZ;
    public String enAccX;
    public String enAccY;
    public String enAccZ;
    public long recKey;
    public int status;
    public long tagId;
    public long referenceTime;
    public long tagTime;
    public boolean highRange;
    public String alarms;
    public String batteryStatus;
    public String batteryTime;
    public String charging;
    public String discharging;
    public String magnetic;
    public String motions;
    public String packetType;
    public String solarValue;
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

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getMacAddress() {
        return nodeId;
    }

    public void setMacAddress(String macAddress) {
        this.nodeId = macAddress;
    }

    public String getSamples() {
        return samples;
    }

    public void setSamples(String samples) {
        this.samples = samples;
    }

    public String getIsEvt() {
        return isEvt;
    }

    public void setIsEvt(String isEvt) {
        this.isEvt = isEvt;
    }

    public String getStdDev() {
        return stdDev;
    }

    public void setStdDev(String stdDev) {
        this.stdDev = stdDev;
    }

    public String getStdDevX() {
        return stdDevX;
    }

    public void setStdDevX(String stdDevX) {
        this.stdDevX = stdDevX;
    }

    public String getStdDevY() {
        return stdDevY;
    }

    public void setStdDevY(String stdDevY) {
        this.stdDevY = stdDevY;
    }

    public String getStdDevZ() {
        return stdDevZ;
    }

    public void setStdDevZ(String stdDevZ) {
        this.stdDevZ = stdDevZ;
    }

    public String getAmpJerkX() {
        return ampJerkX;
    }

    public void setAmpJerkX(String ampJerkX) {
        this.ampJerkX = ampJerkX;
    }

    public String getAmpJerkY() {
        return ampJerkY;
    }

    public void setAmpJerkY(String ampJerkY) {
        this.ampJerkY = ampJerkY;
    }

    public String getAmpJerkZ() {
        return ampJerkZ;
    }

    public void setAmpJerkZ(String ampJerkZ) {
        this.ampJerkZ = ampJerkZ;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getStAccX() {
        return stAccX;
    }

    public void setStAccX(String stAccX) {
        this.stAccX = stAccX;
    }

    public String getStAccY() {
        return stAccY;
    }

    public void setStAccY(String stAccY) {
        this.stAccY = stAccY;
    }

    public String getStAccZ() {
        return stAccZ;
    }

    public void setStAccZ(String stAccZ) {
        this.stAccZ = stAccZ;
    }

    public String getEnAccX() {
        return enAccX;
    }

    public void setEnAccX(String enAccX) {
        this.enAccX = enAccX;
    }

    public String getEnAccY() {
        return enAccY;
    }

    public void setEnAccY(String enAccY) {
        this.enAccY = enAccY;
    }

    public String getEnAccZ() {
        return enAccZ;
    }

    public void setEnAccZ(String enAccZ) {
        this.enAccZ = enAccZ;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.battery = batteryLevel;
    }

    public long getRecKey() {
        return recKey;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }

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
