// Stand-in for Play services' GeofencingClient (an AAR, not served as a jar). The location host is
// not here: it keeps the fences and the PendingIntent that the host would fire on a transition.
package geofence;

import android.app.PendingIntent;
import java.util.ArrayList;
import java.util.List;

public class GeofenceClient {
    private final List<GeofenceRegion> regions = new ArrayList<>();
    private PendingIntent pendingIntent;

    public void addGeofences(List<GeofenceRegion> geofences, PendingIntent intent) {
        regions.addAll(geofences);
        pendingIntent = intent;
    }

    public void removeGeofences(PendingIntent intent) {
        if (intent.equals(pendingIntent)) {
            regions.clear();
            pendingIntent = null;
        }
    }
}
