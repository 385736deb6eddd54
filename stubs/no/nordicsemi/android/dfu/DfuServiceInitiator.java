// Stand-in for Nordic Semiconductor's Android DFU library (no.nordicsemi.android.dfu, an AAR):
// collects the settings of a firmware update into an intent and starts the given DfuBaseService.
package no.nordicsemi.android.dfu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stores each update setting as an extra on one intent that start copies and sends to the given
 * service.
 */
public class DfuServiceInitiator {
    private final Intent settings = new Intent();

    public DfuServiceInitiator(String deviceAddress) {
        settings.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress);
    }

    public DfuServiceInitiator setDeviceName(String name) {
        settings.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, name);
        return this;
    }

    public DfuServiceInitiator setKeepBond(boolean keepBond) {
        settings.putExtra(DfuBaseService.EXTRA_KEEP_BOND, keepBond);
        return this;
    }

    public DfuServiceInitiator setForceDfu(boolean force) {
        settings.putExtra(DfuBaseService.EXTRA_FORCE_DFU, force);
        return this;
    }

    public DfuServiceInitiator setPacketsReceiptNotificationsEnabled(boolean enabled) {
        settings.putExtra(DfuBaseService.EXTRA_PRN_ENABLED, enabled);
        return this;
    }

    public DfuServiceInitiator setPacketsReceiptNotificationsValue(int number) {
        settings.putExtra(DfuBaseService.EXTRA_PRN_VALUE, number);
        return this;
    }

    public DfuServiceInitiator setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(boolean enable) {
        settings.putExtra(DfuBaseService.EXTRA_BUTTONLESS, enable);
        return this;
    }

    public DfuServiceInitiator setScope(int scope) {
        settings.putExtra(DfuBaseService.EXTRA_SCOPE, scope);
        return this;
    }

    public DfuServiceInitiator setZip(Uri uri, String path) {
        return setBinOrHex(DfuBaseService.TYPE_AUTO, uri, path);
    }

    /**
     * Accepts TYPE_AUTO in this stub, which is how setZip gets through; the Nordic library throws
     * UnsupportedOperationException for TYPE_AUTO here.
     */
    public DfuServiceInitiator setBinOrHex(int fileType, Uri uri, String path) {
        settings.putExtra(DfuBaseService.EXTRA_FILE_TYPE, fileType);
        settings.putExtra(DfuBaseService.EXTRA_FILE_URI, uri);
        settings.putExtra(DfuBaseService.EXTRA_FILE_PATH, path);
        return this;
    }

    public DfuServiceInitiator setInitFile(Uri uri, String path) {
        settings.putExtra(DfuBaseService.EXTRA_INIT_FILE_URI, uri);
        settings.putExtra(DfuBaseService.EXTRA_INIT_FILE_PATH, path);
        return this;
    }

    /**
     * Returns void here; the library returns a DfuServiceController.
     */
    public void start(Context context, Class<? extends DfuBaseService> service) {
        Intent intent = new Intent(settings).setClass(context, service);
        context.startService(intent);
    }

    public static void createDfuNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU,
                "DFU", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
