package app.metrics;

/**
 * Internal temperature of a tag, stored in internalTempData. The parser names the tag deviceId, the
 * temperature temperature and the record key deltaTs; each reaches the field the store reads.
 */
public class InternalTempRecord {

    public String nodeId;
    public String temp;
    public String timestamp;
    public String battery;
    public String rssi;
    public long recKey;

    public InternalTempRecord() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDeviceId(String deviceId) {
        this.nodeId = deviceId;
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

    public void setDeltaTs(long deltaTs) {
        this.recKey = deltaTs;
    }
}
