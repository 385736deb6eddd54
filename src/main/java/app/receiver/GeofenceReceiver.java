/*
 * Turns the geofence event carried by an incoming intent into an app-local
 * "intent_breach_geofence" broadcast. Its value extra is 0 for transition codes 1 and 4 and 1 for
 * code 2. Error events are only logged, and any other code sends nothing.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import broadcast.LocalBroadcast;

import geofence.GeofencingEvent;

public class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {

            Log.e("geofence", event.getErrorCode() + " ");

            return;
        }

        int transition = event.getGeofenceTransition();

        Intent i;
        // Codes 1 and 4 share the inside branch, which also shows a short toast, while code 2
        // sends its broadcast without one.
        switch (transition) {

            case 1:
            case 4:
                //Inside
                Log.d("geofence", transition + " ");
                Toast.makeText(context, "Inside Geofence", Toast.LENGTH_SHORT).show();

                
                i = new Intent("intent_breach_geofence");
                i.putExtra("value", 0);
                // The local broadcaster is obtained through the application context.
                LocalBroadcast.getInstance(context.getApplicationContext()).sendBroadcast(i);
                break;

                case 2:
                Log.i("geofenceExit", transition + " ");
                
            
                i = new Intent("intent_breach_geofence");
                i.putExtra("value", 1);
                LocalBroadcast.getInstance(context.getApplicationContext()).sendBroadcast(i);
                break;


           
        }


    }
}
