/*
 * Acts on boot completion and on app-defined command broadcasts, with each action string choosing
 * one branch. A branch either forwards the received intent to a background service by setting its
 * component, launches an activity, toggles the DFU preference, or replies with a broadcast
 * carrying JSON built from the latest stored scan for a sensor. scheduleNextAlarm reads the alarm
 * count and start from AppPrefs and sets 24 exact alarms. Each alarm comes back here as
 * restart_services, which stops scanning locally and restarts services 20 seconds later.
 */
package app.receiver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.database.SensorStore;
import app.metrics.MTagScanData;
import prefs.AppPrefs;
import app.tagbox.AppUtils;

import com.cyvitix.tag_sync.dfu.DfuActivity;
import com.cyvitix.tag_sync.services.GatewayService;
import com.cyvitix.tag_sync.services.IntentServiceFetchBreachData;
import com.cyvitix.tag_sync.services.IntentServiceRestartServices;
import com.cyvitix.tag_sync.services.IntentServiceStopScan;
import com.cyvitix.tag_sync.services.IntentServiceStopServices;
import com.cyvitix.tag_sync.ui.activities.MainActivity;

import broadcast.LocalBroadcast;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandReceiver extends BroadcastReceiver {

    /**
     * Sets a fixed batch of 24 exact alarms, spaced so that about KEY_ALARM_COUNT of them fall in
     * each day. The first alarm fires at the time AppUtils.nextScheduledTime derives from that
     * count and KEY_ALARM_START, and only that first time is saved under NEXT_ALARM_KEY.
     */
    public void scheduleNextAlarm(final Context context) {
        Log.d("bootUp", "setting next alarm");

        AppPrefs prefs = new AppPrefs(context);
        int interval = prefs.getInt(AppPrefs.KEY_ALARM_COUNT);

        final Calendar nextScheduledTime = AppUtils.nextScheduledTime(interval, prefs.getInt(AppPrefs.KEY_ALARM_START));
        // Saves the Date's text form, not epoch milliseconds.
        prefs.putString(AppPrefs.NEXT_ALARM_KEY, nextScheduledTime.getTime() + "");

        int noRepeats = 24;
        // Integer division: a count of 4 gives 1440 / 4 = 360 minutes, so the 24 alarms span six
        // days, while 24 gives 60 minutes and one day. The count must be non-zero, and a remainder
        // is dropped, so 7 gives 205 minutes.
        int intervalMins = 24 * 60 / interval;
        for (int i = 0; i < noRepeats; i++) {
            // Request code i keeps the 24 pending intents apart. Setting an alarm with the same
            // request code again replaces the earlier alarm in that slot rather than adding a
            // second one.
            PendingIntent pi = PendingIntent.getBroadcast(
                                    context,
                                    i,                                            //request_id
                                    new Intent(context, CommandReceiver.class).setAction("com.cyvitix.intent.restart_services"), //intent to launch
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); //mode flag

            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            try {
                // RTC_POWEROFF_WAKEUP is not public, so it is read by reflection.
                final Field powerOffWakeupField = AlarmManager.class.getDeclaredField("RTC_POWEROFF_WAKEUP");
                int powerOffWakeup = powerOffWakeupField.getInt(powerOffWakeupField.getName());

                if (am != null) {
                    am.setExact(powerOffWakeup, nextScheduledTime.getTimeInMillis(), pi);
                }

            } catch (IllegalAccessException e) {
                // If the field exists but cannot be read, only the stack trace is printed and this
                // slot gets no alarm, but the time below still advances.
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                // Without the vendor power-off alarm type, a plain wake-up alarm is set.
                am.setExact(AlarmManager.RTC_WAKEUP, nextScheduledTime.getTimeInMillis(), pi);
            }

            // The shared Calendar moves on after every attempt, so slot i is always the first time
            // plus i intervals.
            nextScheduledTime.add(Calendar.MINUTE, intervalMins);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intent launchApp = null;

        // Blocks the receiving thread for 3 seconds, then opens MainActivity. An interrupted sleep
        // is swallowed and the launch still happens.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // wait 3 seconds before launching the app
            try
            {
                Thread.sleep(3000);
            }
            catch (Exception e)
            {
            }
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            launchApp = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchApp);
        } else if (intent.getAction().equals("com.cyvitix.intent.restart_services")) {
            final  ComponentName restartComponent = new ComponentName(context.getPackageName(), IntentServiceRestartServices.class.getName());
            Log.d("Broadcast", "RestartingService"+restartComponent.getClassName());
            // Local StopScan listeners are told first. The same intent, action and extras intact,
            // reaches IntentServiceRestartServices only 20 seconds later, from the delayed
            // callback, while onReceive returns at once.
            Intent i = new Intent("StopScan");
            LocalBroadcast.getInstance(context).sendBroadcast(i);
            AppUtils.runDelayedSeconds(20, new AppUtils.Callback() {
                @Override
                public void call() {
                    Log.d("restartDelay", "20");
                    Log.d("restartingService", "true");
                    // setComponent turns the received intent into an explicit service intent that
                    // keeps its action and extras.
                    context.startService(intent.setComponent(restartComponent));
                }
            });
            return;
        } else if (intent.getAction().equals("com.cyvitix.intent.stop_scan")) {
            // Forwards to IntentServiceStopScan with no StopScan local broadcast, unlike the
            // restart branch.
            ComponentName component = new ComponentName(context.getPackageName(), IntentServiceStopScan.class.getName());
            context.startService(intent.setComponent(component));
            Log.d("stopScan", "received");

            return;
        } else if(intent.getAction().equals("com.cyvitix.intent.stop_services")){
            ComponentName component = new ComponentName(context.getPackageName(), IntentServiceStopServices.class.getName());
            context.startService(intent.setComponent(component));
            return;
        } else if (intent.getAction().equals("com.cyvitix.intent.clear_alarm")) {
            Log.d("alarm", "resetting");
            AppPrefs prefs = new AppPrefs(context);

            // Only a stored value of exactly 1 reschedules the alarms; any other value leaves them
            // as they are.
            int alarmReset = prefs.getInt(AppPrefs.ALARM_RESET_KEY);
            if (alarmReset == 1) {
                scheduleNextAlarm(context);
            }
            return;
        } else if (intent.getAction().equals("com.cyvitix.intent.enable_dfu")) {
            Log.d("enabling dfu", "true");
            // The flag is already true when GatewayService is stopped and DfuActivity starts.
            AppPrefs prefs = new AppPrefs(context);
            prefs.putBoolean(AppPrefs.DFU_ENABLED_KEY, true);
            context.stopService(new Intent(context, GatewayService.class));
            Intent launchDfuActivity = new Intent(context, DfuActivity.class);
            launchDfuActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchDfuActivity);

            return;
        } else if (intent.getAction().equals("com.cyvitix.intent.disable_dfu")) {
            Log.d("disabling dfu", "true");
            // Clears the flag and reopens MainActivity; GatewayService is not started directly
            // here.
            AppPrefs prefs = new AppPrefs(context);
            prefs.putBoolean(AppPrefs.DFU_ENABLED_KEY, false);

            Intent startGateWayApp = new Intent(context, MainActivity.class);
            startGateWayApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startGateWayApp);

            return;
        } else if(intent.getAction().equals("com.cyvitix.intent.start_gateway_app")){
            Log.d("startingApp", "true");
            // Rewriting the action makes IntentServiceRestartServices see the same action as the
            // alarm path, but here there is no StopScan broadcast and no 20-second delay.
            intent.setAction("com.cyvitix.intent.restart_services");
            ComponentName component = new ComponentName(context.getPackageName(), IntentServiceRestartServices.class.getName());
            context.startService(intent.setComponent(component));
            return;
        } else if(intent.getAction().equals("com.cyvitix.intent.check.tagsync.service")){

            // Broadcasts com.cyvitix.intent.tagsync.running with a boolean status that is true if
            // any listed service has GatewayService's class name. The loop keeps going after a
            // match, which leaves the result unchanged.
            boolean isRunning = false;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (GatewayService.class.getName().equals(runningService.service.getClassName())) {
                    isRunning = true;
                }
            }
            Intent status = new Intent("com.cyvitix.intent.tagsync.running");
            status.putExtra("status", isRunning);
            context.sendBroadcast(status);
            return;
        } else if(intent.getAction().equals("com.cyvitix.intent.start_scanner")){
            // Acknowledges with received_ss, then forwards just as start_gateway_app does. There
            // is no return, but nothing follows the if chain, so onReceive ends here as well.
            context.sendBroadcast(new Intent("com.cyvitix.intent.received_ss"));
            intent.setAction("com.cyvitix.intent.restart_services");
            ComponentName component = new ComponentName(context.getPackageName(), IntentServiceRestartServices.class.getName());
            context.startService(intent.setComponent(component));
        } else if(intent.getAction().equals("com.cyvitix.intent.fetch_sensor_data")){
            MTagScanData latestMTagScan;
            // The acknowledgement goes out before any lookup, so the sender gets it even when the
            // reply is an error.
            context.sendBroadcast(new Intent("com.cyvitix.intent.received_fd"));

            String sensor_id = intent.getStringExtra("sensor_id");



            // A null address means no mapping exists for this sensor id, which the else branch
            // answers with error 306.
            String deviceAddress = AppUtils.lookupDeviceAddress(context, sensor_id);

            Log.d("sensor", deviceAddress + " ");
            latestMTagScan = new MTagScanData();
            if(deviceAddress != null) {
                // The temperature of the latest stored scan for this address decides between a
                // sensor_data reply and error 303.
                latestMTagScan = new SensorStore(context).getLatestMTagScan(deviceAddress);
                Log.d("fetch data", latestMTagScan.getTemperature() + " ");
                Intent i = new Intent("com.cyvitix.intent.sensor_data");
                if (latestMTagScan.getTemperature() != null) {
                    JSONObject sensorData = new JSONObject();
                    try {
                        // Appending an empty string keeps sensorId a string, turning a null
                        // sensor_id into "null".
                        sensorData.put("sensorId", sensor_id + "");
                        sensorData.put("temperature", latestMTagScan.getTemperature());
                        sensorData.put("utcTimestamp", latestMTagScan.getUtcTimestamp());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("fetch data", sensorData + " ");
                    // The JSON travels in its string form. A JSONException from put is only
                    // printed, so a partly filled object can still be sent.
                    i.putExtra("sensor_data", sensorData + "");
                    context.sendBroadcast(i);
                }
                else {
                    i = new Intent("com.cyvitix.intent.tagsync_error");
                    JSONObject eData = new JSONObject();
                    try {
                        eData.put("errorCode", 303);
                        eData.put("errorMessage", "Sensor data not found");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("error_data", eData+"");
                    context.sendBroadcast(i);

                }
            }
            else{
                Intent i = new Intent("com.cyvitix.intent.tagsync_error");
                JSONObject eData = new JSONObject();
                try {
                    eData.put("errorCode", 306);
                    eData.put("errorMessage", "Sensor mapping not found. Need network to fetch sensor mapping");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("error_data", eData+"");
                context.sendBroadcast(i);
            }
            return;
        } else if(intent.getAction().equals("com.cyvitix.intent.fetch_location_data")){
            MTagScanData latestMTagScan;
            context.sendBroadcast(new Intent("com.cyvitix.intent.received_fd"));

            String sensor_id = intent.getStringExtra("sensor_id");



            String deviceAddress = AppUtils.lookupDeviceAddress(context, sensor_id);


            latestMTagScan = new MTagScanData();
            if(deviceAddress != null) {
                latestMTagScan = new SensorStore(context).getLatestMTagScan(deviceAddress);
                Log.d("fetch data", latestMTagScan.getTemperature() + " ");
                Intent i = new Intent("com.cyvitix.intent.location_data");
                if (latestMTagScan.getLatitude() != null) {
                    JSONObject locationData = new JSONObject();
                    try {
                        locationData.put("sensorId", sensor_id + "");
                        locationData.put("lat", latestMTagScan.getLatitude());
                        locationData.put("long", latestMTagScan.getLongitude());
                        locationData.put("utcTimestamp", latestMTagScan.getUtcTimestamp());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("fetch data", locationData + " ");
                    i.putExtra("location_data", locationData + "");
                    // Only receivers holding ACCESS_FINE_LOCATION get the location reply, while
                    // the error broadcasts in this branch need no permission.
                    context.sendBroadcast(i, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                else {
                    i = new Intent("com.cyvitix.intent.tagsync_error");
                    JSONObject eData = new JSONObject();
                    try {
                        eData.put("errorCode", 307);
                        eData.put("errorMessage", "Location data not found for sensor. Check settings ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("error_data", eData+"");
                    context.sendBroadcast(i);

                }
            }
            else{
                Intent i = new Intent("com.cyvitix.intent.tagsync_error");
                JSONObject eData = new JSONObject();
                try {
                    eData.put("errorCode", 306);
                    eData.put("errorMessage", "Sensor mapping not found. Need network to fetch sensor mapping");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("error_data", eData+"");
                context.sendBroadcast(i);
            }
            return;
        }

        else if(intent.getAction().equals("com.cyvitix.intent.fetch_breach_data")){
            // The three extras are put back onto the same intent with the values they already had,
            // and an absent one becomes a key with a null value. The intent is then forwarded to
            // IntentServiceFetchBreachData.
            Log.d("startingFetch", "true");
            String start_time = intent.getStringExtra("start_time");
            String end_time = intent.getStringExtra("end_time");
            String breach_params = intent.getStringExtra("breach_params");

            intent.putExtra("start_time", start_time);
            intent.putExtra("end_time", end_time);
            intent.putExtra("breach_params", breach_params);
            ComponentName component = new ComponentName(context.getPackageName(), IntentServiceFetchBreachData.class.getName());

            context.startService(intent.setComponent(component));
            return;

        }

    }
}
