// Stand-in for Nordic Semiconductor's Android DFU library (no.nordicsemi.android.dfu, an AAR):
// the firmware update service. The device is not here, so it sends the firmware file the
// initiator names in 20-byte packets to nowhere and reports, by device address, connecting,
// starting, the percent sent and completed to the registered listeners, or an error when the
// file is missing or unreadable.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import broadcast.LocalBroadcast;

/**
 * Reads the firmware file named by the intent and only counts it off in 20-byte packets. Nordic's
 * DfuBaseService is an IntentService that connects over Bluetooth LE and transfers the image on a
 * worker thread. The keep-bond, force, packet-receipt, buttonless, scope, file-type and init-file
 * extras are ignored here.
 */
public abstract class DfuBaseService extends Service {
    public static final int NOTIFICATION_ID = 283;

    static final String NOTIFICATION_CHANNEL_DFU = "dfu";
    static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
    static final String EXTRA_KEEP_BOND = "no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND";
    static final String EXTRA_FORCE_DFU = "no.nordicsemi.android.dfu.extra.EXTRA_FORCE_DFU";
    static final String EXTRA_PRN_ENABLED = "no.nordicsemi.android.dfu.extra.EXTRA_PRN_ENABLED";
    static final String EXTRA_PRN_VALUE = "no.nordicsemi.android.dfu.extra.EXTRA_PRN_VALUE";
    static final String EXTRA_BUTTONLESS = "no.nordicsemi.android.dfu.extra.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU";
    static final String EXTRA_SCOPE = "no.nordicsemi.android.dfu.extra.EXTRA_SCOPE";
    static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
    static final String EXTRA_FILE_URI = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI";
    static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    static final String EXTRA_INIT_FILE_URI = "no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_URI";
    static final String EXTRA_INIT_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH";
    static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    static final String EXTRA_ERROR_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE";
    static final String EXTRA_MESSAGE = "no.nordicsemi.android.dfu.extra.EXTRA_MESSAGE";
    static final String EXTRA_SPEED_B_PER_MS = "no.nordicsemi.android.dfu.extra.EXTRA_SPEED_B_PER_MS";
    static final String EXTRA_AVG_SPEED_B_PER_MS = "no.nordicsemi.android.dfu.extra.EXTRA_AVG_SPEED_B_PER_MS";
    static final String EXTRA_PART_CURRENT = "no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT";
    static final String EXTRA_PARTS_TOTAL = "no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL";
    public static final int TYPE_AUTO = 0x00;
    static final int PROGRESS_CONNECTING = -1;
    static final int PROGRESS_STARTING = -2;
    static final int PROGRESS_COMPLETED = -6;
    static final int ERROR_FILE_NOT_FOUND = 0x1001;
    static final int ERROR_FILE_IO_EXCEPTION = 0x1003;
    static final int ERROR_TYPE_OTHER = 0;
    private static final int PACKET_SIZE = 20;

    protected abstract Class<? extends Activity> getNotificationTarget();

    protected boolean isDebug() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The whole update runs here on the main thread before onStartCommand returns, unlike the
        // library, which handles each start intent on a worker thread.
        update(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void update(Intent intent) {
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        Uri uri = intent.getParcelableExtra(EXTRA_FILE_URI);

        sendProgress(address, PROGRESS_CONNECTING, 0f, 0f);
        byte[] firmware;
        try (InputStream in = uri != null ? getContentResolver().openInputStream(uri) : new FileInputStream(path)) {
            firmware = in.readAllBytes();
        } catch (FileNotFoundException e) {
            sendError(address, ERROR_FILE_NOT_FOUND, "DFU FILE NOT FOUND");
            return;
        } catch (IOException e) {
            sendError(address, ERROR_FILE_IO_EXCEPTION, "DFU FILE IO EXCEPTION");
            return;
        }

        sendProgress(address, PROGRESS_STARTING, 0f, 0f);
        long start = SystemClock.elapsedRealtime();
        long last = start;
        int percent = 0;
        for (int sent = 0; sent < firmware.length; ) {
            int packet = Math.min(PACKET_SIZE, firmware.length - sent);
            sent += packet;
            int now = (int) (sent * 100L / firmware.length);
            if (now != percent) {
                long time = SystemClock.elapsedRealtime();
                sendProgress(address, now, (float) packet / Math.max(1, time - last),
                        (float) sent / Math.max(1, time - start));
                last = time;
                percent = now;
            }
        }
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        sendProgress(address, PROGRESS_COMPLETED, 0f, 0f);
    }

    private void sendProgress(String address, int progress, float speed, float avgSpeed) {
        if (progress >= 0) {
            notify(address, "Uploading firmware: " + progress + "%");
        }
        // Parts are always 1 of 1. Apart from percentages, only connecting, starting and completed
        // are ever broadcast, whereas the library also reports enabling DFU mode, validating,
        // disconnecting and multi-part progress.
        Intent intent = new Intent(BROADCAST_PROGRESS)
                .putExtra(EXTRA_DEVICE_ADDRESS, address)
                .putExtra(EXTRA_DATA, progress)
                .putExtra(EXTRA_SPEED_B_PER_MS, speed)
                .putExtra(EXTRA_AVG_SPEED_B_PER_MS, avgSpeed)
                .putExtra(EXTRA_PART_CURRENT, 1)
                .putExtra(EXTRA_PARTS_TOTAL, 1);
        broadcast(intent);
    }

    private void sendError(String address, int error, String message) {
        notify(address, "Firmware update failed: " + message);
        Intent intent = new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_DEVICE_ADDRESS, address)
                .putExtra(EXTRA_DATA, error)
                .putExtra(EXTRA_ERROR_TYPE, ERROR_TYPE_OTHER)
                .putExtra(EXTRA_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        if (isDebug()) {
            Log.d("DfuBaseService", intent.getAction() + " " + intent.getExtras());
        }
        LocalBroadcast.getInstance(this).sendBroadcast(intent);
    }

    /** The update's notification opens getNotificationTarget(); the caller cancels it by NOTIFICATION_ID. */
    private void notify(String address, String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_DFU) : new Notification.Builder(this);
        Intent target = new Intent(this, getNotificationTarget()).putExtra(EXTRA_DEVICE_ADDRESS, address);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("DFU " + address)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, target,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, builder.build());
    }
}
