/*
 * Static helpers for hex and byte conversion, delayed callbacks, UTC timestamps, a client-ID to
 * Bluetooth-address lookup, running-service checks, broadcasts and schedule computation. They hold
 * no state of their own: the lookup reads the tag list stored in AppPrefs, and the message helpers
 * go through LocalBroadcast.
 */
package app.tagbox;

import android.app.ActivityManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import broadcast.LocalBroadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import prefs.AppPrefs;

public class AppUtils {

    private static final Logger log = LoggerFactory.getLogger(AppUtils.class);

    /**
     * Each pair of hex characters becomes one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; an odd
     * trailing character is ignored and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            bytes[i] = (byte) (Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16) & 0xFF);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] array) {
        StringBuilder hex = new StringBuilder();
        for (byte b : array) {
            // %02x prints negative bytes as unsigned, e.g. (byte) 0xff gives "ff", so the output
            // is always twice the array length.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public interface Callback {
        void call();
    }

    public static void runDelayedSeconds(int delay, Callback callback) {
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread;
        // the delay is in seconds, e.g. 5 posts after 5000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.call();
            }
        }, delay * 1000);
    }

    public static void runDelayedMillis(int delay, Callback callback) {
        // Same as runDelayedSeconds, but the delay is taken directly as milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.call();
            }
        }, delay);
    }

    public static String formatIsoUtc(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    // Maps a client ID to its Bluetooth device address using the stored whitelist
    public static String lookupDeviceAddress(Context context, String clientId) {
        new AppPrefs(context);
        Map<String, String> map = new HashMap<>();
        String list = AppPrefs.readString(context, AppPrefs.TAGS_KEY);
        String deviceAddress = null;

        // An absent or empty stored list skips parsing, leaving only the two fixed entries added
        // below.
        if (list != null && !list.equals("")) {
            try {
                JSONArray tags = new JSONArray(list);
                Log.d("size", tags.length() + "");
                List<ScanFilter> btScanFilter = new ArrayList<>();
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    String deviceId = tag.getString("deviceId");
                    // A later tag with the same clientId overwrites an earlier one; a tag missing
                    // either key throws and ends parsing, keeping the entries already added.
                    map.put(tag.getString("clientId"), deviceId);
                    ScanFilter newFilter = new ScanFilter.Builder()
                            .setDeviceAddress(deviceId)
                            .build();
                }
            } catch (Exception e) {
                Log.d("btError", e.toString());
            }
        }
        // These entries are added after parsing, so they override stored tags with the same client
        // IDs.
        map.put("1800010003377", "D5:6C:DE:E7:B0:A8");
        map.put("1900020003377", "D7:75:1C:AA:2E:45");

        // An unknown client ID returns null.
        if (map.containsKey(clientId)) {
            deviceAddress = map.get(clientId);
        }

        return deviceAddress;
    }

    // Returns an empty string while the device clock is obviously not set
    public static String timestampOrEmpty() {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();

        // Whole epoch seconds are compared against a fixed threshold; any earlier clock reading
        // yields "".
        long nowEpoch = now.getTime() / 1000;
        long originalEpoch = 1506322751;

        if (nowEpoch < originalEpoch) {
            return "";
        } else {
            return df.format(now);
        }
    }

    public static String formatEpochSeconds(long epochSeconds) {
        // Converts to milliseconds in long arithmetic, e.g. 60 becomes 60000 ms, one minute after
        // the epoch.
        long timeInMillis = (epochSeconds) * 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timeInMillis);
        return sdf.format(date);
    }

    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexStr.length(); i += 2) {
            // Two hex digits per character, e.g. "4869" gives "Hi"; an odd-length input throws on
            // the last substring.
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    // Little-endian: low byte first
    public static byte[] shortToBytes(int value) {
        byte[] bytes = new byte[2];
        // E.g. 0x1234 gives {0x34, 0x12}; bits above the low 16 are dropped.
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[0] = (byte) (value & 0xFF);
        return bytes;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone and a 12-hour clock with an AM/PM marker, unlike the UTC
        // formats above.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS a");
        return sdf.format(cal.getTime());
    }

    public static void sendBroadcastMessage(Context context, String action, String message) {
        Intent localIntent = new Intent(action);
        localIntent.putExtra("message", message);
        LocalBroadcast.getInstance(context).sendBroadcast(localIntent);
    }

    public static void sendBroadcastExtra(Context context, String action, String key, String value) {
        Intent localIntent = new Intent(action);
        localIntent.putExtra(key, value);
        LocalBroadcast.getInstance(context).sendBroadcast(localIntent);
    }

    public static void sendTrepnAppState(Context context, int appState, String appStateDesc) {
        // A system-wide broadcast rather than LocalBroadcast, received by anything registered for
        // this action.
        final Intent intent = new Intent("com.quicinc.Trepn.UpdateAppState");
        intent.putExtra("com.quicinc.Trepn.UpdateAppState.Value", appState);
        intent.putExtra("com.quicinc.Trepn.UpdateAppState.Value.Desc", appStateDesc);
        context.sendBroadcast(intent);
    }

    // scheduleTime is minutes after midnight; steps forward by the interval until the time is not in the past.
    // A count of zero steps by a whole day.
    public static Calendar nextScheduledTime(int scheduleCount, int scheduleTime) {
        int hour = scheduleTime / 60;
        int minute = scheduleTime % 60;
        // A count of n splits the day into whole-minute steps, e.g. 3 gives 480 and 7 gives 205
        // (1440 / 7 rounded down).
        int intervalInMinutes = scheduleCount == 0 ? 24 * 60 : (24 * 60) / scheduleCount;
        Calendar calendar = Calendar.getInstance();
        int schedDay = calendar.get(Calendar.DAY_OF_MONTH);
        int schedHour = calendar.get(Calendar.HOUR_OF_DAY);
        int schedYear = calendar.get(Calendar.YEAR);
        int schedMonth = calendar.get(Calendar.MONTH);
        int schedMinute = calendar.get(Calendar.MINUTE);
        int schedSecond = calendar.get(Calendar.SECOND);
        Calendar nextScheduledTime = Calendar.getInstance();
        nextScheduledTime.set(Calendar.YEAR, schedYear);
        nextScheduledTime.set(Calendar.MONTH, schedMonth);
        nextScheduledTime.set(Calendar.DAY_OF_MONTH, schedDay);
        nextScheduledTime.set(Calendar.HOUR_OF_DAY, hour);
        nextScheduledTime.set(Calendar.MINUTE, minute);
        nextScheduledTime.set(Calendar.SECOND, 0);
        // Starts today at scheduleTime and adds steps until it is not before now, e.g.
        // scheduleTime 480 (08:00) with count 3 at 10:30 gives 16:00.
        while (nextScheduledTime.compareTo(calendar) < 0) {
            nextScheduledTime.add(Calendar.MINUTE, intervalInMinutes);
        }
        return nextScheduledTime;
    }

}
