package app.metrics;

/**
 * A stored bike location reported to the smart-bike callback.
 */
public class GeoPoint {

    public String latitude;
    public String longitude;
    public String timestamp;

    public GeoPoint(String latitude, String longitude, String timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }
}
