/*
 * A plain mutable holder with no logic. The no-argument constructor leaves every field at its
 * default. The eight-argument constructor fills all fields except validityInMins, which stays null
 * until setValidityInMins is called.
 */
package app.metrics;

/**
 * A smart bike as smartBikeData stores it, keyed by MAC address.
 */
public class SasRecord {

    public String name;
    public String mac;
    /**
     * preferred and lastState are ints and default to 0; every other field is a string and
     * defaults to null.
     */
    public int preferred;
    public int lastState;
    public String lastSeen;
    public String metrics;
    public String geofenceMetrics;
    public String rssiMetrics;
    public String validityInMins;

    public SasRecord() {}

    /**
     * The parameter order differs from the field order: lastState comes last, after rssiMetrics,
     * so the two ints go in third (preferred) and eighth (lastState).
     */
    public SasRecord(String name, String mac, int preferred, String lastSeen, String metrics,
                     String geofenceMetrics, String rssiMetrics, int lastState) {
        this.name = name;
        this.mac = mac;
        this.preferred = preferred;
        this.lastSeen = lastSeen;
        this.metrics = metrics;
        this.geofenceMetrics = geofenceMetrics;
        this.rssiMetrics = rssiMetrics;
        this.lastState = lastState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getPreferred() {
        return preferred;
    }

    public void setPreferred(int preferred) {
        this.preferred = preferred;
    }

    public int getLastState() {
        return lastState;
    }

    public void setLastState(int lastState) {
        this.lastState = lastState;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    /**
     * geofenceMetrics and rssiMetrics have setters but no getters, so they are read through the
     * public fields.
     */
    public void setGeofenceMetrics(String geofenceMetrics) {
        this.geofenceMetrics = geofenceMetrics;
    }

    public void setRssiMetrics(String rssiMetrics) {
        this.rssiMetrics = rssiMetrics;
    }

    public String getValidityInMins() {
        return validityInMins;
    }

    public void setValidityInMins(String validityInMins) {
        this.validityInMins = validityInMins;
    }
}
