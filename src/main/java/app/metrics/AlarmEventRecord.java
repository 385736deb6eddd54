/*
 * Holds one alarm event for mxBMPData as plain mutable fields. Setters store their arguments
 * unchecked, and the parser-named setters write into the same fields the getters read.
 */
package app.metrics;

/**
 * Alarm event of a tag, stored in mxBMPData. The parser names the tag deviceId, the temperature
 * temperature and the record key deltaTs; each reaches the field the store reads.
 */
public class AlarmEventRecord {

    public String nodeId;
    public String temp;
    public String timestamp;
    public String humidity;
    public String pressure;
    public String rssi;
    /**
     * This is a primitive long, so a key that was never set reads as 0 and the uploaded row always
     * carries recKey.
     */
    public long recKey;
    /**
     * This field has a setter only, so PayloadBuilder's mxBMPData row does not include it.
     */
    public String rollContactState;

    public AlarmEventRecord() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Writes nodeId, the same field as setNodeId, so whichever setter runs last wins.
     */
    public void setDeviceId(String deviceId) {
        this.nodeId = deviceId;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    /**
     * Shares temp with setTemp; the later call overwrites the earlier one.
     */
    public void setTemperature(String temperature) {
        this.temp = temperature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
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

    public void setDeltaTs(long deltaTs) {
        this.recKey = deltaTs;
    }

    public void setRollContactState(String rollContactState) {
        this.rollContactState = rollContactState;
    }
}
