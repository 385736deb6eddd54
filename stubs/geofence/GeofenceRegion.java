// Stand-in for Play services' Geofence and its Builder (an AAR, not served as a jar): a circular
// region with its id, expiry and transition types.
package geofence;

public class GeofenceRegion {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int transitionTypes;

    public static class Builder {
        private final GeofenceRegion region = new GeofenceRegion();

        public Builder setRequestId(String requestId) {
            region.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            region.latitude = latitude;
            region.longitude = longitude;
            region.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            region.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            region.transitionTypes = transitionTypes;
            return this;
        }

        public GeofenceRegion build() {
            return region;
        }
    }
}
