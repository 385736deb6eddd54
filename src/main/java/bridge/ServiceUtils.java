/*
 * Static helpers that look up, start and stop an Android service by its class, through
 * ActivityManager and Context.
 */
package bridge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import prefs.AppPrefs;

public class ServiceUtils {
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        boolean isRunning = false;
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service without stopping at the first match. The result is true if
        // any entry's class name equals the name of serviceClass.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    public static boolean startServiceIfNotRunning(Context context, String clientId, Class serviceClass) {
        if (!isServiceRunning(context, serviceClass)) {
            // clientId is stored only when the service is started here; a service that is already
            // running keeps the value stored earlier.
            new AppPrefs(context).put(AppPrefs.clientIdKey, clientId);
            Intent serviceIntent = new Intent(context, serviceClass);
            // From API 26 the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.d("Service", "StartedInitiated");
            // True means a start was requested, not that the service is confirmed running.
            return true;
        }
        return false;
    }


    public static void stopService(Context context, Class serviceClass) {
        Intent serviceIntent = new Intent(context, serviceClass);
        context.stopService(serviceIntent);
    }

}
