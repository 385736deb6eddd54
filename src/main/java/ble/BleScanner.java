/*
 * Runs Bluetooth LE scanning and keeps it going across Bluetooth switches. The constructor picks
 * scan settings, starts a HandlerThread shared by both handlers, and builds filters from the
 * stored whitelist. startScan registers stateReceiver, asks for the adapter to be enabled if
 * needed and, after one second, runs startScanTask. From O the scan's results go to a
 * PendingIntent broadcast to StartupBroadcastReceiver; below O they go to scanCallback, which
 * posts each to the handler thread for a ParseScanResultTask. stateReceiver stops scanning when
 * Bluetooth goes off and calls startScan when it comes on; stopScan also cancels pending delayed
 * starts.
 */
package ble;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import com.cyvitix.tag_sync.utility.StartupBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import prefs.AppPrefs;

import org.json.JSONArray;

public class BleScanner {

    /**
     * Added as a filter only when the whitelist has at least one entry.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000b80d-0000-1000-8000-00805f9b34fb");
    boolean scanning = false;
    private Handler callbackHandler;

    /**
     * Static, so shared by every instance; records the last adapter state seen by the delayed
     * start tasks or stateReceiver.
     */
    private static int bluetoothState = BluetoothAdapter.STATE_OFF;

    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    private boolean autoRestart = true;
    private boolean enablingBluetooth = false;
    private boolean receiverRegistered = false;
    private List<String> deviceIds = null;
    private List<String> serviceIds = null;
    private List<String> macAddresses = null;

    private Map<String, Integer> rssiByAddress = new HashMap<>();
    private BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;
    Context context;
    /**
     * callbackHandler and resultHandler share this thread's looper, so delayed starts and result
     * dispatch run one at a time on it.
     */
    HandlerThread callbackThread;


    private Handler resultHandler;

    public BleScanner(Context context) {
        this.context = context;

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = btManager.getAdapter();

        enablingBluetooth = false;
        deviceIds = new ArrayList<>();
        serviceIds = new ArrayList<>();
        macAddresses = new ArrayList<>();

        this.initState();

        callbackThread = new HandlerThread("BtCallbackThread");
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());

        resultHandler = new Handler(callbackThread.getLooper());

        // Either branch gives the same choice: low latency below M, balanced from M.
        if (!adapter.isOffloadedScanBatchingSupported()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            } else {
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            } else {
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            }

        }
        // Must exist before loadWhitelist, which appends to it.
        scanFilters = new ArrayList<>();

        this.loadWhitelist();
    }


    private void initState() {
    }

    /**
     * true runs startScanTask directly on the calling thread, which is the handler thread when
     * reached from the delayed tasks. false stops with the same mechanism the start used: the
     * PendingIntent from O, scanCallback below.
     */
    private void setScanning(boolean mode) {
        if (mode) {
            startScanTask.run();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                leScanner.stopScan(createStopScanIntent());
            } else

                leScanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * Request code 0 with the same intent yields a matching PendingIntent on every call, and
     * FLAG_UPDATE_CURRENT refreshes its extras instead of making a new one. From S a mutability
     * flag is required, and FLAG_MUTABLE lets the system add scan results to the broadcast.
     */
    PendingIntent createStartScanIntent() {
        Intent intent = new Intent(context, StartupBroadcastReceiver.class);
        intent.putExtra("o-scan", true);
        PendingIntent callbackIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callbackIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            callbackIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return callbackIntent;
    }

    /**
     * stopScan needs the PendingIntent that was given to startScan: the one createStartScanIntent
     * makes.
     */
    PendingIntent createStopScanIntent() {
        return createStartScanIntent();
    }

    /**
     * Stops first, which also unregisters stateReceiver and cancels pending starts. Nothing here
     * registers the receiver again, so later Bluetooth switches are ignored until startScan is
     * called. After 3000 ms it scans if the adapter is on by then, and otherwise does nothing.
     */
    public void restartScan() {
        stopScan();
        enablingBluetooth = false;
        if (!adapter.isEnabled()) {
            Log.d("startingScan", "disabled");
            adapter.enable();
        }
        Log.d("restartingScan", "enabling");
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.isEnabled()) {
                    bluetoothState = BluetoothAdapter.STATE_ON;
                    setScanning(true);
                }
            }
        }, 3000);
    }

    /**
     * Reads the "whitelist" pref as a JSON array of objects, each with a "deviceId". A non-empty
     * array adds the service UUID filter, then one address filter per entry. Filters are appended,
     * so a second call duplicates them. A scan delivers results matching any one filter, so the
     * UUID filter admits devices whatever their address.
     */
    public void loadWhitelist() {
        if (deviceIds == null) {
            deviceIds = new ArrayList<>();
        }
        String value = null;
        JSONArray filters = null;
        new AppPrefs(context);
        String whitelistJson = AppPrefs.getString(context, "whitelist");
        // A missing or empty pref leaves scanFilters empty, which scans without filtering.
        if (whitelistJson != "" && whitelistJson != null && whitelistJson != "") {
            try {
                filters = new JSONArray(whitelistJson);
                ScanFilter filter;
                ScanFilter.Builder builder;
                if (filters.length() > 0) {
                    builder = new ScanFilter.Builder();

                    builder.setServiceUuid(new ParcelUuid(SERVICE_UUID));
                    filter = builder.build();
                    this.scanFilters.add(filter);

                }

                Log.d("sizeWhitelist", "" + filters.length());
                for (int h = 0; h < filters.length(); h++) {
                    value = filters.getJSONObject(h).getString("deviceId");
                    builder = new ScanFilter.Builder();

                    builder.setDeviceAddress(value);
                    filter = builder.build();

                    this.scanFilters.add(filter);

                }
            } catch (Exception e) {
                // Malformed JSON, an entry without deviceId, or an address that setDeviceAddress
                // rejects lands here; filters added before the failure stay.
                Log.d("btError", e.toString());

            }
        }
        new ScanFilter.Builder();
    }

    /**
     * Fetches the adapter and scanner again on each run. With the adapter off it only asks to
     * enable it and returns without scanning. The later ON broadcast reaches stateReceiver, which
     * starts again if the receiver is still registered.
     */
    private Runnable startScanTask = new Runnable() {

        @Override
        public void run() {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && adapter.isEnabled()) {
                    // bluetooth is enabled
                    BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = btManager.getAdapter();
                    leScanner = adapter.getBluetoothLeScanner();
                    Log.d("bleCodeIntent", "01");
                    // From O, results go to StartupBroadcastReceiver, not to scanCallback.
                    leScanner.startScan(scanFilters, scanSettings, createStartScanIntent());
                    Log.d("bleCode", "0");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && adapter.isEnabled()) {
                    BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = btManager.getAdapter();
                    leScanner = adapter.getBluetoothLeScanner();
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                    Log.d("bleCode1", "0");

                } else {
                    if (!adapter.isEnabled()) {
                        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                        adapter = btManager.getAdapter();
                        adapter.enable();
                    }
                }


            } catch(Exception e){
            Log.e("bleStart", e.toString());

        }
    }
};

    /**
     * Each result, batched or single, becomes its own ParseScanResultTask, created on the handler
     * thread via resultHandler.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        new ParseScanResultTask(result, context).execute();
                    }

                }
            });

        }

        @Override
        public void onScanFailed(final int errorCode) {

            // Only logged: a failed scan is not retried here.
            Log.d("Scan Failed.", "Error code: " + errorCode);

        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            Log.i("ScanResult - Results", result.toString());

            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ParseScanResultTask(result, context).execute();
                }
            });
        }
    };





    /**
     * Registers stateReceiver so later Bluetooth switches stop or restart scanning.
     * enablingBluetooth records that this call itself turned the adapter on. Scanning starts after
     * 1000 ms if the adapter is on by then; otherwise stateReceiver starts it when the adapter is on.
     */
    public void startScan() {
        enablingBluetooth = false;
        if (!receiverRegistered) {
            // receiverRegistered stops repeated startScan calls from registering again;
            // stopScan(false) clears it.
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverRegistered = true;
        }

        if (!adapter.isEnabled()) {
            Log.d("startingScan", "disabled");
            adapter.enable();
            enablingBluetooth = true;
        }

        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared so that an adapter still turning on is started by stateReceiver.
                enablingBluetooth = false;
                if (adapter.isEnabled()) {
                    Log.d("startingScan", "ble");
                    bluetoothState = BluetoothAdapter.STATE_ON;

                    setScanning(true);
                }
            }
        }, 1000);

    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops on OFF but keeps this receiver registered. On ON it starts unless startScan's
            // own enable is still pending. Other states, such as turning on or turning off, only
            // update bluetoothState.
            String action = intent.getAction();
            Log.d(" bluetooth action", "" + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(" bluetooth switch", "" + adapter.getState());
                if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.d(" bluetooth switch", "off");
                    // This receiver stays registered, so a later switch back on restarts the scan.
                    stopScan(true);

                    Log.d("bluetooth flagM", "" + enablingBluetooth);
                }
                if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                    Log.d(" bluetooth switch", "on");
                    // If startScan enabled the adapter itself and its delayed task has not run
                    // yet, that task handles the start, so no second startScan is queued.
                    if (!enablingBluetooth) {
                        Log.d("enabling bluetooth", "true");
                        enablingBluetooth = false;
                        startScan();
                    }
                }
                bluetoothState = adapter.getState();
            }
        }
    };

    /**
     * From O with the adapter on, stops the PendingIntent scan and clears leScanner. Below O with
     * the adapter on, it stops scanCallback and keeps leScanner. Cancels a pending delayed start.
     * Unregisters stateReceiver last unless keepStateReceiver.
     */
    public void stopScan() {
        stopScan(false);
    }

    private void stopScan(boolean keepStateReceiver) {
        // One catch covers the whole body, so an exception from stopScan skips the handler cleanup
        // and the unregister.
        try {
            if (leScanner != null) {

                Log.d("stoppingBle", "true " + adapter.getScanMode());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && adapter.isEnabled()) {
                    leScanner.stopScan(createStopScanIntent());
                    leScanner = null;
                } else if (adapter.isEnabled()) {
                    leScanner.stopScan(scanCallback);
                }
            }

            if (callbackHandler != null) {
                // Removes only what callbackHandler posted, such as pending delayed starts;
                // results already posted through resultHandler still run.
                callbackHandler.removeCallbacksAndMessages(null);
            }

            scanning = false;
            if (!keepStateReceiver) {
                receiverRegistered = false;
                context.unregisterReceiver(stateReceiver);
            }
        } catch (Exception e) {
            // unregisterReceiver throws when the receiver was never registered
        }
    }

    public void destroy() {
        stopScan();
    }
}
