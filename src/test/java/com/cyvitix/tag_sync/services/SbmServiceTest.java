/*
 * Checks the SBM UART service against a bike rig: before each test the rig starts the service and
 * connects a controller that records its callbacks in events, and after each test the rig is
 * stopped. Requests go in as local broadcasts or as a broadcast to the geofence receiver, and the
 * tests read the bytes the service wrote to each bike characteristic through rig.written.
 */
package com.cyvitix.tag_sync.services;

import static com.cyvitix.gateway_library.utility.bluetooth.SbmNrfUartService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.receiver.GeofenceReceiver;
import bridge.BikeRig;
import bridge.SbmController;
import broadcast.LocalBroadcast;
import example.SbmExample;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SbmServiceTest {
    BikeRig rig = new BikeRig("C0:FF:EE:00:00:02");
    /**
     * Collects the callback messages the controller receives, read by the keyfob test.
     */
    SbmExample.Events events = new SbmExample.Events();

    @Before
    public void connect() throws Exception {
        SbmController controller = new SbmController(rig.app, SbmExample.sasParameters(), "client-1", events);
        rig.startService();
        rig.connect(controller);
    }

    @After
    public void stop() {
        rig.stop();
    }

    private void send(Intent intent) {
        LocalBroadcast.getInstance(rig.app).sendBroadcast(intent);
        // Idles the rig so the service has written to the bike before the assertion.
        rig.idle();
    }

    @Test
    public void geofenceIsSetAndItsBreachWrittenToTheBike() throws Exception {
        // The phone is about 12 km from the fence.
        AppPrefs.latitude = "12.9716";
        AppPrefs.longitude = "77.5946";
        AppPrefs.accuracy = "20";
        send(new Intent("intent_set_geofence").putExtra("latitude", "12.9000").putExtra("longitude", "77.5000")
                .putExtra("radius", "100").putExtra("validity", "30"));
        // The validity 30 is written as two bytes, 30 then 0.
        assertArrayEquals(new byte[]{30, 0}, rig.written(GEOFENCE_SERVICE, GEOFENCE_STATUS_CHARACTERISTIC));
        assertEquals("12.9000", AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_LAT));
        assertEquals("100", AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_RADIUS));
        // The validity is stored as an expiry time in milliseconds; 29 to 30 minutes left allows
        // for time spent in the test.
        long minutesLeft = (AppPrefs.getLong(AppPrefs.KEY_GEOFENCE_VALIDITY) - System.currentTimeMillis()) / 60000;
        assertTrue(minutesLeft >= 29 && minutesLeft <= 30);

        rig.idleFor(4);
        // The phone lies about 12 km from a fence of radius 100, so the service writes a breach of
        // 1.
        assertArrayEquals(new byte[]{1}, rig.written(SBM_SERVICE, GEOFENCE_BREACH_CHARACTERISTIC));
        // In the geofencing API of Play services, transition 1 means entering and 2 means exiting;
        // entering clears the breach to 0.
        rig.app.sendBroadcast(new Intent(rig.app, GeofenceReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", 1));
        rig.idle();
        assertArrayEquals(new byte[]{0}, rig.written(SBM_SERVICE, GEOFENCE_BREACH_CHARACTERISTIC));
        // The location host puts the transition on the PendingIntent that the service handed it.
        PendingIntent handedOn = PendingIntent.getBroadcast(rig.app, 0, new Intent(rig.app, GeofenceReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        handedOn.send(rig.app, 0, new Intent().putExtra("com.google.android.location.intent.extra.transition", 2));
        rig.idle();
        assertArrayEquals(new byte[]{1}, rig.written(SBM_SERVICE, GEOFENCE_BREACH_CHARACTERISTIC));
    }

    @Test
    public void keyfobIgnitionAndFirmwareReachTheBikeOrTheCallback() {
        // The connection in setUp already delivered this message to the controller's callback.
        assertTrue(events.list.contains("onMessage 1.4.2"));

        send(new Intent("add_keyfob").putExtra("Keyfob", "a1b2c3"));
        // The hex string is written as three bytes, one for each pair of digits.
        assertArrayEquals(new byte[]{(byte) 0xa1, (byte) 0xb2, (byte) 0xc3}, rig.written(KEYFOB_SERVICE, KEYFOB_CHARACTERISTIC));

        List<Intent> answers = new ArrayList<>();
        LocalBroadcast.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("ignitionChecked"));
        // The bike status the service will read is set before the check is requested.
        rig.characteristic(SBM_SERVICE, BIKE_STATUS_CHARACTERISTIC).setValue(new byte[]{4});
        send(new Intent("checkIgnition"));
        rig.idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getBooleanExtra("IgnitionOn", false));
        // The status value 4 becomes the stored bike state and yields IgnitionOn true in the one
        // answer.
        assertEquals(4, AppPrefs.bikeState);
    }
}
