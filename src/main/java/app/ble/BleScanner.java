/*
 * Scans for Bluetooth LE devices whose addresses match filters built from stored preferences, and
 * announces each hit as a local broadcast carrying its address and advertised name. The
 * constructor reads settings and builds the filters. enableBluetooth registers a state receiver,
 * switches the adapter on and, three seconds later on a background looper, fetches the LE scanner
 * and starts the scan, so scanning needs enableBluetooth first. Scan callbacks hop to that looper
 * and hand each result to an AsyncTask for broadcasting. The receiver turns Bluetooth back on when
 * it goes off, unless disableBluetooth set bluetoothDisabled.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.metrics.ScannerException;
import app.tagbox.AppUtils;
import broadcast.LocalBroadcast;
import prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleScanner {
    Context context;
    private List<String> allowedNames;
    private List<String> ignoredNames;
    private long scanPeriodMs;
    private long restartDelayMs;
    private BluetoothLeScanner leScanner;
    private static int bluetoothState = BluetoothAdapter.STATE_OFF; //10
    HandlerThread callbackThread;
    private Handler callbackHandler;
    private BluetoothAdapter adapter;
    private Handler resultHandler;
    private ArrayList<Object> pendingResults;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    boolean scanning = false;
    private boolean enabledOnStart = true;
    /**
     * Set only by disableBluetooth and cleared by the constructor and enableBluetooth; the state
     * receiver reads it to tell a deliberate shutdown from one it should undo.
     */
    private boolean bluetoothDisabled = false;

    /**
     * Period and delay are stored in seconds and scaled to milliseconds, e.g. 15 becomes 15000.
     * Name lists split on ';', so "a;b" gives [a, b] and an empty string gives one empty entry.
     * Seeding deviceRssiCounts here works because field initializers run before the constructor
     * body.
     */
    private void loadConfig() {
        AppPrefs appPrefs = new AppPrefs(context);

        scanPeriodMs = appPrefs.getLong(AppPrefs.SCAN_PERIOD);

        scanPeriodMs = scanPeriodMs * 1000;
        restartDelayMs = appPrefs.getLong(AppPrefs.RESTART_DELAY);

        restartDelayMs = restartDelayMs * 1000;

        String tempString = AppPrefs.getString(AppPrefs.ALLOWED_NAMES);
        allowedNames = Arrays.asList(tempString.split(";"));

        tempString = AppPrefs.getString(AppPrefs.IGNORED_NAMES);
        ignoredNames = Arrays.asList(tempString.split(";"));
        for (String name : ignoredNames) {
            deviceRssiCounts.put(name, 0);
        }
    }

    public BleScanner(Context context) throws ScannerException {
        this.context = context;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = btManager.getAdapter();
        if (adapter == null) {
            throw new ScannerException("Bluetooth Not supported");
        }
        bluetoothDisabled = false;
        whitelist = new ArrayList<>();
        nameFilters = new ArrayList<>();
        addressFilters = new ArrayList<>();
        loadConfig();
        // Both handlers share this thread's looper, so scan results and the delayed enable check
        // run one at a time off the main thread.
        callbackThread = new HandlerThread("BtCallbackThread");
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());
        resultHandler = new Handler(callbackThread.getLooper());
        pendingResults = new ArrayList<>();


        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        scanFilters = new ArrayList<ScanFilter>();

        // scanFilters must exist before this call, since loadWhitelist adds to it.
        loadWhitelist();

    }

    private List<String> whitelist = null;
    private List<String> nameFilters = null;
    private List<String> addressFilters = null;

    /**
     * Appends to scanFilters without clearing it, so each call adds another copy of every filter;
     * they take effect at the next startScan.
     */
    public void loadWhitelist() {

        if (whitelist == null) {
            whitelist = new ArrayList<String>();
        }

        AppPrefs appPrefs= new AppPrefs(context);
        String devicesJson = AppPrefs.getString(AppPrefs.DEVICE_WHITELIST);

        Log.d("whitelist",devicesJson);

        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress("00:00:5E:00:53:01").build();
        scanFilters.add(filter);

            Log.d("whitelist",devicesJson);
            if(devicesJson!="" && devicesJson!=null && devicesJson!=""){
            try{
             // Expects an array of objects with a string "deviceId", e.g.
             // [{"deviceId":"00:11:22:33:44:55"}]. A parse error, missing key or invalid address
             // is caught below and ends the loop, keeping filters added for earlier entries.
             JSONArray devicesArray = new JSONArray(devicesJson);
                Log.d("size",""+devicesArray.length());
                List<MacAddress> deviceList=new ArrayList<>();
                for(int i=0;i<devicesArray.length();i++){
                 JSONObject device=   devicesArray.getJSONObject(i);
                 String macAddress=device.getString("deviceId");
                 ScanFilter.Builder builder = new ScanFilter.Builder();

                    // The builder is reused, but filterOne is built before the address changes, so
                    // it keeps the original address while filterTwo gets the next one.
                    ScanFilter filterOne = builder.setDeviceAddress(macAddress).build();

                    // Each device is also filtered by the address that follows its own
                    macAddress=nextMacAddress(macAddress);

                    Log.d("macId",macAddress);
                    ScanFilter filterTwo = builder.setDeviceAddress(macAddress).build();

                    scanFilters.add(filterOne);
                    scanFilters.add(filterTwo);

                }

            }catch (Exception e){
                Log.d("btError",e.toString());
            }
        }
    }


    /**
     * Treats the address as a 48-bit hex number, adds one and formats it back in upper case.
     * Example: "00:11:22:33:44:FF" becomes 001122334500, then "00:11:22:33:45:00". Non-hex input
     * throws NumberFormatException; FF:FF:FF:FF:FF:FF gives 13 digits and so "10:00:00:00:00:000".
     */
    public static String nextMacAddress(String s){
        s=s.replace(":","");
        Long a=Long.parseLong(s.replace(":",""), 16);
        a++;

        StringBuilder sb = new StringBuilder();
        String hex = Long.toHexString(a).toUpperCase();
        while (hex.length() < 12) {
            hex = "0" + hex;
        }
        char[] chars = hex.toCharArray();
        int i = 0;
        for ( char aChar: chars ) {
            sb.append(aChar);
            // Colons follow indices 1, 3, 5, 7 and 9, separating six pairs.
            if ( i > 0 &&
                    i < 10 &&
                    i % 2 == 1)
                sb.append(":");
            i++;
        }
        return sb.toString();
    }


    /**
     * adapter.enable() returns before the adapter is on, so the scanner is fetched only in the
     * delayed check.
     */
    public void enableBluetooth() {

        bluetoothDisabled = false;
        context.registerReceiver(stateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        // The adapter is checked once after 3000 ms; if still off, "Not Enabled" is broadcast and
        // no scan or retry is scheduled here.
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String result = "Not Enabled";
                if (adapter.isEnabled()) {
                    result = "Enabled";
                    bluetoothState=BluetoothAdapter.STATE_ON;
                    leScanner = adapter.getBluetoothLeScanner();
                    setScanning(true);
                }
                AppUtils.sendBroadcastExtra(context, "PeripheralStatus", "PeripheralBtStatus", result);
            }
        }, 3000);
    }

    /**
     * Stops the scan while the adapter is still on, and sets bluetoothDisabled before turning it
     * off. Unregistering a receiver that was never registered throws, so that error is only
     * logged.
     */
    public void disableBluetooth() {
        stopScanning();
        bluetoothDisabled = true;
        try{
            context.unregisterReceiver(stateReceiver);
        }
        catch (Exception e){
            Log.e("exception",e.toString());
        }
        if (adapter.isEnabled()) {
            adapter.disable();
        }
    }

    /**
     * stopScan is skipped when there is no scanner or the adapter is off; any queued startScanTask
     * is still removed and the flag cleared.
     */
    public void stopScanning() {

        if (leScanner != null && adapter.isEnabled()) {
            leScanner.stopScan(scanCallback);
        }
        if (callbackHandler != null) {
            callbackHandler.removeCallbacks(startScanTask);
        }
        scanning = false;
    }

    /**
     * Run directly by setScanning on the caller's thread; leScanner must already be set.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            leScanner.startScan(scanFilters, scanSettings, scanCallback);

            AppUtils.sendTrepnAppState(context, 1, "BLE Scan started");
        }
    };

    /**
     * Single and batched results alike are posted to resultHandler and each processed in its own
     * ScanResultTask. Failures are only logged; nothing restarts the scan.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult r : results) {
                        new ScanResultTask(r).execute();
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("Scan Failed.", "Error code: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ScanResultTask(result).execute();
                }
            });
        }
    };

    public class ScanResultTask extends AsyncTask<Void, Void, Void> {
        public ScanResult scanResult;

        public ScanResultTask(ScanResult scanResult) {
            this.scanResult = scanResult;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                processScanResult(scanResult);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }
    }

    private Map<String, Integer> deviceRssiCounts = new HashMap<>();

    /**
     * Any exception, for example from a result without a scan record, is logged and nothing is
     * broadcast.
     */
    private void processScanResult(ScanResult result) {
        try {
            final BluetoothDevice dev = result.getDevice();

            final int rssi = result.getRssi();
            final String address = dev.getAddress();
            int flag = 0;
            if (result.getScanRecord() != null) {
                flag = result.getScanRecord().getAdvertiseFlags();
            }
            String advName = result.getScanRecord().getDeviceName();
            Log.d("dfuTag", advName + " " + flag);

            broadcastDevice(address, advName);
        } catch (Exception e) {
            Log.d("exception", e.toString());
        }

    }

    /**
     * true starts the scan synchronously on the calling thread; false calls stopScan directly and
     * needs leScanner set.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            Log.d("isEnabled", "" + adapter.isEnabled());
            startScanTask.run();
        } else {
            leScanner.stopScan(scanCallback);
            this.scanning = false;
        }
    }

    /**
     * State is read from the adapter at receipt time, not from the intent extras. On an unplanned
     * STATE_OFF the loss is broadcast, scanning stops and enableBluetooth restarts the cycle.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (adapter.getState() == BluetoothAdapter.STATE_OFF) {//10
                    pendingResults.clear();
                    Log.d("bluetooth flagM", "" + bluetoothDisabled);
                    // Turn Bluetooth back on unless it was switched off on purpose
                    if (!bluetoothDisabled) {
                        AppUtils.sendBroadcastExtra(BleScanner.this.context, "PeripheralStatus", "PeripheralBtStatus", "Turned Off");
                        Log.d("enabling bluetooth", "true");
                        stopScanning();
                        enableBluetooth();
                    }
                }
                if (adapter.getState() == BluetoothAdapter.STATE_ON) {//12
                    AppUtils.sendBroadcastExtra(BleScanner.this.context, "PeripheralStatus", "PeripheralBtStatus", "Turned On");
                }

                bluetoothState = adapter.getState();
            }
        }
    };

    /**
     * The name extra is null when the device advertised none.
     */
    void broadcastDevice(String macAddress, String advName) {
        Intent intent = new Intent("DfuAdv");
        intent.putExtra("Address", macAddress);
        intent.putExtra("Name", advName);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);

    }
}
