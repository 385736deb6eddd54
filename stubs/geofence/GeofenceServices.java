// Stand-in for Play services' LocationServices (an AAR, not served as a jar): hands out the
// geofencing client.
package geofence;

import android.content.Context;

public class GeofenceServices {

    public static GeofenceClient getClient(Context context) {
        return new GeofenceClient();
    }
}
