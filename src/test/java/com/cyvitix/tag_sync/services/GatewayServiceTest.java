/*
 * Drives the gateway service under Robolectric from its creation: setUp points every host at a
 * local cloud stub, makes background tasks run inline, binds the UART service, creates the service
 * and advances the clock one second so the scan is running. Each test plays the radio by handing
 * scan results to the scan's PendingIntent, offering a UART service on the shadow GATT and calling
 * the GATT callback with packets it builds. It then reads the results back through IotDatabase and
 * the stub's recorded requests. The helpers share the app, controller and stub fields, and every
 * step ends in idle(), so work passed between the main and service threads is done before an
 * assertion.
 */
package com.cyvitix.tag_sync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.backup.CloudUploader;
import app.database.IotDatabase;
import app.database.RecordKeyStore;
import app.database.SensorStore;
import app.metrics.DoorActivityData;
import app.metrics.DoorRecord;
import app.metrics.InternalTempRecord;
import app.metrics.MTagScanData;
import app.metrics.SensorRecord;
import app.metrics.ShTagRecord;
import app.nrf.GattManager;
import app.receiver.CommandReceiver;
import app.tagbox.AndroidIdCipher;
import app.tagbox.AppUtils;
import broadcast.LocalBroadcast;
import cloudstub.CloudStub;
import com.cyvitix.gateway_library.utility.bluetooth.NrfUartService;
import prefs.AppPrefs;
import resource.Drawables;

/**
 * The gateway service's jobs, each from the service's own start. The BLE scanner, GATT and the
 * location provider are Robolectric's shadows; the test plays the radio's part with bytes it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {

    /**
     * The tag that is advertised and then synced over GATT; connectTag always looks up this
     * address.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * Only advertised, never connected, so its scan row can be checked apart from the synced tag's
     * rows.
     */
    private static final String OTHER_MAC = "C0:11:22:33:44:66";
    private static final long REFERENCE = 1714557600L; // 2024-05-01 10:00:00 UTC
    /**
     * A packet of 20 bytes, every one 0xFF, sent to end a sync; after it the link is closed
     * (checked in the GATT sync test).
     */
    private static final byte[] END = new byte[20];

    static {
        Arrays.fill(END, (byte) 0xFF);
    }

    private Application app;
    /**
     * Replaced in the run-mode test, so tearDown destroys whichever service is current.
     */
    private ServiceController<GatewayService> controller;
    private GatewayService service;
    private CloudStub cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The GATT managers sit in a static map keyed by address, so clearing it keeps one test's
        // links out of the next test's connectTag lookups.
        GattManager.instances.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppPrefs prefs = new AppPrefs(app);
        cloud = CloudStub.start(new File("stubs/cloudstub/sample-data.json"));
        // The API hosts are written plain, while the two addresses below are stored through
        // AndroidIdCipher.encrypt.
        prefs.putString(AppPrefs.KEY_GATEWAY_API_HOST, cloud.tlsAddress());
        prefs.putString(AppPrefs.KEY_SAS_API_HOST, cloud.tlsAddress());
        prefs.putString(AppPrefs.KEY_GATEWAY_IP, AndroidIdCipher.encrypt(app, cloud.address()));
        prefs.putString(AppPrefs.KEY_HOST, AndroidIdCipher.encrypt(app, cloud.address()));
        // The connectivity check finds a closed port: uploads are backed up, not sent.
        prefs.putString(AppPrefs.KEY_PING_HOST, "127.0.0.1");
        // Port 1 on the loopback address refuses connections; syncOnline replaces it with the
        // stub's HTTP port.
        prefs.putInt(AppPrefs.KEY_PING_PORT, 1);
        // Level 80 of scale 100 with no status extra, so the battery reads as not charging, which
        // the run-mode stop test relies on.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Background tasks run where they are started, so each step ends with its rows written.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The UART service is created by hand and its binder registered for its intent, so the
        // gateway's bindService connects to this instance.
        NrfUartService uart = Robolectric.buildService(NrfUartService.class).create().get();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NrfUartService.class),
                new ComponentName(app, NrfUartService.class), uart.onBind(null));
        // The service is created but not started; the loopers are still paused until runFor moves
        // the clock.
        controller = Robolectric.buildService(GatewayService.class).create();
        service = controller.get();
        runFor(1000); // the scanner starts one second after the service
    }

    @After
    public void tearDown() {
        controller.destroy();
        cloud.stop();
    }

    @Test
    public void serviceStartsScanningWithItsTasksPosted() {
        assertEquals(Drawables.ic_stat_tagsync,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // The single bound connection is the one to the UART service registered in setUp.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ShadowApplication.Wrapper commands = null;
        // Keeps the last CommandReceiver registered; if none is found, commands stays null and the
        // next line fails.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof CommandReceiver) {
                commands = w;
            }
        }
        assertTrue(commands.intentFilter.hasAction("com.cyvitix.intent.stop_services"));
        // Masking with RECEIVER_EXPORTED checks only that flag, whatever other flags the
        // registration carries.
        assertEquals(Context.RECEIVER_EXPORTED, commands.flags & Context.RECEIVER_EXPORTED);
        // scanIntent fails if no scan is active, so this proves the PendingIntent scan was
        // started.
        assertNotNull(scanIntent());
        // The network tasks ask the cloud for a SAS token, the whitelist and the MD's record keys.
        assertEquals(1, cloud.received("/generate-sas").size());
        assertFalse(cloud.received("/gw-whitelist").isEmpty());
        assertEquals(1, cloud.received("/gwmdlogin").size());
        // Every repeating task waits for its interval: nothing is due after idling.
        long now = SystemClock.uptimeMillis();
        // Comparing the next scheduled time with the current uptime on both service threads shows
        // that no task is left due at this moment.
        assertTrue(shadowOf(service.postThread.getLooper()).getNextScheduledTaskTime().toMillis() > now);
        assertTrue(shadowOf(service.serviceThread.getLooper()).getNextScheduledTaskTime().toMillis() > now);
    }

    @Test
    public void tagAdvertisementIsStoredOnceInsideTheDuplicateWindow() throws Exception {
        // Two identical advertisements in a row; only() then demands exactly one row for this
        // address.
        advertise(OTHER_MAC);
        advertise(OTHER_MAC);

        MTagScanData row = only(new IotDatabase(app).getMTagScanRecords(), r -> OTHER_MAC.equals(r.getNodeId()));
        // The advertised temperature bytes 0xE6, 0x09 read low byte first give 2534, which the
        // service stores as 25.34.
        assertEquals("25.34", row.getTemp());
        assertEquals("90", row.getBattery());
        assertEquals(Long.valueOf(1000), row.getCounter());
        assertEquals("25.34", new SensorStore(app).getLatestMTagScan(OTHER_MAC).getTemp());
    }

    @Test
    public void tagIsSyncedOverGattAndTheNextSyncResumes() throws Exception {
        // Seconds before and after the advertisement bracket the tag's time base, so the record
        // time check tolerates a clock tick between them.
        long before = System.currentTimeMillis() / 1000;
        advertise(MAC);
        long after = System.currentTimeMillis() / 1000;
        BluetoothGatt gatt = connectTag();
        // The start request written on connection; the later sync's request carries 42 instead.
        assertEquals(Arrays.toString(new byte[] {1, 0}), Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));

        // One packet: tag clock 1000 (the advertised one), record key 42, one internal-temperature
        // record (header 0x06): battery 87, 25.00 degrees, 10 s after the packet's time.
        byte[] packet = reversed(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 87, 0x09, (byte) 0xC4, 0, 10, 0x06,
                0, 42, 0, 0, 0x03, (byte) 0xE8});
        // reversed() flips the listed bytes, so the packet goes out with its last listed byte
        // first.
        notifyTx(gatt, packet);
        InternalTempRecord row = only(new IotDatabase(app).getInternalTempRecords(), r -> MAC.equals(r.getNodeId()));
        assertEquals("25.0", row.getTemp());
        assertEquals("87.0", row.getBattery());
        assertEquals(42, row.getRecKey());
        // The record lies 10 s after the packet's time, so its timestamp must fall 10 s after the
        // bracketing seconds.
        assertBetween(row.getTimestamp(), before + 10, after + 10);

        notifyTx(gatt, END);
        assertTrue(shadowOf(gatt).isClosed());
        // The key store holds 41 after the record with key 42, while the next start request below
        // asks for 42.
        assertEquals(41, new RecordKeyStore(app).getRecordKey(MAC).counter);
        // The end of the sync uploads the stored rows; offline, they wait in the backup.
        assertTrue(new IotDatabase(app).getBackupPostMessages().stream()
                .anyMatch(m -> m.getPayload().contains("mTagScanData") && m.getPayload().contains(MAC)));

        // The next sync asks for the record after the stored one. A link without packets is
        // released by the watchdog, which checks every 5 s.
        advertise(MAC);
        BluetoothGatt second = connectTag();
        assertEquals(Arrays.toString(new byte[] {42, 0}), Arrays.toString(shadowOf(second).getLatestWrittenBytes()));
        assertTrue(shadowOf(second).isConnected());
        // Two 5 s steps make sure a full watchdog interval with no packets passes, whatever the
        // phase of its checks.
        runFor(5000);
        runFor(5000);
        assertFalse(shadowOf(second).isConnected());
    }

    @Test
    public void otherLocalMessagesReachTheirRows() throws Exception {
        SensorRecord qtag = new SensorRecord();
        qtag.setMacAddress("C0:00:00:00:00:01");
        qtag.setTemperature("21.5");
        qtag.setTimestamp("2024-05-01 10:00:00");
        // Each local broadcast carries its record as an extra under the key its receiver reads.
        send(new Intent("QtagAdv").putExtra("QtagSensorExtra", qtag));

        ShTagRecord shTag = new ShTagRecord();
        shTag.setMacAddress("C0:00:00:00:00:02");
        shTag.setTimestamp("2024-05-01 10:00:00");
        send(new Intent("ShTagSyncAdv").putExtra("ShTagExtra", shTag));

        MTagScanData probe = new MTagScanData();
        probe.setAddress("C0:00:00:00:00:03");
        probe.setSequence(7);
        probe.setTagType(5);
        probe.setScanTime("2024-05-01 10:00:00");
        send(new Intent("MtagProbeAdv").putExtra("MtagSensorExtra", probe));

        DoorActivityData door = new DoorActivityData();
        door.nodeId = "C0:00:00:00:00:04";
        door.doorStatus = "open";
        door.timestamp = "2024-05-01 10:00:00";
        send(new Intent("DoorActivityMessage").putExtra("door_act_data_extra", door));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(4.25);
        fix.setAccuracy(12f);
        // The fix time is set to now; the row is then found by latitude, and its accuracy 12f is
        // stored as "12.0".
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        IotDatabase db = new IotDatabase(app);
        assertEquals("21.5", only(db.getSensorRecords(), r -> qtag.getNodeId().equals(r.getNodeId())).getTemp());
        only(db.getShockRecords(), r -> shTag.getMacAddress().equals(r.getNodeId()));
        only(db.getMTagScanRecords(), r -> probe.getNodeId().equals(r.getNodeId()));
        assertEquals("12.0", only(db.getLocationRecords(), r -> "52.5".equals(r.getLatitude())).getAccuracy());
        // The door row is read straight from the doorStatusData table by its node id.
        try (Cursor c = IotDatabase.DbHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT DoorSts FROM doorStatusData WHERE nodeId = ?", new String[] {door.nodeId})) {
            assertTrue(c.moveToFirst());
            assertEquals("open", c.getString(0));
        }
    }

    @Test
    public void qtagSyncStoresTemperatureAndHumidityRecords() throws Exception {
        SensorRecord adv = new SensorRecord();
        adv.setMacAddress(MAC);
        adv.setTimestamp("2024-05-01 10:00:00");
        adv.status = 0x04;
        // The tag clock at advertisement time is 1000; the packet below reports 1010, so the
        // newest record is stamped 10 s after the advertisement's timestamp.
        adv.tagTime = 1000;
        adv.referenceTime = REFERENCE;
        send(new Intent("QtagAdv").putExtra("QtagSensorExtra", adv));
        BluetoothGatt gatt = connectTag();

        // Mode 1: first slot empty; 21.50 degrees 40 %, then 22.00 degrees 45 % taken 300 s
        // earlier; tag clock 1010, record key 7.
        notifyTx(gatt, reversed(new byte[] {-1, -1, -1, -1, 0x08, 0x66, 40, 0, 0x08, (byte) 0x98, 45, 0,
                0x01, 0x2C, 0, 0, 0x03, (byte) 0xF2, 0, 7}));
        // Mode 1 yields two rows from one packet: the newest takes the packet's record key 7, and
        // the older takes one less, 6.
        List<SensorRecord> rows = new IotDatabase(app).getSensorRecords();
        SensorRecord newest = only(rows, r -> r.getRecKey() == 7);
        SensorRecord older = only(rows, r -> r.getRecKey() == 6);
        assertEquals(Arrays.asList(MAC, "21.5", "40.0", "2024-05-01 10:00:10"),
                Arrays.asList(newest.getNodeId(), newest.getTemp(), newest.getHumidity(), newest.getTimestamp()));
        // The 300 s offset, bytes 0x01, 0x2C, moves the older record five minutes before the
        // newest one.
        assertEquals(Arrays.asList("22.0", "45.0", "2024-05-01 09:55:10"),
                Arrays.asList(older.getTemp(), older.getHumidity(), older.getTimestamp()));
    }

    @Test
    public void mxlTagSyncWalksTheHeadersOfEachPacket() throws Exception {
        long before = System.currentTimeMillis() / 1000;
        // Frame 0xAC makes the advertisement the MXL kind, which selects the header-walking sync.
        advertise(MAC, 0xAC);
        long after = System.currentTimeMillis() / 1000;
        BluetoothGatt gatt = connectTag();

        // Mode 8, read from the record key down: an internal-temperature record (type 0, length 7:
        // battery 87, 25.00 degrees, +10 s), then a light record (type 3, length 7: battery 200,
        // +20 s); tag clock 1000, record key 43.
        notifyTx(gatt, reversed(new byte[] {(byte) 0xC8, 0x40, 0x64, 0, 20, 0x03, 7, 87, 0x09, (byte) 0xC4,
                0, 10, 0x00, 7, 0, 43, 0, 0, 0x03, (byte) 0xE8}));
        IotDatabase db = new IotDatabase(app);
        InternalTempRecord temp = only(db.getInternalTempRecords(), r -> MAC.equals(r.getNodeId()));
        // Both records carry the packet's record key 43, as the walk reads them from that key
        // down.
        assertEquals(Arrays.asList("25.0", "87.0", 43L), Arrays.asList(temp.getTemp(), temp.getBattery(), temp.getRecKey()));
        assertBetween(temp.getTimestamp(), before + 10, after + 10);
        DoorRecord light = only(db.getLightRecords(), r -> MAC.equals(r.getNodeId()));
        // The light record's battery byte 0xC8 is 200, stored as "200.0".
        assertEquals(Arrays.asList("200.0", 43L), Arrays.asList(light.getBattery(), light.getRecKey()));
        assertBetween(light.getTimestamp(), before + 20, after + 20);
    }

    @Test
    public void shTagSyncStoresItsRecordsInBothRanges() throws Exception {
        // Each pass advertises, connects and syncs once, and END closes the link so the next pass
        // starts a new one.
        for (boolean highRange : new boolean[] {false, true}) { // modes 3 and 7
            ShTagRecord adv = new ShTagRecord();
            adv.setMacAddress(MAC);
            adv.setTimestamp("2024-05-01 10:00:00");
            adv.status = 0x04;
            adv.tagTime = 1000;
            adv.referenceTime = REFERENCE;
            adv.highRange = highRange;
            send(new Intent("ShTagSyncAdv").putExtra("ShTagExtra", adv));
            BluetoothGatt gatt = connectTag();

            // Battery 77 in byte 3, tag clock 1010 in bytes 12-15, record key 9.
            notifyTx(gatt, reversed(new byte[] {1, 1, 1, 77, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0x03, (byte) 0xF2,
                    1, 1, 0, 9}));
            // Tag clock 1010 against the advertised 1000 puts the record 10 s after the
            // advertisement's timestamp.
            ShTagRecord row = only(new IotDatabase(app).getShockRecords(), r -> r.getRecKey() == 9);
            assertEquals(Arrays.asList(MAC, "77.0", "2024-05-01 10:00:10"),
                    Arrays.asList(row.getNodeId(), row.getBattery(), row.getTimestamp()));
            notifyTx(gatt, END);
        }
    }

    @Test
    public void stopScanSavesAndFlushesTheMessagesThenRestartsTheScan() throws Exception {
        // Leaves one event delivered and a scan running before the stop command arrives.
        syncOnline();
        command("com.cyvitix.intent.stop_scan", IntentServiceStopScan.class);
        // The stop command ends the scan at once, before any saving or flushing.
        assertTrue(activeScans().isEmpty());
        assertSavedThenFlushed();
        // The save at 2 s and flush at 4 s have passed; 55 s more still shows no scan, and 2 s
        // after that it is back, so the restart falls between 59 s and 61 s after the command.
        runFor(55000);
        assertTrue(activeScans().isEmpty());
        runFor(2000);
        assertFalse(activeScans().isEmpty());
    }

    @Test
    public void stopServicesInRunMode1StopsSavesFlushesAndAsksForARestart() throws Exception {
        // Sent while the service runs in mode 0; the scan must still run and no restart broadcast
        // may appear.
        send(new Intent("StopServices")); // setUp's service runs in mode 0: nothing happens
        assertFalse(activeScans().isEmpty());
        assertTrue(restarts().isEmpty());
        controller.destroy();
        new AppPrefs(app).putInt(AppPrefs.KEY_RUN_MODE, 1); // read at the service's start
        // A new service that reads run mode 1 at creation; the service field still names the
        // destroyed one and is not used below.
        controller = Robolectric.buildService(GatewayService.class).create();
        runFor(1000);
        syncOnline();

        command("com.cyvitix.intent.stop_services", IntentServiceStopServices.class);
        assertTrue(activeScans().isEmpty());
        // Not charging (the battery broadcast has no status): the app is asked to restart.
        assertEquals(Collections.singletonList("AppShutdown"),
                restarts().stream().map(i -> i.getStringExtra("Type")).collect(Collectors.toList()));
        assertSavedThenFlushed();
    }

    @Test
    public void gatewayInfoCarriesTheConfiguredGatewayId() throws Exception {
        new AppPrefs(app).putString(AppPrefs.KEY_GATEWAY_ID, "gw-polar-07");
        // Thirty seconds of clock make the gateway version post due.
        runFor(30000);
        // Polls up to 500 times at 10 ms, about 5 s of real time, for the stub to record the post
        // before its body is parsed.
        for (int i = 0; i < 500 && cloud.received("/d2c/version").isEmpty(); i++) Thread.sleep(10);
        JSONObject info = new JSONObject(cloud.received("/gatewayparamservice/v1/d2c/version").get(0).body);
        assertEquals("gw-polar-07", info.getString("GwId"));
        assertEquals("1.9.83", info.getJSONObject("GwParam").getString("GatewayVersion"));
    }

    /** Online and signed in, a tag's sync sends its scan, and keeps it as unsent. */
    private void syncOnline() throws Exception {
        // Points the connectivity check at the stub's HTTP port, so uploads are sent rather than
        // backed up.
        new AppPrefs(app).putInt(AppPrefs.KEY_PING_PORT, cloud.httpPort());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "gw-test-1");
        // Fetches a SAS token from the stub before the sync so the upload can be sent.
        new CloudUploader(app).fetchSasToken("sub-key-acme");
        advertise(MAC);
        notifyTx(connectTag(), END);
        // Exactly one accepted event with this address, which assertSavedThenFlushed later expects
        // to become two.
        assertEquals(1, events(MAC));
    }

    /** Sends the command broadcast, and runs the IntentService that CommandReceiver starts for it. */
    private void command(String action, Class<? extends android.app.IntentService> intentService) {
        // Cleared so the next started service read below is the one this broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(intentService.getName(), started.getComponent().getClassName());
        // Runs the started IntentService's work inline, since the shadow only records the start.
        Robolectric.buildIntentService(intentService, started).create().handleIntent();
        idle();
    }

    /** The unsent messages are saved after 2 s; the flush at 4 s sends them, and clears them once sent. */
    private void assertSavedThenFlushed() {
        // After 2 s the unsent message is saved to the backup table.
        runFor(2000);
        assertTrue(new IotDatabase(app).getBackupPostMessages().stream().anyMatch(m -> m.getPayload().contains(MAC)));
        runFor(2000);
        // The flushed message adds a second accepted event to the one from syncOnline, and the
        // backup is empty again.
        assertEquals(2, events(MAC));
        assertTrue(new IotDatabase(app).getBackupPostMessages().isEmpty());
    }

    private List<Intent> restarts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.cyvitix.intent.gateway_restart".equals(i.getAction())).collect(Collectors.toList());
    }

    private long events(String mac) {
        // Counts only requests the stub answered with 204 whose body holds the address.
        return cloud.received("/messages/events").stream().filter(r -> r.status == 204 && r.body.contains(mac)).count();
    }

    private static void assertBetween(String ts, long from, long to) {
        // Compares formatted timestamps as strings, which orders correctly only while the format
        // is fixed-width with its fields from largest to smallest.
        assertTrue(ts.compareTo(AppUtils.formatEpochSeconds(from)) >= 0 && ts.compareTo(AppUtils.formatEpochSeconds(to)) <= 0);
    }

    /**
     * Returns the single matching row and fails when there are none or more than one.
     */
    private static <T> T only(List<T> rows, Predicate<T> match) {
        List<T> found = rows.stream().filter(match).collect(Collectors.toList());
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** A scan result with an a8 frame: mode 3, tag id 0x1234, tag clock 1000, battery 90, 25.34 degrees. */
    private void advertise(String mac) throws Exception {
        advertise(mac, 0xA8);
    }

    /** The same with an ac frame (MXLtagAdv) when frame is 0xAC. */
    private void advertise(String mac, int frame) throws Exception {
        // A legacy advertisement is 31 bytes; the bytes after the head stay zero, and a zero
        // length ends the parsing of the structures.
        byte[] raw = new byte[31];
        // Flags structure (length 2, type 1, value 6), then a service-data structure (type 0x16)
        // of length 15: the type byte and the 14 bytes after it.
        byte[] head = {2, 1, 6, 15, 0x16, 0x03, (byte) frame, 0, 0, 0x34, 0x12, (byte) 0xE8, 0x03, 0, 0, 90,
                0, (byte) 0xE6, 0x09};
        System.arraycopy(head, 0, raw, 0, head.length);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(raw), -60,
                SystemClock.elapsedRealtimeNanos());
        // Delivers the result the way the platform does for a PendingIntent scan: a list extra
        // under the scanner's own key, filled into the scan's intent.
        Intent fill = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(Collections.singletonList(result)));
        scanIntent().send(app, 0, fill);
        idle();
    }

    /** The tag accepts the link and offers the UART service; the start request follows after 1 s. */
    private BluetoothGatt connectTag() {
        // Takes the GATT of the manager the service made for MAC; if no manager exists for it,
        // this throws a NullPointerException.
        BluetoothGatt gatt = GattManager.instances.get(MAC).getGatt();
        BluetoothGattService uart = new BluetoothGattService(GattManager.UART_SERVICE_UUID, 0);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(GattManager.UART_TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client configuration descriptor on TX lets the service turn on notifications.
        tx.addDescriptor(new BluetoothGattDescriptor(GattManager.CLIENT_CONFIG_UUID, 0));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(GattManager.UART_RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(uart);
        // Without this the shadow refuses to enable notifications on TX.
        shadowOf(gatt).allowCharacteristicNotification(tx);
        gatt.connect();
        // The start request is written one second after the link comes up, so the clock is moved
        // that far before returning.
        runFor(1000);
        return gatt;
    }

    private void notifyTx(BluetoothGatt gatt, byte[] value) {
        BluetoothGattCharacteristic tx =
                gatt.getService(GattManager.UART_SERVICE_UUID).getCharacteristic(GattManager.UART_TX_CHAR_UUID);
        tx.setValue(value);
        // The stack hands a notification to the app's callback, as it does for every packet.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        idle();
    }

    /**
     * Returns a new array in opposite order, for example {1, 2, 3} gives {3, 2, 1}; the input is
     * left unchanged.
     */
    private static byte[] reversed(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    private PendingIntent scanIntent() {
        // The first active scan's PendingIntent; fails with an index error when no scan is
        // running.
        return activeScans().get(0).pendingIntent();
    }

    private List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    private void send(Intent intent) {
        LocalBroadcast.getInstance(app).sendBroadcast(intent);
        idle();
    }

    private void runFor(long millis) {
        // Advancing the main looper moves the shared clock, and idle() then runs what has become
        // due on the other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Runs the main and the service's threads until nothing is due, twice, for tasks they hand each other. */
    private void idle() {
        // The second pass runs tasks that one thread posted to another during the first.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended, such as those of a destroyed service, are
                // skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
