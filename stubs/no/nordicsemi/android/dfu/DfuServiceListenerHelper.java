// Stand-in for Nordic Semiconductor's Android DFU library (no.nordicsemi.android.dfu, an AAR):
// turns the DfuBaseService's local broadcasts into calls on the registered DfuProgressListeners.
package no.nordicsemi.android.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import broadcast.LocalBroadcast;

/**
 * Wraps each registered listener in its own receiver for progress and error broadcasts, kept in a
 * map so it can be unregistered.
 */
public class DfuServiceListenerHelper {
    private static final Map<DfuProgressListener, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void registerProgressListener(Context context, final DfuProgressListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
                if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction())) {
                    listener.onError(address, intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0),
                            intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0),
                            intent.getStringExtra(DfuBaseService.EXTRA_MESSAGE));
                    return;
                }
                int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                switch (progress) {
                    case DfuBaseService.PROGRESS_CONNECTING:
                        listener.onDeviceConnecting(address);
                        break;
                    case DfuBaseService.PROGRESS_STARTING:
                        listener.onDfuProcessStarting(address);
                        break;
                    case DfuBaseService.PROGRESS_COMPLETED:
                        listener.onDfuCompleted(address);
                        break;
                    // The library also calls onDeviceConnected, onDfuAborted and other state
                    // callbacks; this stub sends every other code here to onProgressChanged.
                    default:
                        listener.onProgressChanged(address, progress,
                                intent.getFloatExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 0f),
                                intent.getFloatExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0f),
                                intent.getIntExtra(DfuBaseService.EXTRA_PART_CURRENT, 1),
                                intent.getIntExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
                }
            }
        };
        IntentFilter filter = new IntentFilter(DfuBaseService.BROADCAST_PROGRESS);
        filter.addAction(DfuBaseService.BROADCAST_ERROR);
        receivers.put(listener, receiver);
        LocalBroadcast.getInstance(context).registerReceiver(receiver, filter);
    }

    public static synchronized void unregisterProgressListener(Context context, DfuProgressListener listener) {
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            LocalBroadcast.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
