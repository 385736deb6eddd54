/*
 * Tests the tag firmware update session run by DfuActivity. setUp sends a battery level of 45 of
 * 50, starts a CloudStub with a single subscription, gets a SAS token for the gateway and saves it
 * together with the firmware file name, then registers a recorder for the DFU library's progress
 * callbacks. The tests open the screen, wait for its scan, feed one tag advertisement, and run the
 * DfuService intent the activity starts. They then check the recorded DFU events, the saved tag
 * map and the report sent to the cloud. They also check how the session ends after
 * DfuActivity.PERIOD: it closes for a tag that is done and stays open for a tag still pending.
 */
package com.cyvitix.tag_sync.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.cyvitix.tag_sync.services.GatewayService;
import com.cyvitix.tag_sync.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.receiver.CommandReceiver;
import broadcast.LocalBroadcast;
import cloudstub.CloudStub;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import prefs.AppPrefs;

/** Firmware update of the tags: the enable_dfu command, the scan, the DFU, the map, the report. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyvitix.tag_sync.dfu") // its clock (PERIOD) follows the looper's
public class DfuActivityTest {
    /**
     * The tag is the device whose advertisement is sent to the scan callbacks and that the
     * DfuService intent must name.
     */
    private static final String TAG = "C1:00:00:00:00:11";
    /**
     * Used as the SAS device id, the saved gateway id and the path in the cloud's events URL, so
     * all three agree.
     */
    private static final String GATEWAY = "gw-dfu-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CloudStub cloud;
    private final List<String> events = new ArrayList<>();
    /**
     * Records only connecting, starting, progress, completion and error, as single strings in call
     * order, so tests can count them and read them by index.
     */
    private final DfuProgressListenerAdapter recorder = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String address) {
            events.add("connecting " + address);
        }

        @Override
        public void onDfuProcessStarting(String address) {
            events.add("starting " + address);
        }

        @Override
        public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int parts) {
            events.add(percent + "% " + address);
        }

        @Override
        public void onDfuCompleted(String address) {
            events.add("completed " + address);
        }

        @Override
        public void onError(String address, int error, int errorType, String message) {
            events.add("error " + error + " " + message + " " + address);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // 45 of a scale of 50 is 90 percent, the GwBat the report is later checked for.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));

        File data = tmp.newFile("cloud.json");
        // Cloud data with a single subscription key, "sub", which the SAS request below has to
        // send.
        Files.write(data.toPath(), ("{\"hubKey\":\"k\",\"sasTtlSeconds\":3600,"
                + "\"subscriptions\":[{\"key\":\"sub\",\"qtags\":[]}]}").getBytes(StandardCharsets.UTF_8));
        cloud = CloudStub.start(data);
        HttpURLConnection sas = (HttpURLConnection) new URL("http://" + cloud.address()
                + "/external/sdk/v1/generate-sas").openConnection();
        sas.setDoOutput(true);
        sas.setRequestProperty("Ocp-Apim-Subscription-Key", "sub");
        sas.getOutputStream().write(("{\"deviceId\":\"" + GATEWAY + "\"}").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; the token header is then read from the same
        // response.
        assertEquals(200, sas.getResponseCode());

        AppPrefs prefs = new AppPrefs(app);
        prefs.saveSasDetails(sas.getHeaderField("tbx-sas-token"), GATEWAY, cloud.tlsAddress());
        prefs.putString(AppPrefs.KEY_GATEWAY_ID, GATEWAY);
        // The activity looks up the firmware under this name; the first test writes a file with it
        // to external storage.
        prefs.putString(AppPrefs.FIRMWARE_FILE_NAME, "tag-fw.zip");
        // Paired with the unregister in tearDown so a recorder does not outlive its test.
        DfuServiceListenerHelper.registerProgressListener(app, recorder);
    }

    @After
    public void tearDown() {
        DfuServiceListenerHelper.unregisterProgressListener(app, recorder);
        // Undoes the inline executor that advertiseAfterPeriod installs, so it does not carry over
        // to the next test.
        ShadowPausedAsyncTask.reset();
        cloud.stop();
    }

    @Test
    public void enableDfuUpdatesTheTagSavesTheMapReportsAndReturnsToMain() throws Exception {
        // 1000 zero bytes under the name saved in setUp; the DFU intent has to point at this path.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tag-fw.zip"))) {
            out.write(new byte[1000]);
        }

        // The enable_dfu command has to stop GatewayService first and then open DfuActivity; the
        // intent it queued is used to build the screen.
        new CommandReceiver().onReceive(app, new Intent("com.cyvitix.intent.enable_dfu"));
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(GatewayService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        Intent open = shadowApp.getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<DfuActivity> screen = Robolectric.buildActivity(DfuActivity.class, open).setup();
        List<ScanCallback> scan = startScan();

        advertise(scan);
        // The first advertisement of a tag that has not been updated starts DfuService for it.
        Intent update = waitForStartedService();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tag-fw.zip").getPath(),
                update.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
        Robolectric.buildService(DfuService.class, update).create().startCommand(0, 1);
        waitFor(() -> events.contains("completed " + TAG));
        assertEquals("connecting " + TAG, events.get(0));
        assertEquals("starting " + TAG, events.get(1));
        assertEquals("100% " + TAG, events.get(events.size() - 2));
        // Of the 53 events, connecting, starting and completed are three, so 50 are progress steps
        // ending with 100%.
        assertEquals(53, events.size());
        // The DFU map records the tag as done under its address.
        assertEquals("{\"" + TAG + "\":true}", app.getSharedPreferences("DfuMap", 0).getString("tag_map", null));

        waitFor(() -> cloud.received("/messages/events").size() == 2);
        // The second message sent to this gateway's events path is the DFU report; the test reads
        // nothing from the first.
        JSONObject report = new JSONObject(cloud.received("/devices/" + GATEWAY + "/messages/events").get(1).body);
        assertEquals(GATEWAY, report.getString("GwId"));
        // 45 of 50 from the battery broadcast in setUp gives 90.
        assertEquals(90, report.getInt("GwBat"));
        assertTrue(report.getJSONObject("Data").getJSONObject("DfuData").getBoolean(TAG));

        // Once the session is older than PERIOD, the next advertisement of the done tag ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DfuActivity.PERIOD + 1000));
        advertise(scan);
        waitFor(() -> screen.get().isFinishing());
        // Ending the session opens MainActivity, turns the DFU flag off and starts no new service.
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPrefs.getBoolean(AppPrefs.DFU_ENABLED_KEY));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void missingFirmwareLeavesTheTagPendingAndTheNextAdvertisementRetries() throws Exception {
        // No firmware file is written here, and the screen opens without the command intent.
        ActivityController<DfuActivity> screen = Robolectric.buildActivity(DfuActivity.class).setup();
        List<ScanCallback> scan = startScan();

        advertise(scan);
        Robolectric.buildService(DfuService.class, waitForStartedService()).create().startCommand(0, 1);
        waitFor(() -> events.size() == 2);
        assertEquals("connecting " + TAG, events.get(0));
        // The library reports error 4097 with "DFU FILE NOT FOUND" right after connecting, so
        // there are exactly two events.
        assertEquals("error 4097 DFU FILE NOT FOUND " + TAG, events.get(1));
        // A failed update leaves the tag out of the map, so it is still pending.
        assertNull(app.getSharedPreferences("DfuMap", 0).getString("tag_map", null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DfuActivity.PERIOD + 1000));
        advertise(scan);
        // After PERIOD the pending tag is offered DfuService again, and the screen stays open.
        waitForStartedService();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void bluetoothSwitchedOffDuringTheSessionIsSwitchedBackOn() throws Exception {
        Robolectric.buildActivity(DfuActivity.class).setup();
        startScan();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // The shadow adapter is disabled and the state-change broadcast is sent by hand, and after
        // one idle the activity has to have turned it on again.
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void newTagAfterThePeriodKeepsTheSessionOpenForItsUpdate() {
        // The map already marks another tag as done, so TAG is new to this session.
        app.getSharedPreferences("DfuMap", 0).edit().putString("tag_map", "{\"C1:00:00:00:00:22\":true}").commit();
        ActivityController<DfuActivity> screen = Robolectric.buildActivity(DfuActivity.class).setup();

        advertiseAfterPeriod(TAG);
        // Even after PERIOD, a tag missing from the map starts its update and the screen does not
        // finish.
        assertEquals(DfuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void doneTagAfterTheScreenStoppedStillEndsTheSession() {
        app.getSharedPreferences("DfuMap", 0).edit().putString("tag_map", "{\"" + TAG + "\":true}").commit();
        // The screen is paused and stopped before the advertisement, yet a done tag must still
        // make it finish.
        ActivityController<DfuActivity> screen = Robolectric.buildActivity(DfuActivity.class).setup().pause().stop();

        advertiseAfterPeriod(TAG);
        assertTrue(screen.get().isFinishing());
    }

    /** The tag's advertisement after PERIOD, with the stop check run at once, as a free background thread may. */
    private void advertiseAfterPeriod(String address) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DfuActivity.PERIOD + 1000));
        // Runs queued AsyncTasks on the calling thread, so the stop check runs inside
        // sendBroadcast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The advertisement is delivered as the local DfuAdv broadcast with Address and Name
        // extras, not through a scan callback.
        LocalBroadcast.getInstance(app).sendBroadcast(new Intent("DfuAdv").putExtra("Address", address).putExtra("Name", "QTag1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth comes on and, 3 s after the screen opens, the scanner starts: the callbacks it gave the system. */
    private List<ScanCallback> startScan() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The scanner starts 3 s after the screen opens, so the looper is moved that far ahead
        // before waiting for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Exactly one active scan; the callbacks are copied into a new list so later changes to
        // the shadow's list do not affect the caller.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    /** The tag's advertisement, as the system reports it to the scanner. */
    private void advertise(List<ScanCallback> scan) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Flags, then a complete local name: the length byte 6 covers the type byte and the five
        // bytes of "QTag1".
        byte[] adv = {2, 0x01, 0x06, 6, 0x09, 'Q', 'T', 'a', 'g', '1'};
        ScanResult result = new ScanResult(adapter.getRemoteDevice(TAG), ScanRecord.parseFromBytes(adv), -60, 0);
        for (ScanCallback callback : scan) {
            // Every registered callback gets the same result, so the test does not depend on which
            // one the activity uses.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private Intent waitForStartedService() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // Waits for a queued service without taking it, then takes it and checks that it is
        // DfuService and that its device address is the tag.
        waitFor(() -> shadowApp.peekNextStartedService() != null);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(TAG, started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        return started;
    }

    /** Runs the main looper while background threads (scanner, AsyncTasks, network) work, up to 20 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 2000 tries with 10 ms sleeps is the 20 s limit; the looper is run each time so callbacks
        // posted to it by background threads can happen.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
