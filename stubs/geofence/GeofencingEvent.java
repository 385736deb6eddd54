// Stand-in for Play services' GeofencingEvent (an AAR, not served as a jar; the code's o4.g_2):
// the transition or error that the location host puts on the geofence PendingIntent, read back
// from the intent's extras under Play services' extra names.
package geofence;

import android.content.Intent;

public class GeofencingEvent {
    private final int errorCode;
    private final int transition;

    private GeofencingEvent(int errorCode, int transition) {
        this.errorCode = errorCode;
        this.transition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra("gms_error_code", -1),
                intent.getIntExtra("com.google.android.location.intent.extra.transition", -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
