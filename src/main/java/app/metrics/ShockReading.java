/*
 * An abstract base that holds nineteen string values and one long record key. Each field has a
 * plain getter and setter with no checks, so nulls and any text pass through unchanged. The class
 * has no constructor of its own and no parcel code: ShTagRecord parcels these fields itself in
 * their declaration order, and MxShockRecord is not parcelled at all. Subclass setters with other
 * names write into these same fields.
 */
package app.metrics;

/**
 * The shock reading that shockData and MXShockData both hold, column for column: the tag (nodeId),
 * Samples, isEvt, StdDev, StdDevX/Y/Z, AmpJerkX/Y/Z, NdTs, NdBat, NdRssi, StAccX/Y/Z, EnAccX/Y/Z and
 * recKey. ShTagRecord and MxShockRecord hold it with what else their producers send.
 */
public abstract class ShockReading {

    /**
     * Also written by ShTagRecord.setMacAddress and MxShockRecord.setDeviceId.
     */
    public String nodeId;
    /**
     * Measured values stay strings as received; nothing here parses or converts them, so a caller
     * that needs a number must parse it.
     */
    public String samples;
    public String isEvt;
    public String stdDev;
    public String stdDevX;
    public String stdDevY;
    public String stdDevZ;
    public String ampJerkX;
    public String ampJerkY;
    public String ampJerkZ;
    /**
     * timestamp is text, separate from the numeric recKey, and is returned exactly as it was set.
     */
    public String timestamp;
    /**
     * Also written by ShTagRecord.setBatteryLevel.
     */
    public String battery;
    public String rssi;
    public String stAccX;
    public String stAccY;
    public String stAccZ;
    public String enAccX;
    public String enAccY;
    public String enAccZ;
    /**
     * The only numeric field. It stays 0 until setRecKey, ShTagRecord.setRecordKey or
     * MxShockRecord.setDeltaTs sets it.
     */
    public long recKey;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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

    public long getRecKey() {
        return recKey;
    }

    /**
     * No range check: any long, including a negative one, is kept as given.
     */
    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }
}
