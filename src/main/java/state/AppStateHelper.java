/*
 * Turns LocationManager fixes into app broadcasts. start registers this object as the listener
 * with each enabled provider except the passive one, delivering callbacks on the main looper;
 * onLocationChanged converts each fix to a LocationData and broadcasts it locally, and stop
 * removes every registration at once. Provider status changes are ignored, so a provider enabled
 * after start is used only after start runs again.
 */
package state;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import app.metrics.LocationData;
import app.tagbox.AppUtils;
import broadcast.LocalBroadcast;

/**
 * Collects the phone's location from LocationManager updates and sends each fix as a local
 * "LocationData" broadcast, the LocationData under the "Data" extra. start may be called again
 * while running: the listener's request is then replaced, not added.
 */
public class AppStateHelper implements LocationListener {

    /**
     * At most one update per provider per minute; a distance of 0 lets each timed update through
     * wherever the phone is.
     */
    private static final long MIN_TIME_MS = 60000L;
    private static final float MIN_DISTANCE_M = 0f;

    private final Context context;
    private final LocationManager locationManager;

    public AppStateHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests updates from every enabled provider but the passive one. Without a location
     * permission nothing is requested.
     */
    public void start() {
        // Either fine or coarse permission is enough to go on; only both missing stops start here.
        if (locationManager == null
                || (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.d("AppStateHelper", "no location permission");
            return;
        }
        // Only providers enabled at this moment are registered.
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // The main looper makes every onLocationChanged run on the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        if (locationManager != null) {
            // One call removes this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationData data = new LocationData();
        data.setLatitude(Double.toString(location.getLatitude()));
        data.setLongitude(Double.toString(location.getLongitude()));
        data.setAccuracy(Float.toString(location.getAccuracy()));
        data.setProvider(location.getProvider());
        data.setSpeed(location.getSpeed());
        // Milliseconds become whole seconds: a time of 90500 ms gives 90, the 500 ms dropped.
        data.setTimestamp(AppUtils.formatEpochSeconds(location.getTime() / 1000L));

        Intent intent = new Intent("LocationData");
        intent.putExtra("Data", data);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
