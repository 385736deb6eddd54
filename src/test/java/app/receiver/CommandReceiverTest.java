/*
 * Drives CommandReceiver end to end through real app broadcasts, and checks what each command
 * leaves behind: started or stopped services and activities, answer broadcasts, local broadcasts,
 * stored preferences and scheduled alarms. Each test sends an intent with send, which idles the
 * main looper so the receiver has run. The test then inspects the Robolectric shadow of the
 * application. When the receiver starts an IntentService, runStarted builds that service from the
 * recorded intent and runs handleIntent, so the service's own effects can be checked. Sensor data
 * is seeded through SensorStore and IotDatabase before a fetch command.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.database.IotDatabase;
import app.database.SensorStore;
import app.metrics.TempRecord;
import app.metrics.MTagScanData;
import app.metrics.ShTagRecord;
import broadcast.LocalBroadcast;
import com.cyvitix.gateway_library.utility.bluetooth.NrfUartService;
import com.cyvitix.tag_sync.dfu.DfuActivity;
import com.cyvitix.tag_sync.services.GatewayService;
import com.cyvitix.tag_sync.services.IntentServiceFetchBreachData;
import com.cyvitix.tag_sync.services.IntentServiceRestartServices;
import com.cyvitix.tag_sync.services.IntentServiceStopScan;
import com.cyvitix.tag_sync.services.IntentServiceStopServices;
import com.cyvitix.tag_sync.ui.activities.MainActivity;
import prefs.AppPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Each command job, started by sending its broadcast to the app. */
@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    /**
     * The action prefix shared by every command and answer broadcast in this test.
     */
    private static final String A = "com.cyvitix.intent.";
    private Application app;
    /**
     * Actions of the local broadcasts seen by the receiver registered in setUp, in arrival order.
     * Tests compare the whole list, so an extra or repeated StopScan or StopServices also fails
     * them.
     */
    private final List<String> local = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The AppPrefs constructor is called only for its side effect, because later code reads
        // the static getters such as AppPrefs.getBoolean.
        new AppPrefs(app);
        IntentFilter filter = new IntentFilter("StopScan");
        filter.addAction("StopServices");
        // Only the StopScan and StopServices actions are recorded. These are the local signals the
        // gateway service is expected to get.
        LocalBroadcast.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery. Idling the main looper runs the receiver and
        // anything it posts without delay, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent answer(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The loop does not stop at the first match, so the latest broadcast with this action
            // wins. Tests that send the same command twice, as in
            // checkServiceAnswersWhetherGatewayServiceRuns, depend on this. Null means no such
            // answer was sent.
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    private Intent startedService(Class<?> cls) {
        // Takes the next started service off the shadow's queue and checks its class. Calling this
        // twice therefore expects two separate start calls.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Runs the IntentService that the receiver started, on the intent it was started with. */
    private <T extends IntentService> void runStarted(Class<T> cls) {
        Robolectric.buildIntentService(cls, startedService(cls)).create().handleIntent();
    }

    private void gatewayRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GatewayService.class);
        // The ActivityManager shadow then lists GatewayService among the running services. The
        // receiver's running checks see it as up.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void bootCompletedOpensTheApp() {
        // After boot the receiver is expected to start MainActivity.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restartServicesStopsTheScanThenRestartsGatewayService() {
        gatewayRunning();
        send(new Intent(A + "restart_services"));
        // StopScan goes out at once, but no service has started yet. The restart itself waits on a
        // delayed post.
        assertEquals(Collections.singletonList("StopScan"), local);
        assertNull(shadowOf(app).getNextStartedService());

        // Advancing the main looper 20 seconds fires the delayed restart, which starts
        // IntentServiceRestartServices. That service then stops GatewayService and starts it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        runStarted(IntentServiceRestartServices.class);
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        startedService(GatewayService.class);
    }

    @Test
    public void stopScanReachesGatewayServiceThroughItsIntentService() {
        send(new Intent(A + "stop_scan"));
        runStarted(IntentServiceStopScan.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The local broadcast is delivered on the main looper, so the extra idle after
        // handleIntent is needed before the list holds StopScan.
        assertEquals(Collections.singletonList("StopScan"), local);
    }

    @Test
    public void stopServicesReachesGatewayServiceThroughItsIntentService() {
        send(new Intent(A + "stop_services"));
        runStarted(IntentServiceStopServices.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("StopServices"), local);
    }

    @Test
    public void startGatewayAppAndStartScannerRestartTheService() {
        send(new Intent(A + "start_gateway_app"));
        // start_gateway_app only forwards: it starts IntentServiceRestartServices with the
        // restart_services action.
        assertEquals(A + "restart_services", startedService(IntentServiceRestartServices.class).getAction());

        send(new Intent(A + "start_scanner"));
        // start_scanner also confirms receipt with a received_ss broadcast before the restart
        // service runs.
        assertNotNull(answer(A + "received_ss"));
        runStarted(IntentServiceRestartServices.class);
        startedService(GatewayService.class);
    }

    @Test
    public void checkServiceAnswersWhetherGatewayServiceRuns() {
        send(new Intent(A + "check.tagsync.service"));
        // Each check sends one tagsync.running answer. The default of the opposite value makes a
        // missing status extra fail the test.
        assertEquals(false, answer(A + "tagsync.running").getBooleanExtra("status", true));
        gatewayRunning();
        send(new Intent(A + "check.tagsync.service"));
        assertEquals(true, answer(A + "tagsync.running").getBooleanExtra("status", false));
    }

    /**
     * Maps the MAC to client id S-1 through the saved tag list, then stores one scan for that MAC.
     * A fetch by sensor_id S-1 thus resolves to the MAC. Longitude is 77.5 only when a latitude is
     * given, so a null latitude stores a reading without a location.
     */
    private void storeScan(String mac, String temp, Double lat, String ts) {
        new AppPrefs(app).saveTagList(app, "[{\"deviceId\":\"" + mac + "\",\"clientId\":\"S-1\"}]");
        MTagScanData scan = new MTagScanData();
        scan.setNodeId(mac);
        scan.setTemp(temp);
        scan.setLatitude(lat);
        scan.setLongitude(lat == null ? null : 77.5);
        scan.setTimestamp(ts);
        new SensorStore(app).insertMTagScan(scan, app);
    }

    @Test
    public void fetchSensorDataAnswersTheLatestReadingOfTheMappedTag() throws Exception {
        // Two readings for the same tag. The answer must carry the later timestamp (11:00) and its
        // temperature 6.25, not the first one stored.
        storeScan("AA:BB:CC:DD:EE:01", "4.5", null, "2024-05-01 10:00:00");
        storeScan("AA:BB:CC:DD:EE:01", "6.25", null, "2024-05-01 11:00:00");
        send(new Intent(A + "fetch_sensor_data").putExtra("sensor_id", "S-1"));
        JSONObject data = new JSONObject(answer(A + "sensor_data").getStringExtra("sensor_data"));
        assertEquals("S-1", data.getString("sensorId"));
        assertEquals("6.25", data.getString("temperature"));
        assertEquals("2024-05-01 11:00:00", data.getString("utcTimestamp"));

        send(new Intent(A + "fetch_sensor_data").putExtra("sensor_id", "unknown"));
        // An unknown sensor id gives a tagsync_error answer whose error_data JSON has code 306.
        assertEquals(306, new JSONObject(answer(A + "tagsync_error").getStringExtra("error_data")).getInt("errorCode"));
    }

    @Test
    public void fetchLocationDataAnswersTheLocationOrNotFound() throws Exception {
        storeScan("AA:BB:CC:DD:EE:02", "5", null, "2024-05-01 10:00:00");
        send(new Intent(A + "fetch_location_data").putExtra("sensor_id", "S-1"));
        // The only stored reading has no latitude, so the fetch answers with error 307 instead of
        // location data.
        assertEquals(307, new JSONObject(answer(A + "tagsync_error").getStringExtra("error_data")).getInt("errorCode"));

        // A later reading with a location makes the next fetch answer with its lat 12.25 and long
        // 77.5.
        storeScan("AA:BB:CC:DD:EE:02", "5", 12.25, "2024-05-01 12:00:00");
        send(new Intent(A + "fetch_location_data").putExtra("sensor_id", "S-1"));
        JSONObject data = new JSONObject(answer(A + "location_data").getStringExtra("location_data"));
        assertEquals(12.25, data.getDouble("lat"), 0);
        assertEquals(77.5, data.getDouble("long"), 0);
    }

    @Test
    public void locationDataSkipsAnAppWithoutTheLocationPermission() throws Exception {
        storeScan("AA:BB:CC:DD:EE:04", "5", 12.25, "2024-05-01 12:00:00");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // A second installed package that is never granted the location permission.
        shadowOf(app.getPackageManager()).installPackage(other);
        List<Intent> got = new ArrayList<>();
        app.createPackageContext(other.packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(A + "location_data"), Context.RECEIVER_EXPORTED);

        send(new Intent(A + "fetch_location_data").putExtra("sensor_id", "S-1"));
        // The location answer is still broadcast, but the package without the permission must not
        // receive it. got stays empty.
        assertNotNull(answer(A + "location_data"));
        assertEquals(0, got.size());
    }

    @Test
    public void enableAndDisableDfuSwitchScreens() {
        send(new Intent(A + "enable_dfu"));
        // enable_dfu stores the flag, stops GatewayService and opens DfuActivity. disable_dfu
        // clears the flag and returns to MainActivity.
        assertTrue(AppPrefs.getBoolean(AppPrefs.DFU_ENABLED_KEY));
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        send(new Intent(A + "disable_dfu"));
        assertEquals(false, AppPrefs.getBoolean(AppPrefs.DFU_ENABLED_KEY));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearAlarmSchedulesTheAlarmsFromTheAlarmSettings() {
        AppPrefs prefs = new AppPrefs(app);
        // Alarm count 4 and start 90 minutes give a 24 h / 4 = 6 h spacing starting at 01:30. The
        // assertions check that the first alarm's hour is 1 modulo 6 at minute 30, and that the
        // next alarm comes 6 hours later.
        prefs.putInt(AppPrefs.KEY_ALARM_COUNT, 4);
        prefs.putInt(AppPrefs.KEY_ALARM_START, 90);
        send(new Intent(A + "clear_alarm"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // clear_alarm is expected to leave 24 scheduled alarms for these settings.
        assertEquals(24, alarms.size());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(1, first.get(Calendar.HOUR_OF_DAY) % 6);
        assertEquals(30, first.get(Calendar.MINUTE));
        assertEquals(6 * 3600 * 1000L, alarms.get(1).getTriggerAtMs() - alarms.get(0).getTriggerAtMs());
        // Each alarm's PendingIntent targets CommandReceiver, so a firing alarm comes back through
        // this receiver.
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(CommandReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void gatewayServiceSchedulesTheDaysAlarmsOnStart() {
        AppPrefs prefs = new AppPrefs(app);
        for (String host : new String[] {AppPrefs.KEY_GATEWAY_API_HOST, AppPrefs.KEY_SAS_API_HOST,
                AppPrefs.KEY_CUSTOMER_REGISTRY_HOST, AppPrefs.KEY_PING_HOST}) {
            prefs.putString(host, "127.0.0.1");
        }
        prefs.putInt(AppPrefs.KEY_ALARM_COUNT, 3);
        prefs.putInt(AppPrefs.KEY_ALARM_START, 90);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        // Binding to NrfUartService hands back the binder of a real service instance built here,
        // so GatewayService gets a working connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NrfUartService.class),
                Robolectric.buildService(NrfUartService.class).create().get().onBind(null));
        ServiceController<GatewayService> gateway = Robolectric.buildService(GatewayService.class).create();
        // Four rounds of 2 seconds on the main looper, each followed by idling every live
        // background looper. This lets work posted back and forth between threads settle. Loopers
        // whose threads have ended are skipped.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
        // Destroying the service before reading the alarms shows that the scheduled alarms stay in
        // place after it stops.
        gateway.destroy();

        List<Integer> at = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            // Each alarm becomes minutes since midnight, then the list is sorted, so scheduling
            // order does not matter.
            at.add(time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
        }
        Collections.sort(at);
        // Count 3 and start 90 give 1440 / 3 = 480-minute spacing: 90 (01:30), 570 (09:30) and
        // 1050 (17:30).
        assertEquals(Arrays.asList(90, 570, 1050), at);
        assertTrue(AppPrefs.readBoolean(app, "boolean_alarm"));
    }

    /**
     * Stores one temperature record for a fixed MAC. The humidity value goes in through
     * setChecksum, which is where the breach count looks for it.
     */
    private void storeTemp(String ts, String temp, String hum) {
        TempRecord r = new TempRecord();
        r.setDeviceId("AA:BB:CC:DD:EE:03");
        r.setTimestamp(ts);
        r.setTemperature(temp);
        r.setChecksum(hum);
        new SensorStore(app).insertTemp(r, app);
    }

    private void storeShock(String ts, String stdDev) {
        ShTagRecord r = new ShTagRecord();
        r.setNodeId("AA:BB:CC:DD:EE:03");
        r.setTimestamp(ts);
        r.setStdDev(stdDev);
        new IotDatabase(app).saveShockRecord(r, app);
    }

    /**
     * Fetches breaches over one whole day, from 00:00:00 to 23:59:59, with the given JSON limits.
     * The receiver starts IntentServiceFetchBreachData, runStarted runs it, and the method returns
     * the latest breach answer.
     */
    private Intent fetchBreaches(String day, String params) {
        send(new Intent(A + "fetch_breach_data").putExtra("start_time", day + " 00:00:00")
                .putExtra("end_time", day + " 23:59:59").putExtra("breach_params", params));
        runStarted(IntentServiceFetchBreachData.class);
        return answer(A + "breach");
    }

    @Test
    public void fetchBreachDataCountsReadingsInTheSpanOutsideTheLimits() {
        storeTemp("2024-05-01 01:00:00", "9.5", "85");   // temp and humidity high
        storeTemp("2024-05-01 02:00:00", "1.0", "50");   // temp low
        storeTemp("2024-05-01 03:00:00", "8.0", "10");   // temp at the limit; humidity low
        storeTemp("2024-04-30 23:59:59", "30", "99");    // before the span
        storeShock("2024-05-01 04:00:00", "3.1");
        storeShock("2024-05-01 05:00:00", "0.4");
        storeShock("2024-05-02 00:00:00", "9.9");        // after the span

        Intent breach = fetchBreaches("2024-05-01", "{\"temp_min\":2,\"temp_max\":8,\"humidity_min\":20,"
                + "\"humidity_max\":80,\"shock_max\":2.5}");
        // Limits are exclusive: 8.0 equals temp_max and is not counted. So only 9.5 and 1.0 count
        // as temperature breaches (2), and 85 and 10 as humidity breaches (2).
        assertEquals(2, breach.getIntExtra("temp_breach", -1));
        assertEquals(2, breach.getIntExtra("humidity_breach", -1));
        // Only 3.1 exceeds shock_max 2.5 within the span. 0.4 is below the limit, and 9.9 lies
        // after the end time.
        assertEquals(1, breach.getIntExtra("shock_breach", -1));
    }
}
