/*
 * Holds one tag advertisement and carries it across a Parcel. Many getters and setters are aliases
 * over a smaller set of fields, so callers can use their own names while sharing one storage slot.
 * The tag clock is kept as decimal text in sequence and is converted to a number on demand by
 * getTagTime, getTick and getCounter. writeToParcel and the Parcel constructor walk all eighteen
 * fields in the same order, and the boxed coordinates travel through writeValue and readValue so
 * that null survives.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement of a tag, stored as an mTagScanData row. The advertisement parser, the
 * services and the stores name some values differently; each name reaches one field:
 * address = macAddress = nodeId; sequence = tagTime = tick = counter (the tag's clock);
 * the epoch seconds of the scan = referenceTime; scanTime = timestamp = utcTimestamp
 * ("yyyy-MM-dd HH:mm:ss"); tagType = status = type; uuid = tagId; temperature = temp = sensorData;
 * deviceName = description.
 */
public class MTagScanData implements Parcelable {

    public String address;
    public String deviceName;
    public String temperature;
    public String altTemperature;
    public String battery;
    public String rssi;
    public String intensity;
    public String timestamp;
    /**
     * Numeric scan time, separate from the text timestamp. setTimestamp(long) writes here while
     * setTimestamp(String) writes timestamp, so the argument type alone decides which field
     * changes.
     */
    public long referenceTime;
    /**
     * Kept as text: setSequence(42) stores "42", and the numeric getters parse it back.
     */
    public String sequence;
    /**
     * Holds the tag type given to setTagType, and getStatus and getType both return it.
     */
    public int status;
    public long tagId;
    public int flags;
    public String payload;
    /**
     * Boxed so that an absent coordinate is null rather than 0.0, which would be a real position.
     */
    public Double latitude;
    public Double longitude;
    public Double accuracy;
    public long recKey;

    public MTagScanData() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public MTagScanData(Parcel in) {
        address = in.readString();
        deviceName = in.readString();
        temperature = in.readString();
        altTemperature = in.readString();
        battery = in.readString();
        rssi = in.readString();
        intensity = in.readString();
        timestamp = in.readString();
        referenceTime = in.readLong();
        sequence = in.readString();
        status = in.readInt();
        tagId = in.readLong();
        flags = in.readInt();
        payload = in.readString();
        // readValue returns null when null was written, so a missing coordinate stays missing. The
        // cast to Double relies on writeToParcel having used writeValue with a Double.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        accuracy = (Double) in.readValue(Double.class.getClassLoader());
        recKey = in.readLong();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMacAddress() {
        return address;
    }

    public String getNodeId() {
        return address;
    }

    public void setNodeId(String nodeId) {
        this.address = nodeId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDescription() {
        return deviceName;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTemp() {
        return temperature;
    }

    public void setTemp(String temp) {
        this.temperature = temp;
    }

    public String getSensorData() {
        return temperature;
    }

    public void setAltTemperature(String altTemperature) {
        this.altTemperature = altTemperature;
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

    public String getIntensity() {
        return intensity;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setScanTime(String scanTime) {
        this.timestamp = scanTime;
    }

    public String getUtcTimestamp() {
        return timestamp;
    }

    /**
     * The scan time in whole seconds since the epoch: the gateway's clock reference for the tag's
     * time.
     */
    public void setTimestamp(long referenceTime) {
        // Overload resolution picks this method for numeric arguments: setTimestamp(0) sets
        // referenceTime to 0 and leaves the String timestamp untouched.
        this.referenceTime = referenceTime;
    }

    public long getReferenceTime() {
        return referenceTime;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        // Long.toString keeps the sign, so -5 is stored as "-5" and parses back to -5.
        this.sequence = Long.toString(sequence);
    }

    /**
     * The tag's clock, 0 when the advertisement carried none.
     */
    public long getTagTime() {
        // "123" gives 123 and null gives 0. Text that is not a decimal long, which can arrive
        // through the public field or a parcel, makes parseLong throw NumberFormatException.
        return sequence == null ? 0 : Long.parseLong(sequence);
    }

    public long getTick() {
        return getTagTime();
    }

    public Long getCounter() {
        // Unlike getTagTime, a missing clock gives null rather than 0, so callers can tell "no
        // value" from a zero tick.
        return sequence == null ? null : Long.valueOf(sequence);
    }

    public void setCounter(long counter) {
        // Routes through setSequence so that counter and sequence share one text form.
        setSequence(counter);
    }

    public int getStatus() {
        return status;
    }

    public void setTagType(int tagType) {
        this.status = tagType;
    }

    public int getType() {
        return status;
    }

    public long getTagId() {
        return tagId;
    }

    public void setUuid(long uuid) {
        this.tagId = uuid;
    }

    public int getFlags() {
        return flags;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public long getRecKey() {
        return recKey;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(deviceName);
        dest.writeString(temperature);
        dest.writeString(altTemperature);
        dest.writeString(battery);
        dest.writeString(rssi);
        dest.writeString(intensity);
        dest.writeString(timestamp);
        dest.writeLong(referenceTime);
        dest.writeString(sequence);
        dest.writeInt(status);
        dest.writeLong(tagId);
        // this.flags is needed because the parameter named flags shadows the field. Without it,
        // the Parcelable write flags would be written instead of the stored value.
        dest.writeInt(this.flags);
        dest.writeString(payload);
        // writeValue tags each value with its type, so both null and a Double round-trip, and the
        // matching readValue calls in the constructor depend on that tag.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(accuracy);
        // recKey is written last, so the constructor must read it only after the three readValue
        // calls.
        dest.writeLong(recKey);
    }

    public static final Creator<MTagScanData> CREATOR = new Creator<MTagScanData>() {
        @Override
        public MTagScanData createFromParcel(Parcel in) {
            return new MTagScanData(in);
        }

        @Override
        public MTagScanData[] newArray(int size) {
            return new MTagScanData[size];
        }
    };
}
