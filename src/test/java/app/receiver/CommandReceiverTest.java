package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.database.SensorStore;
import app.metrics.FileRecord;
import app.metrics.MTagScanData;
import app.tagbox.AlarmScheduler;
import broadcast.LocalBroadcast;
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
import org.robolectric.shadows.ShadowAlarmManager;

/** Each command job, started by sending its broadcast to the app. */
@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    private static final String A = "com.cyvitix.intent.";
    private Application app;
    private final List<String> local = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new AppPrefs(app);
        IntentFilter filter = new IntentFilter("StopScan");
        filter.addAction("StopServices");
        LocalBroadcast.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent answer(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    private Intent startedService(Class<?> cls) {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private void gatewayRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GatewayService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void bootCompletedOpensTheApp() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restartServicesStopsTheScanThenRestartsGatewayService() {
        gatewayRunning();
        send(new Intent(A + "restart_services"));
        assertEquals(Collections.singletonList("StopScan"), local);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Intent restart = startedService(IntentServiceRestartServices.class);
        Robolectric.buildIntentService(IntentServiceRestartServices.class, restart).create().handleIntent();
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        startedService(GatewayService.class);
    }

    @Test
    public void stopScanReachesGatewayServiceThroughItsIntentService() {
        send(new Intent(A + "stop_scan"));
        Intent stop = startedService(IntentServiceStopScan.class);
        Robolectric.buildIntentService(IntentServiceStopScan.class, stop).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("StopScan"), local);
    }

    @Test
    public void stopServicesReachesGatewayServiceThroughItsIntentService() {
        send(new Intent(A + "stop_services"));
        Intent stop = startedService(IntentServiceStopServices.class);
        Robolectric.buildIntentService(IntentServiceStopServices.class, stop).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("StopServices"), local);
    }

    @Test
    public void startGatewayAppAndStartScannerRestartTheService() {
        send(new Intent(A + "start_gateway_app"));
        assertEquals(A + "restart_services", startedService(IntentServiceRestartServices.class).getAction());

        send(new Intent(A + "start_scanner"));
        assertNotNull(answer(A + "received_ss"));
        Intent restart = startedService(IntentServiceRestartServices.class);
        Robolectric.buildIntentService(IntentServiceRestartServices.class, restart).create().handleIntent();
        startedService(GatewayService.class);
    }

    @Test
    public void checkServiceAnswersWhetherGatewayServiceRuns() {
        send(new Intent(A + "check.tagsync.service"));
        assertEquals(false, answer(A + "tagsync.running").getBooleanExtra("status", true));
        gatewayRunning();
        send(new Intent(A + "check.tagsync.service"));
        assertEquals(true, answer(A + "tagsync.running").getBooleanExtra("status", false));
    }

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
        storeScan("AA:BB:CC:DD:EE:01", "4.5", null, "2024-05-01 10:00:00");
        storeScan("AA:BB:CC:DD:EE:01", "6.25", null, "2024-05-01 11:00:00");
        send(new Intent(A + "fetch_sensor_data").putExtra("sensor_id", "S-1"));
        JSONObject data = new JSONObject(answer(A + "sensor_data").getStringExtra("sensor_data"));
        assertEquals("S-1", data.getString("sensorId"));
        assertEquals("6.25", data.getString("temperature"));
        assertEquals("2024-05-01 11:00:00", data.getString("utcTimestamp"));

        send(new Intent(A + "fetch_sensor_data").putExtra("sensor_id", "unknown"));
        assertEquals(306, new JSONObject(answer(A + "tagsync_error").getStringExtra("error_data")).getInt("errorCode"));
    }

    @Test
    public void fetchLocationDataAnswersTheLocationOrNotFound() throws Exception {
        storeScan("AA:BB:CC:DD:EE:02", "5", null, "2024-05-01 10:00:00");
        send(new Intent(A + "fetch_location_data").putExtra("sensor_id", "S-1"));
        assertEquals(307, new JSONObject(answer(A + "tagsync_error").getStringExtra("error_data")).getInt("errorCode"));

        storeScan("AA:BB:CC:DD:EE:02", "5", 12.25, "2024-05-01 12:00:00");
        send(new Intent(A + "fetch_location_data").putExtra("sensor_id", "S-1"));
        JSONObject data = new JSONObject(answer(A + "location_data").getStringExtra("location_data"));
        assertEquals(12.25, data.getDouble("lat"), 0);
        assertEquals(77.5, data.getDouble("long"), 0);
    }

    @Test
    public void enableAndDisableDfuSwitchScreens() {
        send(new Intent(A + "enable_dfu"));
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
        prefs.putInt(AppPrefs.KEY_ALARM_COUNT, 4);
        prefs.putInt(AppPrefs.KEY_ALARM_START, 90);
        send(new Intent(A + "clear_alarm"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(24, alarms.size());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(1, first.get(Calendar.HOUR_OF_DAY) % 6);
        assertEquals(30, first.get(Calendar.MINUTE));
        assertEquals(6 * 3600 * 1000L, alarms.get(1).getTriggerAtMs() - alarms.get(0).getTriggerAtMs());
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(CommandReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void alarmSchedulerSetsEachSlotAtItsNextOccurrence() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        past.set(Calendar.SECOND, 0);
        past.set(Calendar.MILLISECOND, 0);
        Calendar ahead = (Calendar) past.clone();
        ahead.add(Calendar.HOUR_OF_DAY, 4);
        new AlarmScheduler(app).setAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        new AlarmScheduler(app).setAlarm(ahead.get(Calendar.HOUR_OF_DAY), ahead.get(Calendar.MINUTE));
        past.add(Calendar.DAY_OF_MONTH, 1);

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        List<Long> at = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            at.add(alarm.getTriggerAtMs());
            assertEquals(CommandReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(at.contains(ahead.getTimeInMillis()) && at.contains(past.getTimeInMillis()));
    }

    private void storeTemp(String ts, String temp, String hum) {
        FileRecord r = new FileRecord();
        r.setDeviceId("AA:BB:CC:DD:EE:03");
        r.setTimestamp(ts);
        r.setTemperature(temp);
        r.setChecksum(hum);
        new SensorStore(app).insertTemp(r, app);
    }

    private void storeShock(String ts, String stdDev) {
        ContentValues v = new ContentValues();
        v.put("nodeId", "AA:BB:CC:DD:EE:03");
        v.put("NdTs", ts);
        v.put("StdDev", stdDev);
        SensorStore.SensorDbHelper.getInstance(app).getWritableDatabase().insert("shockData", null, v);
    }

    private Intent fetchBreaches(String day, String params) {
        send(new Intent(A + "fetch_breach_data").putExtra("start_time", day + " 00:00:00")
                .putExtra("end_time", day + " 23:59:59").putExtra("breach_params", params));
        Intent fetch = startedService(IntentServiceFetchBreachData.class);
        Robolectric.buildIntentService(IntentServiceFetchBreachData.class, fetch).create().handleIntent();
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
        assertEquals(2, breach.getIntExtra("temp_breach", -1));
        assertEquals(2, breach.getIntExtra("humidity_breach", -1));
        assertEquals(1, breach.getIntExtra("shock_breach", -1));
    }

    @Test
    public void breachCountingIgnoresLimitsThatAreNotGiven() {
        storeTemp("2024-06-01 01:00:00", "40", "99");
        storeShock("2024-06-01 04:00:00", "3.1");
        Intent breach = fetchBreaches("2024-06-01", "{\"temp_max\":50}");
        assertEquals(0, breach.getIntExtra("temp_breach", -1));
        assertEquals(0, breach.getIntExtra("humidity_breach", -1));
        assertEquals(0, breach.getIntExtra("shock_breach", -1));
    }
}
