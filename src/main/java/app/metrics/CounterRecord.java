package app.metrics;

/**
 * Counter record of a tag, stored in probeData. The parser names the tag deviceId and the record
 * key deltaTs; both reach the fields the store reads (nodeId, recKey).
 */
public class CounterRecord {

    public String nodeId;
    public String temp;
    public String timestamp;
    public String humidity;
    public String rssi;
    public long recKey;
    public String count;

    public CounterRecord() {}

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

    public void setCount(String count) {
        this.count = count;
    }
}
