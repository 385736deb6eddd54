/*
 * A Parcelable holder of one tag reading. writeToParcel and the Parcel constructor move all
 * fourteen fields in one fixed order, and CREATOR rebuilds instances from that parcel. The alias
 * setters write the same fields as their plain twins, so a value set as macAddress is read back
 * with getNodeId and one set as temperature with getTemp. The measured values are strings; status
 * and type are ints, and recKey, tagId, referenceTime and tagTime are longs.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Temperature and humidity reading of a tag, stored in sensorData. The producer names the tag
 * macAddress, the temperature temperature and the record key recordKey; each reaches the field the
 * store reads (nodeId, temp, recKey).
 */
public class SensorRecord implements Parcelable {

    public String nodeId;
    public String temp;
    public String humidity;
    public String timestamp;
    public String battery;
    public String rssi;
    public long recKey;
    public String auxValue;
    /**
     * status has no getter or setter here; it is reached through the public field and still
     * travels in the parcel.
     */
    public int status;
    public int type;
    public String reading;
    public long tagId;
    public long referenceTime;
    public long tagTime;

    public SensorRecord() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public SensorRecord(Parcel in) {
        nodeId = in.readString();
        temp = in.readString();
        humidity = in.readString();
        timestamp = in.readString();
        battery = in.readString();
        rssi = in.readString();
        recKey = in.readLong();
        auxValue = in.readString();
        status = in.readInt();
        type = in.readInt();
        reading = in.readString();
        tagId = in.readLong();
        referenceTime = in.readLong();
        tagTime = in.readLong();
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Returns the same nodeId as getNodeId.
     */
    public String getMacAddress() {
        return nodeId;
    }

    public void setMacAddress(String macAddress) {
        this.nodeId = macAddress;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setTemperature(String temperature) {
        this.temp = temperature;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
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

    public long getRecKey() {
        return recKey;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }

    /**
     * The int is widened to long, so negatives keep their sign (-1 becomes -1L); a key beyond
     * Integer.MAX_VALUE has to go through setRecKey.
     */
    public void setRecordKey(int recordKey) {
        this.recKey = recordKey;
    }

    /**
     * auxValue is set-only here and is read through the public field.
     */
    public void setAuxValue(String auxValue) {
        this.auxValue = auxValue;
    }

    /**
     * type, reading, tagId, referenceTime and tagTime have getters but no setters; they are filled
     * through the public fields or from a parcel.
     */
    public int getType() {
        return type;
    }

    public String getReading() {
        return reading;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two ints, status then type, sit between auxValue and reading. A field added here needs its
     * read at the same position in the Parcel constructor, or every later read comes back shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeString(temp);
        dest.writeString(humidity);
        dest.writeString(timestamp);
        dest.writeString(battery);
        dest.writeString(rssi);
        dest.writeLong(recKey);
        dest.writeString(auxValue);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeString(reading);
        dest.writeLong(tagId);
        dest.writeLong(referenceTime);
        dest.writeLong(tagTime);
    }

    /**
     * Android looks up this public static CREATOR field to unparcel a SensorRecord;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<SensorRecord> CREATOR = new Creator<SensorRecord>() {
        @Override
        public SensorRecord createFromParcel(Parcel in) {
            return new SensorRecord(in);
        }

        @Override
        public SensorRecord[] newArray(int size) {
            return new SensorRecord[size];
        }
    };
}
