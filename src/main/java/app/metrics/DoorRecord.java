/*
 * Holds one light reading for lightData as plain mutable fields. Every setter stores its argument
 * unchecked, and the getters supply the columns of PayloadBuilder's lightData row.
 */
package app.metrics;

/**
 * Light reading of a tag, stored in lightData. The parser names the tag deviceId, the light
 * intensity light and the record key deltaTs; each reaches the field the store reads.
 */
public class DoorRecord {

    public String nodeId;
    public String intensity;
    public String vth;
    public String trigger;
    public String isEvt;
    public String timestamp;
    public String battery;
    public String rssi;
    public String range;
    /**
     * This is a primitive long, so a record whose key was never set uploads recKey 0 instead of
     * leaving the column out.
     */
    public long recKey;
    /**
     * This field has a setter only, so the lightData row built in PayloadBuilder does not include
     * it.
     */
    public String exponent;

    public DoorRecord() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Writes nodeId, the same field as setNodeId; the last call wins.
     */
    public void setDeviceId(String deviceId) {
        this.nodeId = deviceId;
    }

    public String getIntensity() {
        return intensity;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    /**
     * Writes intensity, shared with setIntensity, so the later of the two calls decides the
     * Intensity column.
     */
    public void setLight(String light) {
        this.intensity = light;
    }

    public String getVth() {
        return vth;
    }

    public void setVth(String vth) {
        this.vth = vth;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getIsEvt() {
        return isEvt;
    }

    public void setIsEvt(String isEvt) {
        this.isEvt = isEvt;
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

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public long getRecKey() {
        return recKey;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }

    /**
     * Writes recKey, so setDeltaTs(7) makes getRecKey return 7 until setRecKey or setDeltaTs runs
     * again.
     */
    public void setDeltaTs(long deltaTs) {
        this.recKey = deltaTs;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
}
