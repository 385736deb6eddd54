/*
 * Holds one collected reading of battery, signal, network and app details, with the raw network
 * JSON kept as extras. Each field is set and read through its own accessor, and nothing is checked
 * or derived.
 */
package app.metrics;

import org.json.JSONObject;

/**
 * Plain holder filled by DeviceMetrics.collectMetrics; the caller adds the gateway id. Unset ints stay 0; networkType, extras and
 * appVersion stay null. voltage has a setter but no getter.
 */
public class MetricsSnapshot {

    private int batteryLevel;
    private int voltage;
    /**
     * Wi-Fi RSSI or cell dBm, as chosen by collectMetrics.
     */
    private int signalDbm;
    /**
     * Stored as given; collectMetrics passes tenths of a degree Celsius, or -1 when the reading is
     * unavailable.
     */
    private int batteryTemp;
    private String networkType;
    private boolean charging;
    private String gatewayId;

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getSignalDbm() {
        return signalDbm;
    }

    public String getNetworkType() {
        return networkType;
    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * Returns the stored object itself, so changes a caller makes to it show in this snapshot.
     */
    public JSONObject getExtras() {
        return extras;
    }

    private JSONObject extras;
    private String appVersion;

    public String getAppVersion() {
        return appVersion;
    }

    public int getBatteryTemp() {
        return batteryTemp;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }


    public void setSignalDbm(int signalDbm) {
        this.signalDbm = signalDbm;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBatteryTemp(int batteryTemp) {
        this.batteryTemp = batteryTemp;
    }
}
