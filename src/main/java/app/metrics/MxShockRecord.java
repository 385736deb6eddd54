/*
 * Adds twelve per-axis RMS and peak values, all strings, to the shock columns inherited from
 * ShockReading. Instances are filled field by field through setters. The added fields have no
 * getters, so readers use the public fields. Unlike ShTagRecord, it does not implement Parcelable.
 */
package app.metrics;

/**
 * Shock record of an MX tag, stored in MXShockData. The parser names the tag deviceId and the
 * record key deltaTs; both reach the fields the store reads (nodeId, recKey).
 */
public class MxShockRecord extends ShockReading {

    public String xRms;
    public String yRms;
    public String zRms;
    public String xPeak;
    public String yPeak;
    public String xPk;
    public String zPk;
    public String xRmsPeak;
    public String yRmsPeak;
    public String zRmsPeak;
    public String xyPeak;
    public String component;

    public MxShockRecord() {}

    /**
     * Writes the inherited nodeId, so getNodeId returns the value passed here.
     */
    public void setDeviceId(String deviceId) {
        this.nodeId = deviceId;
    }

    /**
     * Writes the inherited recKey; a record that is never given a deltaTs keeps recKey at 0.
     */
    public void setDeltaTs(long deltaTs) {
        this.recKey = deltaTs;
    }

    public void setXRms(String xRms) {
        this.xRms = xRms;
    }

    public void setYRms(String yRms) {
        this.yRms = yRms;
    }

    public void setZRms(String zRms) {
        this.zRms = zRms;
    }

    public void setXPeak(String xPeak) {
        this.xPeak = xPeak;
    }

    public void setYPeak(String yPeak) {
        this.yPeak = yPeak;
    }

    public void setXPk(String xPk) {
        this.xPk = xPk;
    }

    public void setZPk(String zPk) {
        this.zPk = zPk;
    }

    public void setXRmsPeak(String xRmsPeak) {
        this.xRmsPeak = xRmsPeak;
    }

    public void setYRmsPeak(String yRmsPeak) {
        this.yRmsPeak = yRmsPeak;
    }

    public void setZRmsPeak(String zRmsPeak) {
        this.zRmsPeak = zRmsPeak;
    }

    public void setXyPeak(String xyPeak) {
        this.xyPeak = xyPeak;
    }

    public void setComponent(String component) {
        this.component = component;
    }
}
