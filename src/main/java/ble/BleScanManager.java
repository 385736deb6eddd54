/*
 * Runs one Bluetooth LE scan for advertisements that match a single service-UUID filter. On API 26
 * or later with the adapter enabled, a start hands results to StartupBroadcastReceiver through a
 * PendingIntent. Any other start uses scanCallback, which posts each result to the
 * BtCallbackThread looper to run a ParseScanResultTask. scanRunning records whether a scan is
 * registered and gates both starting and stopping. bluetoothStateReceiver stops the scan on a
 * state change and calls startScanAfterEnable, which restarts it 500 ms later if the adapter is
 * enabled.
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
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import app.tagbox.AppUtils;

import com.cyvitix.tag_sync.utility.StartupBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleScanManager {
    private final static  UUID serviceUuid = UUID.fromString("0000b80d-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;

    boolean scanStarted = false;
    private boolean autoRestart = true;
    private boolean bluetoothDisabled = false;


    /**
     * True from a startScan call that returned without throwing until a stop is issued; while it
     * is true, setScanning(true) sends no second start, and both stop paths skip stopScan while it
     * is false.
     */
    private boolean scanRunning = false;

    private List<String> deviceList = null;

    private List<String> ignoredDevices = null;
    private List<String> knownDevices = null;

    /**
     * Static, so all instances share it; bluetoothStateReceiver writes it on each state change,
     * and the delayed restart sets it to STATE_ON.
     */
    private static int bluetoothState = BluetoothAdapter.STATE_OFF;

    /**
     * Started in the constructor; callbackHandler and resultHandler both use its looper, so
     * delayed restarts and posted result parsing run one at a time on this one thread.
     */
    HandlerThread callbackThread;
    private Handler callbackHandler;

    private Handler resultHandler;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private Map<String, Integer> rssiByDevice = new HashMap<String, Integer>();

    Context context;

    /**
     * Fetches a fresh adapter and scanner on every run, so a scanner reference dropped by
     * stopBleScan is replaced here.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The PendingIntent form of startScan exists from API 26; below that, or with the
                // adapter off, the scanCallback form runs.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getBluetoothAdapter().isEnabled()) {
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = bluetoothManager.getAdapter();
                    scanner = adapter.getBluetoothLeScanner();
                    Log.d("SBM BLECODE", "01");
                    int result=scanner.startScan(getScanFilters(), getScanSettings(),createScanIntent());
                    scanRunning = true;
                    Log.d("bleCodeStartedScan", result + " " + AppUtils.currentTimestamp());
                }
                else{
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = bluetoothManager.getAdapter();
                    scanner = adapter.getBluetoothLeScanner();
                    scanner.startScan(getScanFilters(), getScanSettings(), getScanCallback());
                    scanRunning = true;
                    Log.d("bleCode1StartedScan", 0 + " " + AppUtils.currentTimestamp());
                }
            } catch (Exception e) {
                // Any failure is only logged and leaves scanRunning false; for example, with
                // Bluetooth off getBluetoothLeScanner returns null, startScan throws, and a later
                // setScanning(true) tries again.
                Log.e("bleStart", e.toString());
            }
        }
    };
    /**
     * Handles only ACTION_STATE_CHANGED: when the adapter's live state reads STATE_OFF and
     * bluetoothDisabled is false, it stops the scan and asks for a restart, then stores the
     * adapter's state in bluetoothState.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if(getBluetoothAdapter().getState() == BluetoothAdapter.STATE_OFF){
                    Log.d("bluetooth flagM", bluetoothDisabled + "");

                    if(!isBluetoothDisabled()) {
                        Log.d("enabling bluetooth", "true");
                        stopBleScan();

                        startScanAfterEnable();
                    }
                }
                setBluetoothState(getBluetoothAdapter().getState());
            }
        }
    };


    /**
     * Receives results only for scans started in the callback form; each delivery is posted to
     * resultHandler, so parsing runs on BtCallbackThread rather than on the delivering thread.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // One runnable handles the whole batch, creating and executing one ParseScanResultTask
            // per result in list order.
            getResultHandler().post(new Runnable() {
                @Override
                public void run() {
                    for(ScanResult result : results) {
                        ParseScanResultTask task = new ParseScanResultTask(result, context);

                        task.execute();
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("Scan Failed.", "Error code: "+errorCode);
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            Log.i("ScanResult - Results", result.toString());
            getResultHandler().post(new Runnable() {
                @Override
                public void run() {
                    ParseScanResultTask task = new ParseScanResultTask(result, context);

                    task.execute();
                }
            });
        }
    };


    /**
     * Builds the settings and the filter list once; startScanTask reads both on every start, so a
     * filter added later applies only to scans started afterwards.
     */
    public BleScanManager(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        bluetoothDisabled = false;

        deviceList = new ArrayList<String>();

        ignoredDevices = new ArrayList<String>();
        knownDevices = new ArrayList<String>();
        initDefaults();
        callbackThread = new HandlerThread("BtCallbackThread");
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());
        resultHandler = new Handler(callbackThread.getLooper());

        ScanSettings.Builder scanSettingsBuilder=null;
        // Both offload branches build the same settings, so only the API level decides: below 23
        // only balanced mode is set, because setCallbackType and setMatchMode exist from API 23;
        // from 23 on, every match is reported with aggressive matching.
        if(!adapter.isOffloadedScanBatchingSupported()) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                scanSettingsBuilder=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            }
            else {
                scanSettingsBuilder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                scanSettingsBuilder=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            }
            else {
                scanSettingsBuilder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
        }
        scanSettings = scanSettingsBuilder.build();
        Log.d("scanMode", "SCAN_MODE_BALANCED");
        // The list must exist before addScanFilter, which appends to it.
        scanFilters = new ArrayList<ScanFilter>();
        addScanFilter();
    }

    private void initDefaults(){
    }

    static void setBluetoothState(int state){
        bluetoothState=state;
    }

    /**
     * These static package methods forward to the private members of the given instance;
     * applyScanning(m, true), for example, runs m.setScanning(true).
     */
    static boolean isBluetoothDisabled(BleScanManager bleScanManager){
        return  bleScanManager.isBluetoothDisabled();
    }
    static void applyScanning(BleScanManager bleScanManager, boolean b ){
        bleScanManager.setScanning(b);
    }
    static BluetoothAdapter getBluetoothAdapter(BleScanManager bleScanManager){
        return bleScanManager.getBluetoothAdapter();
    }
    static void setAdapter(BleScanManager bleScanManager, BluetoothAdapter bluetoothAdapter){
        bleScanManager.setAdapter(bluetoothAdapter);
    }
    static BluetoothLeScanner getScanner(BleScanManager bleScanManager){
        return bleScanManager.getScanner();
    }
    static void setScanner(BleScanManager bleScanManager, BluetoothLeScanner bluetoothLeScanner){
        bleScanManager.setScanner(bluetoothLeScanner);
    }
    static void setScanRunning(BleScanManager bleScanManager, boolean b){
        bleScanManager.setScanRunning(b);
    }
    static Handler getResultHandler(BleScanManager bleScanManager){
        return bleScanManager.getResultHandler();
    }
    static ScanCallback getScanCallback(BleScanManager bleScanManager){
        return bleScanManager.getScanCallback();
    }

    static List getScanFilters(BleScanManager bleScanManager){
        return bleScanManager.getScanFilters();
    }
    static ScanSettings getScanSettings(BleScanManager bleScanManager){
        return bleScanManager.getScanSettings();
    }
    private ScanCallback getScanCallback() {
        return scanCallback;
    }
    private List getScanFilters(){
        return scanFilters;

    }

    private ScanSettings getScanSettings(){
        return scanSettings;
    }
    private Handler getResultHandler(){
        return resultHandler;
    }


    private BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }
    private BluetoothLeScanner getScanner(){return scanner;}

    private void setAdapter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }
    private void setScanner(BluetoothLeScanner scanner){
        this.scanner=scanner;
    }


    private void setScanRunning(boolean scanRunning){
        this.scanRunning=scanRunning;
    }
    private boolean isBluetoothDisabled(){
        return bluetoothDisabled;
    }






    /**
     * Starts or stops according to start, using scanRunning to skip a start while running and a
     * stop while stopped; a start runs startScanTask synchronously on the calling thread.
     */
    private void setScanning(boolean start) {
        if (start) {
            Log.d("startingScannerCheck", scanRunning+"");
            if(!scanRunning) {
                startScanTask.run();
            }
        } else {
            if(scanRunning){
                // Picks the stop form by API level alone, whereas stopBleScan also requires the
                // adapter to be enabled before it uses the PendingIntent form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    scanner.stopScan(createStopIntent());
                } else
                     scanner.stopScan(getScanCallback());
                scanRunning = false;
            }
            scanStarted = false;

        }

    }


    /**
     * Builds the same broadcast Intent with request code 0 on every call; PendingIntent matching
     * ignores extras, and FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so the start call
     * and a later stop call refer to one PendingIntent.
     */
    PendingIntent createScanIntent(){
        Intent intent = new Intent(context, StartupBroadcastReceiver.class);
        intent.putExtra("o-scan", true);
        int mFlag = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a mutability flag is required; it is mutable so the system can add the
            // scan results to the delivered intent.
            mFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            mFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, mFlag);
        return pIntent;
    }

    PendingIntent createStopIntent(){
        Log.d("SBM STOP", "02");
        // The scan's own PendingIntent, which stopScan must be given.
        return createScanIntent();
    }
      /**
       * Appends one filter on a fixed service UUID, and each call adds another; the scanner
       * reports a result that matches any filter in the list, so repeated filters do not widen the
       * match.
       */
      public void addScanFilter() {

        if(deviceList == null)
            deviceList = new ArrayList<String>();

        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

        scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("0000ab2d-0000-1000-8000-00805f9b34fb"));

        ScanFilter scanFilter = scanFilterBuilder.build();
        scanFilters.add(scanFilter);
    }

    /**
     * Clears bluetoothDisabled and, only if the adapter is enabled now, schedules a re-check on
     * BtCallbackThread in 500 ms that sets STATE_ON and calls setScanning(true), which is skipped
     * if scanRunning is still true.
     */
    public void startScanAfterEnable(){
        bluetoothDisabled=false;
        if(adapter.isEnabled()){
            // The runnable is anonymous, so removeCallbacks(startScanTask) in stopBleScan does not
            // cancel it.
            callbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getBluetoothAdapter().isEnabled()) {
                        Log.d("startingScan1", "enabling");
                        setBluetoothState(BluetoothAdapter.STATE_ON);
                        applyScanning(BleScanManager.this, true);
                    }
                }
            }, 500);
            }
    }

    /**
     * Stops the scan in the form that matches API level and adapter state, then removes pending
     * posts of startScanTask and resets scanStarted; any exception is logged, and those last two
     * steps are then skipped.
     */
    public void stopBleScan(){
        try {
            if (scanner != null) {
                if (scanRunning) {
                    Log.d("stoppingBle", "true " + adapter.getScanMode()+"");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && adapter.isEnabled()) {
                        scanner.stopScan(createStopIntent());
                        scanRunning = false;
                        // Dropping the reference sends the next stopBleScan to the null branch
                        // below.
                        scanner=null;
                    } else {
                        scanner.stopScan(scanCallback);
                        scanRunning = false;
                    }
                }
            }
            else{
                // Issues a PendingIntent stop without checking scanRunning; with Bluetooth off,
                // getBluetoothLeScanner returns null, the call throws, and the catch below logs
                // it.
                scanner = adapter.getBluetoothLeScanner();
                scanner.stopScan(createStopIntent());
            }
            if(callbackHandler!=null) {
                callbackHandler.removeCallbacks(startScanTask);
            }
            scanStarted = false;
        }catch(Exception ex){
            Log.e("bleOff", ex.toString());
        }
    }

}
