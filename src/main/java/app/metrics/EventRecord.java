/*
 * Holds one raw shock event for RawShockData as plain mutable fields, filled by setters that store
 * their arguments unchecked. The getters for nodeId through lnEnc and recKey supply the columns
 * PayloadBuilder writes for this table. The fields from rawData on are only set here and are not
 * read by that row.
 */
package app.metrics;

/**
 * Raw shock event, stored in RawShockData. The parser names the tag deviceId and passes the record
 * key as fractions; both reach the fields the store reads (nodeId, recKey).
 */
public class EventRecord {

    /**
     * Written by both setNodeId and setDeviceId.
     */
    public String nodeId;
    public String accEnc;
    public String timestamp;
    public String samples;
    public String isEvt;
    public String stdDevAccel;
    public String ampAccelX;
    public String ampAccelY;
    public String ampAccelZ;
    public String stAccX;
    public String stAccY;
    public String stAccZ;
    public String enAccX;
    public String enAccY;
    public String enAccZ;
    public String lnEnc;
    /**
     * This is a primitive long, so a record whose key was never set uploads recKey 0 and the
     * column is never omitted.
     */
    public long recKey;
    /**
     * From this field down, each field has a setter but no getter. The RawShockData row built by
     * PayloadBuilder includes none of them.
     */
    public String rawData;
    public String xRmsValue;
    public String zPeakValue;
    public String yPeakValue;
    public String zPeakTemp;
    public String component;
    public String xPeakValue;
    public String yRmsValue;
    public String zRms;
    public String xPeak;
    public String yPeakTempData;
    public String zPeakTempData;
    public String yPeak;
    public String flagValue;

    /**
     * The no-argument constructor leaves every String null and recKey 0. Null columns are then
     * left out of the uploaded row.
     */
    public EventRecord() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDeviceId(String deviceId) {
        this.nodeId = deviceId;
    }

    public String getAccEnc() {
        return accEnc;
    }

    public void setAccEnc(String accEnc) {
        this.accEnc = accEnc;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    /**
     * Feeds the StdDevAccel column; the shock tables written through ShockReading use StdDev
     * instead.
     */
    public String getStdDevAccel() {
        return stdDevAccel;
    }

    public void setStdDevAccel(String stdDevAccel) {
        this.stdDevAccel = stdDevAccel;
    }

    public String getAmpAccelX() {
        return ampAccelX;
    }

    public void setAmpAccelX(String ampAccelX) {
        this.ampAccelX = ampAccelX;
    }

    public String getAmpAccelY() {
        return ampAccelY;
    }

    public void setAmpAccelY(String ampAccelY) {
        this.ampAccelY = ampAccelY;
    }

    public String getAmpAccelZ() {
        return ampAccelZ;
    }

    public void setAmpAccelZ(String ampAccelZ) {
        this.ampAccelZ = ampAccelZ;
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

    /**
     * Feeds LnEnc, the last column of the RawShockData row.
     */
    public String getLnEnc() {
        return lnEnc;
    }

    public void setLnEnc(String lnEnc) {
        this.lnEnc = lnEnc;
    }

    public long getRecKey() {
        return recKey;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }

    /**
     * Writes recKey rather than a field of its own. After setFractions(12), getRecKey returns 12
     * until setRecKey or setFractions runs again.
     */
    public void setFractions(long fractions) {
        this.recKey = fractions;
    }

    /**
     * Only set here; no getter in this class reads it back.
     */
    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public void setXRmsValue(String xRmsValue) {
        this.xRmsValue = xRmsValue;
    }

    public void setZPeakValue(String zPeakValue) {
        this.zPeakValue = zPeakValue;
    }

    public void setYPeakValue(String yPeakValue) {
        this.yPeakValue = yPeakValue;
    }

    public void setZPeakTemp(String zPeakTemp) {
        this.zPeakTemp = zPeakTemp;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setXPeakValue(String xPeakValue) {
        this.xPeakValue = xPeakValue;
    }

    public void setYRmsValue(String yRmsValue) {
        this.yRmsValue = yRmsValue;
    }

    public void setZRms(String zRms) {
        this.zRms = zRms;
    }

    public void setXPeak(String xPeak) {
        this.xPeak = xPeak;
    }

    public void setYPeakTempData(String yPeakTempData) {
        this.yPeakTempData = yPeakTempData;
    }

    public void setZPeakTempData(String zPeakTempData) {
        this.zPeakTempData = zPeakTempData;
    }

    public void setYPeak(String yPeak) {
        this.yPeak = yPeak;
    }

    /**
     * Like the other setters below rawData, this value is stored but not read by the RawShockData
     * row.
     */
    public void setFlagValue(String flagValue) {
        this.flagValue = flagValue;
    }
}
