/*
 * Tests SbmController end to end against BikeRig, which plays Android and the bike, and against a
 * CloudStub that issues the SAS token and receives uploads. Each test builds a fresh rig in
 * start(): the cloud runs first, a SAS token is requested from it, the controller is made with
 * that token, and only then is SbmService started, because startService takes the service intent
 * that the controller queued. Controller callbacks are recorded as strings in events.list, and the
 * tests compare those strings, the codes the controller returns, the rows in the stores and the
 * bytes written to the bike's characteristics.
 */
package bridge;

import static com.cyvitix.gateway_library.utility.bluetooth.SbmNrfUartService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.cyvitix.gateway_library.utility.bluetooth.SbmNrfUartService;
import com.cyvitix.tag_sync.services.SbmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import app.database.IotDatabase;
import app.database.SmartBikeStore;
import example.SbmExample;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SbmControllerTest {
    /**
     * Every rig call in this class uses this address, for advertising, for GATT and for the store
     * lookups.
     */
    static final String BIKE = "C0:FF:EE:00:00:10";
    BikeRig rig;
    /**
     * Receives the controller's callbacks as strings such as "onProximity IN_RANGE"; the tests
     * read it in order and clear it to look only at later events.
     */
    SbmExample.Events events = new SbmExample.Events();
    SbmController controller;

    /** The SAS parameters come with a token that the cloud stand-in issued for the device. */
    @Before
    public void start() throws Exception {
        rig = new BikeRig(BIKE);
        rig.startCloud();
        // The request goes out when getHeaderField is called below, and only the tbx-sas-token
        // response header is used from it.
        HttpURLConnection sas = (HttpURLConnection) new URL("http://" + rig.cloud.address() + "/external/sdk/v1/generate-sas").openConnection();
        sas.setDoOutput(true);
        sas.setRequestProperty("Ocp-Apim-Subscription-Key", "sub-key-acme");
        sas.getOutputStream().write("{\"deviceId\":\"bike-1\"}".getBytes());
        // The map from sasParameters is changed in place here, so it has to accept put.
        Map<String, Object> parameters = SbmExample.sasParameters();
        parameters.put("sasToken", sas.getHeaderField("tbx-sas-token"));
        // The constructor has to come before rig.startService(), which expects the next started
        // service to be SbmService and throws otherwise.
        controller = new SbmController(rig.app, parameters, "client-1", events);
        rig.startService();
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * Most recent callback, so a test can wait for the latest proximity state rather than any
     * earlier one.
     */
    private String last() {
        return events.list.get(events.list.size() - 1);
    }

    @Test
    public void startSavesTheSasDetailsAndRunsTheService() {
        // These values come from the constructor alone: no connect call has been made in this
        // test.
        assertEquals("bike-1", AppPrefs.getStoredString(AppPrefs.KEY_DEVICE_ID));
        assertEquals("5550100", AppPrefs.getStoredString(AppPrefs.mobileNumberKey));
        assertEquals("client-1", AppPrefs.getStoredString(AppPrefs.clientIdKey));
        assertEquals("SmartBike Service", shadowOf(shadowOf(rig.service.get()).getLastForegroundNotification()).getContentTitle());
        assertEquals(1, shadowOf(rig.adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void connectsWhenTheBikeAdvertisesAndReportsItsStates() throws Exception {
        // The first connect returns 201, emits SEND_LOCK and NOT_SEEN, and saves the bike with
        // last state 1, all before the bike has advertised.
        assertEquals(201, controller.connect("client-1", BIKE, BikeRig.KEY, "").code);
        assertEquals(Arrays.asList("onLockCommand SEND_LOCK", "onProximity NOT_SEEN"), events.list);
        assertEquals(1, new SmartBikeStore(rig.app).getBikeLastState(BIKE));
        rig.idle();
        rig.advertise(-60);
        rig.acceptConnection();
        // advertise lets the scan find the bike, and acceptConnection publishes its services and
        // reports the link as connected.
        assertEquals(SbmController.ConnectionState.CONNECTED, controller.getConnectionState());
        // A second connect to a bike that is already connected returns 301, not 201.
        assertEquals(301, controller.connect("client-1", BIKE, BikeRig.KEY, "").code);

        // A single status byte of 2 arrives as the characteristic change and is reported as
        // BIKE_STATE_STARTED.
        rig.notifyState(2);
        assertTrue(events.list.contains("onBikeState BIKE_STATE_STARTED"));
        // The state's sbmData row goes up with the next upload (every 60 s); the row keeps the
        // previous state and the new one as its rssi.
        rig.await(() -> {
            // Each try moves the looper 60 s ahead, one upload period, and the await loop also
            // gives the real HTTP thread time to deliver.
            rig.idleFor(60);
            return rig.cloud.received("/devices/bike-1/messages/events").stream().anyMatch(r -> r.status == 204
                    && r.body.matches(".*\"sbmData\":\\[.*\\{\"nodeId\":\"" + BIKE + "\"[^}]*\"NdRssi\":\"2\".*"));
        });

        // The list is cleared so the containsAll below only matches events caused by the
        // disconnect.
        events.list.clear();
        rig.disconnect();
        assertTrue(events.list.containsAll(Arrays.asList("onBikeState BIKE_STATE_UNKNOWN", "onProximity NOT_SEEN")));
        assertEquals(SbmController.ConnectionState.DISCONNECTED, controller.getConnectionState());
    }

    @Test
    public void lockLearnAndUnlockReachTheBike() throws Exception {
        // With no bike connected, requestUnlock returns 401.
        assertEquals(401, controller.requestUnlock().code);
        rig.connect(controller);
        // After a fresh connect the stored state is 1, and toggling leads to SEND_UNLOCK, stored
        // state 0 and a single 0 byte on the start/stop characteristic.
        controller.toggleLock();
        assertEquals("onLockCommand SEND_UNLOCK", last());
        rig.idle();
        assertEquals(0, new SmartBikeStore(rig.app).getBikeLastState(BIKE));
        assertArrayEquals(new byte[]{0}, rig.written(SBM_SERVICE, START_STOP_CHARACTERISTIC));

        // Turning learn mode on writes the single byte 5 to the learn-mode characteristic.
        assertEquals(201, controller.setLearnMode(SbmController.LearnMode.ENABLE, true).code);
        rig.idle();
        assertArrayEquals(new byte[]{5}, rig.written(SBM_SERVICE, LEARN_MODE_CHARACTERISTIC));
        assertTrue(events.list.contains("onLearnMode DISABLE"));

        // requestUnlock depends on the bike's last notified state: 3 gives 301, 0 gives 302, and 4
        // gives 201 and writes 1 to the learn-mode characteristic.
        rig.notifyState(3);
        assertEquals(301, controller.requestUnlock().code);
        rig.notifyState(0);
        assertEquals(302, controller.requestUnlock().code);
        rig.notifyState(4);
        assertEquals(201, controller.requestUnlock().code);
        rig.idle();
        assertArrayEquals(new byte[]{1}, rig.written(SBM_SERVICE, LEARN_MODE_CHARACTERISTIC));
        assertTrue(events.list.contains("onStarted"));

        controller.forceDisconnect();
        rig.idle();
        assertEquals(SbmController.ConnectionState.DISCONNECTED, controller.getConnectionState());
        events.list.clear();
        // A fresh bike in the connect test first gets SEND_LOCK, but this bike's first event on
        // reconnect is SEND_UNLOCK.
        controller.connect("client-1", BIKE, BikeRig.KEY, "");
        assertEquals("onLockCommand SEND_UNLOCK", events.list.get(0));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(rig.app, SbmService.class);
        // The shadow ActivityManager lists SbmService as running, so isSbmServiceRunning has a
        // service to find.
        shadowOf(rig.app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
        assertTrue(controller.isSbmServiceRunning(rig.app));
        controller.stopSbmService(rig.app);
        // stopSbmService has to stop SbmService itself; checking the next stopped service's class
        // proves it.
        assertEquals(SbmService.class.getName(), shadowOf(rig.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rssiReadingsSmoothIntoProximity() throws Exception {
        // An advertisement at -80 dBm leads to OUT_OF_RANGE and one at -60 leads to IN_RANGE;
        // await is used because the report may not come on the first looper pass.
        rig.advertise(-80);
        rig.await(() -> events.list.contains("onProximity OUT_OF_RANGE"));
        rig.advertise(-60);
        rig.await(() -> last().equals("onProximity IN_RANGE"));
        rig.connect(controller);
        // Once connected, readings come from the GATT RSSI rather than from adverts, and a value
        // of -120 has to turn proximity back to OUT_OF_RANGE.
        shadowOf(rig.gatt).setRssi(-120);
        rig.await(() -> last().equals("onProximity OUT_OF_RANGE"));
    }

    @Test
    public void aNewBikeIsStoredWithItsEncryptionKey() throws Exception {
        controller.connect("client-1", BIKE, BikeRig.KEY, "");
        // SmartBikeStore keeps its database in a private field, read here by reflection to query
        // the smartBikeData table directly.
        Field db = SmartBikeStore.class.getDeclaredField("db");
        db.setAccessible(true);
        try (Cursor c = ((SQLiteDatabase) db.get(new SmartBikeStore(rig.app)))
                .rawQuery("SELECT name FROM smartBikeData WHERE mac=?", new String[]{BIKE})) {
            assertTrue(c.moveToFirst());
            // The name column of the bike's row holds the encryption key given to connect.
            assertEquals(BikeRig.KEY, c.getString(0));
        }
    }

    @Test
    public void aBikeSeenTwiceInsideTheWindowIsStoredOnce() throws Exception {
        idleAll(); // the service's first upload is done before the bike advertises
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // adverts are parsed where they arrive
        // Two adverts in quick succession, each with a new sequence byte, must still leave a
        // single scan row for this node.
        rig.advertise(-60);
        rig.advertise(-60);
        // Runs the database writes the adverts queued on service threads before the count is
        // taken.
        idleAll();
        try (Cursor c = IotDatabase.DbHelper.getInstance(rig.app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM mTagScanData WHERE nodeId=?", new String[]{BIKE})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void forceDisconnectAfterTheUartServiceWentAway() {
        // The UART service's process dies: Android reports its binding as disconnected.
        shadowOf(rig.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(rig.app, SbmNrfUartService.class));
        // forceDisconnect must still reach DISCONNECTED when there is no UART service behind the
        // binding.
        controller.forceDisconnect();
        rig.idle();
        assertEquals(SbmController.ConnectionState.DISCONNECTED, controller.getConnectionState());
    }

    /** Runs the main looper and the services' threads until nothing is due. */
    private static void idleAll() {
        // Two passes, so work that one looper posts to another looper already idled in the first
        // pass still runs.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }
}
