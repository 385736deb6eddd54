/*
 * Runs firmware updates over Bluetooth for tags that announce themselves through "DfuAdv" local
 * broadcasts. Each broadcast carries an address and a name, and starts a Nordic DFU transfer of
 * the firmware file named in AppPrefs unless MacAddress.isListed finds the tag in the status map.
 * The map is keyed by address. It gets false when a transfer starts and true when the progress
 * listener reports completion. It is stored as JSON in the "DfuMap" preferences and shared with
 * background tasks under a lock on the map itself. After each handled broadcast a task may end the
 * session and open MainActivity, and CloudUploader sends a status report at startup and after each
 * completed transfer.
 */
package com.cyvitix.tag_sync.dfu;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.ble.BleScanner;
import app.ble.MacAddress;
import app.backup.CloudUploader;
import app.metrics.DeviceMetrics;
import app.metrics.ScannerException;
import app.tagbox.AppUtils;

import com.cyvitix.tag_sync.ui.activities.MainActivity;

import broadcast.LocalBroadcast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import prefs.AppPrefs;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;

import res.AppLayouts;

public class DfuActivity extends AppCompatActivity {

    /// scanning duration
    public static final int PERIOD = 18000;


    /**
     * The tag map is kept under TAG_MAP_KEY in this preferences file as one JSON object string,
     * for example {"<address>":true}.
     */
    private final static String DFU_PREFS = "DfuMap";
    private final static String TAG_MAP_KEY = "tag_map";

    /**
     * Holds the last accepted advertised address; onDfuCompleted marks this value, not the address
     * the callback receives.
     */
    private String dfuAddress;
    private String dfuName;
    private BluetoothDevice bluetoothDevice;

    /**
     * onCreate sets TYPE_AUTO, so startDfuService takes the zip branch.
     */
    private int fileType;
    private Uri fileStreamUri; // a Uri pointing to the file that should be sent
    private int fileTypeTmp; // temporary file type used when manually choosing the file type

    private boolean dfuCompleted;
    /**
     * While true, the advertisement receiver ignores every broadcast, including the end-of-session
     * check; completion, abort and error all set it back to false.
     */
    private boolean dfuInProgress;
    private boolean statusSent;
    private String dfuError;
    private boolean activityVisible;

    /**
     * Set once in onCreate and used as the start of the PERIOD window.
     */
    private long createdTime;
    /**
     * Set when the transfer starts; the callbacks subtract it from the current time to log elapsed
     * milliseconds.
     */
    private long dfuStartTime;

    /**
     * Built in onCreate from external storage plus AppPrefs.FIRMWARE_FILE_NAME, before the
     * receiver is registered, because startDfuService reads it.
     */
    private String firmwarePath;
    private String initFilePath;
    private Uri initFileUri;
    /**
     * Null means setScope is never called on the initiator.
     */
    private Integer scope;
    /**
     * Null if construction threw ScannerException or after onStop released it; both users check
     * for null.
     */
    private BleScanner scanner;
    private CloudUploader statusReporter;
    /**
     * Values mean completed (true) or started but not confirmed (false). AsyncTask threads read
     * it, so writes and iteration lock on the map object.
     */
    private HashMap<String, Boolean> tagStatusMap;


    /**
     * Registered in onCreate and unregistered in onDestroy. Callbacks only reach this activity in
     * between.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d("DFU connecting", deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d("DFU disconecting time", (System.currentTimeMillis()-dfuStartTime)+"");

            Log.d("DFU disconnecting", deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            dfuInProgress = true;
           dfuStartTime = System.currentTimeMillis();
            Log.d("DFU starting", deviceAddress);

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d("DFU enabling", deviceAddress);

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d("DFU progress", "progress: "+percent+"% speed:"+speed+" average speed"+avgSpeed+"current part, total part:"+currentPart + " "+partsTotal);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d("DFU validating", deviceAddress);

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {

            dfuInProgress = false;
            // Updates the in-memory map first; saveTagMap then persists it, because getGatewayJson
            // reads the map from preferences, not from memory.
            synchronized (tagStatusMap) { tagStatusMap.put(dfuAddress, true); }

            Log.d("DFU complete time", (System.currentTimeMillis()-dfuStartTime)+"");
            Log.d("DFU completed", deviceAddress);

            saveTagMap(tagStatusMap);
            // The report is sent after the save, so the JSON it reads already includes this tag as
            // true.
            new SendStatusTask().execute();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Abort and error only clear the flag. The tag's entry stays false in memory and is
            // not saved here.
            dfuInProgress = false;
            Log.d("DFU abortTime", (System.currentTimeMillis()-dfuStartTime)+"");

            Log.d("DFU aborted", deviceAddress);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            dfuInProgress = false;
            Log.d("DFU errorTime", (System.currentTimeMillis()-dfuStartTime)+"");

            Log.e("DFU error", message+" "+deviceAddress+", "+errorType);
        }
    };

    /**
     * Builds the gateway JSON and sends it synchronously off the main thread; the result is only
     * logged.
     */
    public class SendStatusTask  extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... objects) {
            return statusReporter.sendSync(DfuActivity.this.getGatewayJson()) ;
        }

        @Override
        protected void onPostExecute(Boolean status){
            // Only a true result is logged; a failed send is not retried.
            if(status) {
                Log.d("deletingBackup",status + "");

            }
        }
    }

    /**
     * Checks once per execution, not after a delay. The session ends only if an advertisement
     * arrives after PERIOD has passed and every entry is true.
     */
    public class StopTimeoutTask  extends AsyncTask<Void,Void,Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            // Stays true unless some entry is false, so an empty map also counts as finished.
            boolean clear = true;
            Log.d("checkPeriod", PERIOD+"");
            AppPrefs prefs = new AppPrefs(getApplicationContext());


            synchronized (tagStatusMap) {
                for (Map.Entry<String, Boolean> stringBooleanEntry : tagStatusMap.entrySet()) {
                    if (!stringBooleanEntry.getValue()) {
                        clear = false;
                    }
                }
            }

            // Example: created at t with all entries true. A broadcast at t+20000 gives 20000 >
            // 18000 and ends the session. One at t+10000 leaves it open.
            if (clear && (System.currentTimeMillis() - createdTime) > PERIOD) {
                Log.d("stopping DFU", "true");

                // onStop releases the scanner, and construction may have failed.
                if (scanner != null) scanner.stopScanning();
                // DFU_ENABLED_KEY is cleared before MainActivity starts, so the next screen sees the
                // session as over.
                prefs.putBoolean(AppPrefs.DFU_ENABLED_KEY, false);
                Intent i = new Intent(DfuActivity.this , MainActivity.class);
                DfuActivity.this.startActivity(i);
                finish();
            }
            return null;
        }
    }

    private BroadcastReceiver advertisementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("DfuAdv".equals(intent.getAction())) {

                // A broadcast during a transfer is dropped entirely rather than queued.
                if (!dfuInProgress) {
                    dfuAddress = intent.getStringExtra("Address");
                    Log.d("dfuAddress", dfuAddress + tagStatusMap.get(dfuAddress) + tagStatusMap.containsKey(dfuAddress));
                    dfuName = intent.getStringExtra("Name");


                    // Only tags that MacAddress.isListed does not report for this map get a
                    // transfer.
                    if (!MacAddress.isListed(tagStatusMap, dfuAddress)) {
                        DfuActivity.this.startDfuService();
                        // Set right after starting, so a second broadcast before
                        // onDfuProcessStarting cannot start another transfer.
                        dfuInProgress = true;
                        // The pending false entry lives only in memory until onDfuCompleted saves
                        // the map.
                        synchronized (tagStatusMap) { tagStatusMap.put(dfuAddress, false); }


                    } else {
                        Log.d("dfu", "already completed for " + dfuAddress);
                    }

                    // Run after the pending entry is added, so a new tag keeps the session open.
                    new StopTimeoutTask().execute();
                }
            }
        }};


    /**
     * registerReceiver with a null receiver returns the last sticky battery broadcast. Level is
     * scaled to a floored percent: level 37, scale 50 gives floor(3700/50) = 74. A full battery
     * counts as charging.
     */
    public static Pair<Boolean, Integer> getBatteryStatus(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int batteryLevel = (int) Math.floor(level * 100d / scale);

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        return new Pair<>(charging, batteryLevel);
    }

    /**
     * Produces {"GwId","GwTs","GwBat","Data":{"DfuData":map},"GwNetInfo"}. The map comes from
     * preferences, so unsaved pending entries are left out. If an exception occurs, the partly
     * filled object is still returned.
     */
    private JSONObject getGatewayJson(){

        SharedPreferences dfuPrefs = getApplicationContext().getSharedPreferences(DFU_PREFS, Context.MODE_PRIVATE);
        JSONObject jsonData = new JSONObject();

        new AppPrefs(this);
        String gwId = AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID);
        JSONObject netInfo = getNetworkInfoJson(getApplicationContext());
        Pair<Boolean,Integer> batteryPair = DfuActivity.getBatteryStatus(getApplicationContext());

        if(dfuPrefs!=null) {
            try {
                jsonData.put("GwId", gwId);
                jsonData.put("GwTs", AppUtils.timestampOrEmpty());
                jsonData.put("GwBat", batteryPair.second);

                // When the key is missing, the default "{}" yields an empty DfuData object.
                JSONObject jsonMap = new JSONObject(dfuPrefs.getString(TAG_MAP_KEY, new JSONObject().toString()));

                JSONObject data = new JSONObject();

                data.put("DfuData", jsonMap);

                jsonData.put("Data", data);

                if(netInfo == null){
                    jsonData.put("GwNetInfo" , JSONObject.NULL);
                }else{
                    jsonData.put("GwNetInfo",netInfo);
                }


                Log.d("jsonMap", jsonData+"");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonData;
    }

    /**
     * Rebuilds the address map from the stored JSON. A value that is not a Boolean throws in the
     * cast; the catch then keeps only the entries read before it. The result is always a new
     * HashMap, empty when nothing is stored.
     */
    private HashMap<String,Boolean> loadTagMap(){
        Map<String,Boolean> tagMap = new HashMap<>();

        SharedPreferences dfuPrefs = getApplicationContext().getSharedPreferences(DFU_PREFS, Context.MODE_PRIVATE);

        if(dfuPrefs!=null) {
            try {
                JSONObject jsonMap = new JSONObject(dfuPrefs.getString(TAG_MAP_KEY, new JSONObject().toString()));

                Log.d("jsonMap", jsonMap+"");

                Iterator<String> keys = jsonMap.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    tagMap.put(key,(Boolean)jsonMap.get(key));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new HashMap<String , Boolean>(tagMap);
    }

    private void onDfuResumed() {
    }

    private void registerAdvertisementReceiver(){
        final IntentFilter filter = new IntentFilter("DfuAdv");
        LocalBroadcast.getInstance(this).registerReceiver(advertisementReceiver, filter);
    }
    /**
     * Serializes the whole map and replaces the stored string. The remove is committed as its own
     * write before the put is committed.
     */
    private void saveTagMap(HashMap<String,Boolean> tagMap){
        SharedPreferences dfuPrefs = getApplicationContext().getSharedPreferences(DFU_PREFS, Context.MODE_PRIVATE);

        if(dfuPrefs!=null) {
            String outputJson = (new JSONObject(tagMap)).toString();
            SharedPreferences.Editor editor = dfuPrefs.edit();
            editor.remove(TAG_MAP_KEY).commit();
            editor.putString(TAG_MAP_KEY,  outputJson);
            editor.commit(); }
    }



    private void requestBluetoothEnable() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 0);
    }

    private void onBluetoothReady() {
    }

    /**
     * Reports false when the device has no Bluetooth adapter.
     */
    private boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }
    /**
     * NetType is "N/A" with no active network, and "WiFI", "Mobile" or "Unrecognized" otherwise.
     * The equalsIgnoreCase tests match "WiFI" against "Wifi".
     */
    public JSONObject getNetworkInfoJson(final Context context) {

        String netType = "N/A";

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        JSONObject json = new JSONObject();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "WiFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = "Mobile";
            } else {
                netType = "Unrecognized";
            }
        }

        try {

            json.put("NetType", netType);

            // Wi-Fi adds dBWifiSig. Mobile adds the subtype under lowercase "netType", a separate
            // key from "NetType", and dBCellSig only when a value is available.
            if (netType.equalsIgnoreCase("Wifi")) {

                int rssi = DeviceMetrics.wifiRssi(context);
                json.put("dBWifiSig", rssi);

            } else if (netType.equalsIgnoreCase("Mobile")) {
                if (activeNetwork != null) {

                    json.put("netType", activeNetwork.getSubtypeName());

                    Integer cellSignalDbm = DeviceMetrics.cellSignalDbm(context);
                    if (cellSignalDbm != null) {
                        json.put("dBCellSig", cellSignalDbm);
                    }

                }
            }

        } catch (Exception e) {}
        // Any exception is swallowed, and the fields added so far are returned.
        return json;
    }


    /**
     * Reads dfuAddress, dfuName, fileType and firmwarePath, so those must be set first. The
     * receiver does this for each accepted broadcast. Packet receipt notifications are requested
     * every 12 packets, the bond is not kept, and buttonless secure DFU is enabled.
     */
    public void startDfuService() {

        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuAddress)
                .setDeviceName(dfuName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);



        if (fileType == DfuBaseService.TYPE_AUTO) {
            Log.d("break3","check"+dfuAddress+dfuName+firmwarePath+scope);
            // Both fileStreamUri and firmwarePath are handed to the initiator for the zip.
            starter.setZip(fileStreamUri, firmwarePath);


            if (scope != null)
                starter.setScope(scope);
        } else {
            starter.setBinOrHex(fileType, fileStreamUri, firmwarePath)
                    .setInitFile(initFileUri, initFilePath);
        }

        // Launches DfuService. Progress comes back through progressListener, which must already be
        // registered.
        starter.start(this, DfuService.class);
    }


    /**
     * If Bluetooth is already on, onBluetoothReady runs, and it does nothing. Otherwise the system
     * enable prompt is shown with request code 0.
     */
    public void onConnectClicked(final View view) {
        if (isBluetoothEnabled()) {
            onBluetoothReady();
        } else {
            requestBluetoothEnable();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppLayouts.activityLayout);

        fileType = DfuBaseService.TYPE_AUTO;




        // Loaded before the receiver is registered, so the first broadcast already sees tags
        // completed in earlier sessions.
        tagStatusMap = loadTagMap();

        try {
            // If this throws, the exception is logged and scanner stays null.
            scanner = new BleScanner(getApplicationContext());
            scanner.enableBluetooth();
        } catch (ScannerException e) {
            e.printStackTrace();
        }

        createdTime = System.currentTimeMillis();



        // Registered before any transfer can start, so completion always reaches this listener.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
        onBluetoothReady();




        File dir = Environment.getExternalStorageDirectory();


        // Created before the startup report task, which dereferences it on a background thread.
        statusReporter = new CloudUploader(this);
        // Sends a report of the tags saved so far as soon as the activity opens.
        new SendStatusTask().execute();



        new AppPrefs(this);
        String fileName = AppPrefs.getString(AppPrefs.FIRMWARE_FILE_NAME);
        File file = new File (dir, fileName);  // File object
        firmwarePath = file.getPath();
        Log.d("breakCreate",file.getPath());

        // Registered last, after the map, reporter and firmwarePath it depends on are ready.
        registerAdvertisementReceiver();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops both advertisements and progress callbacks from reaching a destroyed activity.
        LocalBroadcast.getInstance(this).unregisterReceiver(advertisementReceiver);
        // Unregister progress listener
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;

    }


    /* package */ static final String SAVED_FILE_TYPE = "file_type";
    /* package */ static final String SAVED_FILE_TYPE_TMP = "file_type_tmp";
    /* package */ static final String SAVED_FILE_STATUS = "status";
    /* package */ static final String SAVED_FILE_PATH = "file_path";
    /* package */ static final String SAVED_FILE_STREAM = "file_stream";
    /* package */ static final String SAVED_FILE_SCOPE = "scope";
    /* package */ static final String SAVED_INIT_FILE_PATH = "init_file_path";
    /* package */ static final String SAVED_INIT_FILE_STREAM = "init_file_stream";
    /* package */ static final String SAVED_DFU_COMPLETED = "dfu_completed";
    /* package */ static final String SAVED_DFU_ERROR = "dfu_error";
    /* package */ static final String SAVED_DEVICE = "device";

    /**
     * Runs on every return to the foreground and may cancel the DFU notification.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;


        // on DFU completed
        if (dfuCompleted) {
            onDfuResumed();

        }

        if (dfuError != null && (dfuCompleted || dfuError != null)) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // NOTIFICATION_ID is inherited from DfuBaseService, so this removes the service's
            // progress notification.
            manager.cancel(DfuService.NOTIFICATION_ID);
            dfuCompleted = false;
            dfuError = null;
        }
    }

    /**
     * Saves file selection, device and status. Scope is written only when non-null, so an absent
     * key means no scope.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // File selection type and file path
        outState.putInt(SAVED_FILE_TYPE, fileType);
        outState.putInt(SAVED_FILE_TYPE_TMP, fileTypeTmp);
        outState.putString(SAVED_FILE_PATH, firmwarePath);
        outState.putParcelable(SAVED_FILE_STREAM, fileStreamUri);
        outState.putString(SAVED_INIT_FILE_PATH, initFilePath);
        outState.putParcelable(SAVED_INIT_FILE_STREAM, initFileUri);
        outState.putParcelable(SAVED_DEVICE, bluetoothDevice);
        outState.putBoolean(SAVED_FILE_STATUS, statusSent);

        if (scope != null)
            outState.putInt(SAVED_FILE_SCOPE, scope);
        outState.putBoolean(SAVED_DFU_COMPLETED, dfuCompleted);
        outState.putString(SAVED_DFU_ERROR, dfuError);
    }

    /**
     * Stops scanning and turns Bluetooth off through the scanner. Nulling the field makes later
     * StopTimeoutTask runs skip it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // the scanner is already released when the activity is stopped a second time
        if (scanner != null) {
            scanner.stopScanning();
            scanner.disableBluetooth();
            scanner = null;
        }


    }
}
