/*
 * Runs as a sticky foreground service that keeps a BLE link to one bike module, turns local
 * broadcasts into characteristic writes on it, and records tag sightings, bike states and
 * locations for later upload. Control enters through three receivers: the adapter-state receiver,
 * gattReceiver for link events from the bound UART service, and commandReceiver for app and
 * scanner actions, which several runnables and methods here also broadcast to. Timed work (advert
 * watchdog, periodic upload, scan restart, Wi-Fi restart, stop-services tick, delayed disconnect
 * check) runs on Handlers that share one background HandlerThread. onCreate must finish its setup
 * before these fire, because they read the handlers, flags and maps it creates. Connection state
 * is shared with the rest of the app through static AppPrefs fields and reported outward through
 * SbmController.callback.
 */
package com.cyvitix.tag_sync.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ble.BleScanManager;
import bridge.SbmController;
import broadcast.LocalBroadcast;
import constants.AppConstants;
import app.database.IotDatabase;
import app.database.SmartBikeStore;
import result.BikeError;
import geofence.GeofenceClient;
import geofence.GeofenceRegion;
import geofence.GeofenceServices;
import app.metrics.DeviceMetrics;
import app.metrics.GeoPoint;
import app.metrics.TagLog;
import app.metrics.IotPacket;
import app.metrics.LocationData;
import app.metrics.MTagScanData;
import app.metrics.MetricsSnapshot;
import app.metrics.TempSample;
import app.metrics.SmartAdvExtras;
import app.metrics.TagState;
import prefs.AppPrefs;
import app.receiver.GeofenceReceiver;
import state.AppStateHelper;
import app.backup.CloudUploader;
import app.backup.PayloadBuilder;
import app.tagbox.AppUtils;

import com.cyvitix.gateway_library.utility.bluetooth.SbmNrfUartService;
import com.cyvitix.tag_sync.dfu.DfuService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that scans for tags and the smart bike module (SBM), manages the
 * BLE connection to the SBM, forwards bike commands to it, handles geofencing,
 * starts DFU firmware updates and uploads the collected data.
 */
public class SbmService extends Service {
    /**
     * Returned from onBind; ServiceBinder declares no methods, so a bound client gets no handle to
     * this service's fields or methods through it.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * Running RSSI estimate in dBm. Each BikeRssi broadcast halves the sum of this and the new
     * reading, and values above -80 count as in range. Example: -80 then a reading of -60 gives
     * -70, which reports IN_RANGE.
     */
    int bikeRssi = -80;

    /**
     * Cached by getGeofencePendingIntent so the add calls and the removal in onDestroy pass the
     * same PendingIntent object.
     */
    private PendingIntent geofencePendingIntent;

    private CloudUploader iotUploader;
    private IotDatabase dataStore;

    /**
     * Started in onCreate and stopped first thing in onDestroy.
     */
    private AppStateHelper locationCollector;
    private Handler uploadHandler;
    private Handler restartHandler;
    private Handler advCheckHandler;
    private BleScanManager bleScanner;
    /**
     * Keyed by tag address; holds the latest sample whose temperature parsed above 20.0, written
     * only by the MtagAdv branch.
     */
    private HashMap<String, TempSample> sensorDataByAddress;
    /**
     * The one background looper behind all six Handlers built in onCreate, so their runnables
     * execute one at a time; quit in onDestroy.
     */
    HandlerThread handlerThread;

    /**
     * Written only by the MtagAdv branch, which clears it when an advert arrives with tick 0.
     */
    private AtomicBoolean mtagAdvPaused;
    private GeofenceClient geofencingClient;
    /**
     * Both address lists are seeded in onCreate with the same single fixed address.
     */
    private ArrayList<String> scanAddresses;
    private ArrayList<String> allowedAddresses;

    private ArrayList<GeofenceRegion> geofences;
    /**
     * Milliseconds after loadUploadConfig multiplies the stored seconds by 1000; stays 0 when no
     * interval key is stored.
     */
    private long uploadIntervalMs;
    /**
     * One TagState per address, created or reset by addTagRecord when a connection to that address
     * is started; gattReceiver looks entries up by the event's deviceId.
     */
    private HashMap<String, TagState> tagRecords;
    /**
     * Timestamp of the last stored scan record per tag, used to keep saveMTagScanRecord to at most
     * one record per 135 s per tag.
     */
    private HashMap<String, Date> tagLastSeen;
    private Handler wifiRestartHandler;
    private Handler stopServicesHandler;
    private Handler manualDisconnectHandler;
    private Timer rssiTimer;
    /**
     * Three-way state for the learn-mode reply: null after learn mode "01", true after "05", false
     * after any other value. The vinwritten branch picks its callback from it and then sets it
     * back to null.
     */
    private Boolean lockEnabled = null;
    /**
     * Epoch seconds of the latest MtagAdv or BikeRssi broadcast; scanRestartRunnable asks for a
     * scan restart once this is more than 70 s old.
     */
    private long lastMtagSeen = System.currentTimeMillis() / 1000;
    /**
     * Epoch seconds of the last RestartScan that was acted on; requests within 1800 s of it are
     * ignored. The GATT-connected branch sets it to 0 so the next request after a connection
     * passes.
     */
    private long lastRestartScan = System.currentTimeMillis() / 1000;
    /**
     * Milliseconds, unlike the second-based fields above; stamped by wifiRestartRunnable each time
     * it runs.
     */
    private long lastWifiRestart = System.currentTimeMillis();

    /**
     * Set true when a connection to the bike is started from an advert and false when the device
     * reports no UART support.
     */
    private boolean tagAssigned = false;
    /**
     * Milliseconds of the last connect call; the MtagAdv branch compares it with 180000 ms to
     * abandon a connect that never produced a link.
     */
    private long lastConnectAttempt = System.currentTimeMillis();
    /**
     * Stamped on each GATT-connected event.
     */
    private long connectedAt = System.currentTimeMillis();
    /**
     * Stamped on each services-discovered event.
     */
    private long servicesDiscoveredAt = System.currentTimeMillis();
    /**
     * Written by advWatchdog: true when its last check found a recent advert, false after it
     * issued a warning; the GATT-connected branch also clears it. The scan-start paths kick the
     * watchdog only while this is false.
     */
    private boolean scanInProgress = false;
    /**
     * Epoch seconds; refreshed by the advCheck broadcast and reset just before the watchdog is
     * kicked, so the watchdog's immediate first check sees a gap of 0 and does not warn.
     */
    private long lastAdvCheck = System.currentTimeMillis() / 1000;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled once by initAdvertiser; stays null if the device has no BluetoothManager or adapter.
     */
    private BluetoothLeAdvertiser advertiser;
    private SbmNrfUartService uartService = null; // BLE service instance (nrf SBM UART)
    private AppPrefs preferences;        // local preferences storage
    /**
     * True from the connect call in the MtagAdv branch until a GATT disconnect, a force
     * disconnect, an accepted RestartScan, the adapter turning off, or the 3-minute give-up; while
     * it is true no new connect is started.
     */
    private AtomicBoolean connecting;          // connecting flag

    /**
     * Holds per-bike JSON such as the last location and the geofence read back by the LocationData
     * branch.
     */
    private SmartBikeStore locationStore;    // stores SBM + location data
    private int bleState = 21; // BLE connection state: 20 connected, 21 disconnected
    /**
     * Set to 1 on the GATT-connected event and 0 on disconnect; start and stop writes are sent
     * only while it is 1.
     */
    private int servicesReadyState = 0; // services discovered flag

    private long stopServicesPeriod = 0;         // delay before stop services
    private long wifiRestartPeriod = 0;         // delay before wifi restart
    /**
     * Once true, the 180 s give-up in the MtagAdv branch no longer closes the UART service.
     */
    private boolean mtagConnecting = false; // state flag
    /**
     * Epoch seconds, stamped on connect and on services discovered.
     */
    private long lastScanTime = 0;          // last mtag detection time
    private String connectedAddress = "";    // last known SBM address
    /**
     * When false, the next vinwritten broadcast is swallowed without a callback and this is set
     * back to true.
     */
    private boolean vinWriteEnabled = true;     // whether the VIN write result is reported
    private String dfuFilePath = "";        // DFU firmware file path
    /**
     * dfuScope and dfuUri are read by the initiateDFU branch only when dfuRetry is 0.
     */
    private Integer dfuScope;             // DFU scope cache
    private Uri dfuUri;              // DFU Uri cache
    /**
     * Set to 0 in onCreate; while it is 0 the initiateDFU branch creates the notification channel
     * and sets the zip and scope, otherwise the initiator starts without them.
     */
    private int dfuRetry;               // DFU retry count
    /**
     * Milliseconds, stamped when the DFU process starts; each logged duration is the current time
     * minus this.
     */
    private long dfuStartTime;

    /**
     * Plain Binder with no members beyond its constructor.
     */
    public class ServiceBinder extends Binder {
        public ServiceBinder() {
        }
    }

    // Bluetooth adapter state receiver; restarts scanning when the adapter is back ON
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state comes from the adapter at delivery time, not from the intent's extras;
            // since getState returns one value, at most one of the four branches runs per
            // delivery.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.d("BluetoothAdapter", "OFF");
                    if (uartService != null) {
                        Log.d("mBluetoothGatt", "Disconnecting");
                        mtagConnecting = false;
                        connecting.set(false);
                        advCheckHandler.removeCallbacks(advWatchdog);
                        // After the adapter goes off with a bound UART service, the connecting
                        // flags are cleared and the watchdog stopped, and disconnectCheck is
                        // queued to run 5 s later on the background thread.
                        manualDisconnectHandler.postDelayed(disconnectCheck, 5000L);
                    }
                }

                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    Log.d("BluetoothAdapter", "ON");
                    // A new scanner instance replaces the old reference each time the adapter
                    // comes back on; the watchdog is kicked first with a fresh timestamp so its
                    // immediate check does not warn.
                    bleScanner = new BleScanManager(SbmService.this);
                    if (!scanInProgress) {
                        lastAdvCheck = System.currentTimeMillis() / 1000;
                        advWatchdog.run();
                    }
                    bleScanner.startScanAfterEnable();
                }
                // During TURNING_OFF the link is asked to disconnect while the radio is still
                // usable.
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    Log.d("BluetoothAdapter", "TURNING OFF");
                    if (uartService != null) {
                        uartService.disconnect();
                    }
                }
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    Log.d("BluetoothAdapter", "TURNING ON");
                }
            }
        }
    };

    /**
     * Forwards DFU library events to SbmController.callback and shows toasts; registered in
     * onCreate and unregistered in onDestroy. Both abort and error report onDfuResult(false),
     * completion reports true.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d("DFU_connecting", deviceAddress);
            // Records the address the DFU library is talking to; cleared again in onDestroy and on
            // force disconnect.
            AppPrefs.dfuAddress = deviceAddress;
            if (SbmController.callback != null) {
                // Percent -1 with zero speeds and parts is reported before any real progress
                // arrives.
                SbmController.callback.onDfuProgress(-1, 0.0F, 0.0F, 0, 0);
            }
            Toast.makeText(getApplicationContext(), "Please Wait! SBM in Boot Loader Mode", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d("DFU_disconecting time", "" + (System.currentTimeMillis() - dfuStartTime));
            Log.d("DFU_disconnecting", deviceAddress);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Toast.makeText(getApplicationContext(), "Firmware update Aborted", Toast.LENGTH_LONG).show();
            Log.d("DFU_abortTime", "" + (System.currentTimeMillis() - dfuStartTime));
            Log.d("DFU_aborted", deviceAddress);
            if (SbmController.callback != null) {
                SbmController.callback.onDfuResult(false);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Toast.makeText(getApplicationContext(), "Your firmware update is completed!", Toast.LENGTH_LONG).show();
            if (SbmController.callback != null) {
                SbmController.callback.onDfuResult(true);
            }
            Log.d("DFU_complete time", "" + (System.currentTimeMillis() - dfuStartTime));
            Log.d("DFU_completed", deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // Starts the clock that the disconnect, abort, error and completion logs measure
            // against.
            dfuStartTime = System.currentTimeMillis();
            Log.d("DFU_starting", deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d("DFU_enabling", deviceAddress);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Toast.makeText(getApplicationContext(), "Error! Firmware update failed", Toast.LENGTH_LONG).show();
            Log.d("DFU_errorTime", "" + (System.currentTimeMillis() - dfuStartTime));
            Log.e("DFU_error", message + " " + deviceAddress + ", " + errorType);
            if (SbmController.callback != null) {
                SbmController.callback.onDfuResult(false);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d("DFU_validating", deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                      int currentPart, int partsTotal) {
            if (SbmController.callback != null) {
                // Passes the library's figures through unchanged, so percent runs over the range
                // the library reports.
                SbmController.callback.onDfuProgress(percent, speed, avgSpeed, currentPart, partsTotal);
            }
            Log.d("DFU progress",
                    "progress: " + percent + "% speed: " + speed + " average speed: " + avgSpeed
                    + "current part, total part:" + currentPart + " " + partsTotal);
        }
    };

    /**
     * Lists the six action strings the UART service broadcasts; gattReceiver compares against the
     * same literals, so a change to one must be made in both places.
     */
    private static IntentFilter createGattIntentFilter() {
        IntentFilter gattIF = new IntentFilter();

        gattIF.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        gattIF.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        gattIF.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        gattIF.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        gattIF.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        gattIF.addAction("com.nordicsemi.nrfUART.ACTION_SMARTBIKE_DATA_AVAILABLE");
        return gattIF;
    }

    /**
     * Builds all shared state before anything can use it: collections, the background thread and
     * its handlers, stores, receivers, the foreground notification and the UART binding. It then
     * starts the upload, periodic and scan-restart runnables, restores a stored geofence and
     * pushes the stored geofence and RSSI settings to the command path.
     */
    @Override
    public void onCreate() {
        Log.d("versionCheck", "1.9.231498");

        // initialize core data structures
        sensorDataByAddress = new HashMap<>();
        allowedAddresses = new ArrayList<>();
        scanAddresses = new ArrayList<>();
        scanAddresses.add("F0:30:18:C9:06:70");
        allowedAddresses.add("F0:30:18:C9:06:70");
        // start background thread for service jobs
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        // Kept in a field because onDestroy quits it and startPeriodicTasksRunnable builds
        // replacement handlers on its looper.
        handlerThread = thread;
        thread.start();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        preferences = new AppPrefs(getApplicationContext());
        // The adapter reference is used by the adapter-state receiver, the MtagAdv connect check
        // and disconnectCheck.
        bluetoothAdapter = bluetoothManager.getAdapter();
        locationStore = new SmartBikeStore(this);
        connecting = new AtomicBoolean(false);
        mtagAdvPaused = new AtomicBoolean(false);
        // The handlers must exist before restartScan and the receivers below, since those post to
        // them or remove callbacks from them.
        restartHandler = new Handler(handlerThread.getLooper());
        uploadHandler = new Handler(handlerThread.getLooper());
        wifiRestartHandler = new Handler(handlerThread.getLooper());
        stopServicesHandler = new Handler(handlerThread.getLooper());
        advCheckHandler = new Handler(handlerThread.getLooper());
        manualDisconnectHandler = new Handler(handlerThread.getLooper());
        tagLastSeen = new HashMap<>();
        iotUploader = new CloudUploader(this);
        dataStore = new IotDatabase(this);
        locationCollector = new AppStateHelper(this);
        locationCollector.start();
        tagRecords = new HashMap<>();
        // Only posts to restartHandler; the scanner is created and started later on the background
        // thread.
        restartScan();
        // register command filters
        registerCommandFilters();
        // Called from onCreate so the service is in the foreground from the start.
        startForegroundNotification();
        // Until the UART service binds, uartService is null and the command branches skip their
        // writes.
        bindUartAndRegister();
        // Must run before the posts below: uploadRunnable and startPeriodicTasksRunnable read
        // uploadIntervalMs, wifiRestartPeriod and stopServicesPeriod, which are 0 until this runs.
        loadUploadConfig();
        // init geofence client and scheduled uploads
        geofencingClient = GeofenceServices.getClient(this);
        // The first upload runs as soon as the background thread picks it up; the runnable then
        // reschedules itself.
        uploadHandler.post(uploadRunnable);
        Log.d("period", "" + stopServicesPeriod);

        // Starts the Wi-Fi restart and stop-services chains, each of which first fires one full
        // period later.
        restartHandler.post(startPeriodicTasksRunnable);
        // First scan-restart check after 60 s, then every 60 s.
        restartHandler.postDelayed(scanRestartRunnable, 60000);
        dfuRetry = 0;
        Log.d("onCreateTagLink", "TagLinkServiceStarted " + System.currentTimeMillis() + " " + AppUtils.currentTimestamp());

        // Restores a fence saved by the set-geofence command after the service restarts. It uses
        // fixed id "9000", an expiry of 600000000 ms (about 6.9 days) and the stored strings, and
        // adds it after a 3 s delay.
        if (preferences.hasKey(AppPrefs.KEY_GEOFENCE_LAT) && !AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_LAT).equals("")) {
            String latitude2 = AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_LAT);
            String longitude2 = AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_LNG);
            String radius2 = AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_RADIUS);

            geofences = new ArrayList<>();
            geofences.add(new GeofenceRegion.Builder()
                    .setRequestId("9000")
                    .setCircularRegion(Float.parseFloat(latitude2), Float.parseFloat(longitude2), Float.parseFloat(radius2))
                    .setExpirationDuration(600000000L)
                    .setTransitionTypes(3)
                    .build());
            AppUtils.runDelayedSeconds(3, new AppUtils.Callback() {
                @Override
                public void call() {
                    geofencingClient.addGeofences(geofences, getGeofencePendingIntent());
                }
            });
        }
        // Runs after registerCommandFilters, so the status and RSSI broadcasts it sends reach
        // commandReceiver, which forwards them to the bike only if it is already connected.
        broadcastGeofenceStatus();
        // register BLE adapter state receiver
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Paired with the unregister call in onDestroy; dfuListener also relies on
        // SbmController.callback being set for its reports.
        DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
        initAdvertiser();
    }

    /**
     * updateState stores the new state in a static volatile field and calls notifyAll on the lock,
     * waking any thread waiting on it. Autoboxing 10 yields the cached Integer, so every instance,
     * including the throwaway ones created in this service, synchronises on one shared object.
     */
    public static class ConnectionNotifier {
        private static volatile String currentState;
        final static ExecutorService executor = Executors.newSingleThreadExecutor();
        final Integer lock = 10;

        public void updateState(String newState) {
            synchronized (lock) {
                currentState = newState;
                lock.notifyAll();
                System.out.println("ConnectionState " + currentState);
            }
        }

    }

    /**
     * Hands out the method-less ServiceBinder; binding does not start any work beyond what
     * onCreate already did.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Tears down in roughly the reverse order of onCreate: notifications, location collector,
     * scanner, RSSI timer, geofence, handler callbacks, background thread, static connection
     * state, receivers and finally the UART binding and link.
     */
    @Override
    public void onDestroy() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        locationCollector.stop();
        Log.d("Taglink", "onDestroy");
        if (bleScanner != null) {
            Log.d("stoppingBleScan:", "true");
            bleScanner.stopBleScan();
            bleScanner = null;
        }

        if (rssiTimer != null) {
            rssiTimer.cancel();
            rssiTimer.purge();
        }

        geofencingClient.removeGeofences(getGeofencePendingIntent());
        uploadHandler.removeCallbacks(uploadRunnable);
        wifiRestartHandler.removeCallbacks(wifiRestartRunnable);
        stopServicesHandler.removeCallbacks(stopServicesRunnable);
        restartHandler.removeCallbacks(scanRestartRunnable);
        advCheckHandler.removeCallbacks(advWatchdog);
        // Any runnable still queued, such as a pending disconnectCheck, is dropped when the thread
        // quits; the callbacks above are removed first.
        handlerThread.quit();
        // Static connection state is reset here so other components that read AppPrefs see the
        // bike as disconnected after the service stops.
        AppPrefs.sbmConnected = false;
        AppPrefs.sbmDisconnected = true;
        AppPrefs.connectedSbmAddress = null;
        AppPrefs.dfuAddress = "";
        AppPrefs.encryptionKey = "";
        new ConnectionNotifier().updateState("Disconnected");
        AppPrefs.pendingConnectionEvent = null;

        // Disconnect and release service resources
        unregisterReceiver(bluetoothStateReceiver);
        // The three unregister calls share one try, so an exception in the first two skips the
        // ones after it; the exception is only logged.
        try {
            LocalBroadcast.getInstance(this).unregisterReceiver(commandReceiver);
            LocalBroadcast.getInstance(this).unregisterReceiver(gattReceiver);
            DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
        }
        catch (Exception ignored) {
            Log.e("nRFUART", ignored.toString());
        }
        // Unbinds before disconnecting, but the local uartService reference is still used below
        // and only then cleared.
        unbindService(uartConnection);

        if (uartService != null) {
            uartService.disconnect();
            uartService.stopSelf();
        }
        uartService = null;

        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent carries
     * no commands, since everything is driven by broadcasts.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    // Service connection to the SBM UART library
    private ServiceConnection uartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The bound UART service becomes available only here; every write path checks
            // uartService for null before this point.
            uartService = ((SbmNrfUartService.LocalBinder) rawBinder).getService();
            Log.d("nRFUART", "onServiceConnected mService= " + uartService);
            // If the UART service cannot initialise Bluetooth, this whole service stops itself.
            if (!uartService.initialize()) {
                Log.e("nRFUART", "Unable to initialize Bluetooth");
                stopSelf();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d("close", "5");
            // Closes the UART service and drops the reference when the binding is lost.
            uartService.close();
            Log.d("NRFUART", "disconnected");
            uartService = null;
        }
    };

    // Broadcast receiver for SBM GATT events
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String deviceId = intent.getStringExtra("deviceId");
            // Every GATT event must carry a deviceId extra; intents without one are dropped before
            // any branch runs.
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }

            if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED".equals(action)) {
                // The connected event is acted on only while sbmConnected is true, which the
                // MtagAdv branch sets just before calling connect; otherwise it falls through to
                // checks that cannot match this action.
                if (AppPrefs.sbmConnected) {
                    bleState = 20;
                    servicesReadyState = 1;
                    lastRestartScan = 0;
                    // Looks up tagRecords by deviceId, an entry created by addTagRecord when the
                    // connect began.
                    Log.d("Bluetooth", "Gatt_Connected " + tagRecords.get(deviceId).address + " " + AppUtils.currentTimestamp());
                    if (SbmController.callback != null) {
                        SbmController.callback.onTimeout();
                    }
                    connectedAddress = deviceId;
                    Intent broadcastTag = new Intent("connected_sbm");
                    LocalBroadcast.getInstance(SbmService.this).sendBroadcast(broadcastTag);
                    AppPrefs.connectedSbmAddress = deviceId;
                    // Starts the one-second RSSI and location tick; the disconnected branch
                    // cancels it.
                    startRssiTimer();
                    updateLocation(deviceId);
                    connectedAt = System.currentTimeMillis();
                    mtagConnecting = true;
                    lastScanTime = System.currentTimeMillis() / 1000;
                    scanInProgress = false;
                    // The advert watchdog is stopped while the link is up; the disconnected branch
                    // restarts it.
                    advCheckHandler.removeCallbacks(advWatchdog);
                    new ConnectionNotifier().updateState("Connected");
                    AppPrefs.pendingConnectionEvent = null;
                    return;
                }
            }
            if ("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED".equals(action)) {
                AppPrefs.sbmConnected = false;
                AppPrefs.sbmDisconnected = false;
                bleState = 21;
                servicesReadyState = 0;
                if (SbmController.callback != null) {
                    SbmController.callback.onOpen();
                    SbmController.callback.onBikeState(SbmController.BikeState.BIKE_STATE_UNKNOWN);
                    SbmController.callback.onProximity(SbmController.ProximityState.NOT_SEEN);

                }
                AppPrefs.pendingConnectionEvent = null;
                Log.d("SBM Bluetooth", "Gatt_Disconnected " + deviceId);
                Intent broadcastTag = new Intent("disconnectsbm");
                LocalBroadcast.getInstance(SbmService.this).sendBroadcast(broadcastTag);
                // Records a location for the address that was connected before it is cleared
                // below.
                updateLocation(connectedAddress);
                connecting.set(false);
                Log.d("close", "4");

                uartService.close();
                connectedAddress = "";
                mtagConnecting = false;
                // bikeState is reset before the upload task is built, so the task records state
                // "-1" with a third argument of "-1".
                AppPrefs.bikeState = -1;
                AppPrefs.firmwareVersion = "";
                manualDisconnectHandler.removeCallbacks(disconnectCheck);
                ConnectionNotifier connectionNotifier = new ConnectionNotifier();
                connectionNotifier.updateState("Disconnected");
                new TagUploadTask(deviceId, String.valueOf(AppPrefs.bikeState), String.valueOf(-1)).execute();
                // After a disconnect, the watchdog is restarted and scanning resumes so the next
                // advert from the bike can trigger a new connect.
                if (!scanInProgress) {
                    lastAdvCheck = System.currentTimeMillis() / 1000;
                    advWatchdog.run();
                }
                if (bleScanner != null) {
                    bleScanner.startScanAfterEnable();
                }
                try {
                    if (rssiTimer != null) {
                        Log.d("readRssi", "cancel");
                        rssiTimer.cancel();
                        rssiTimer.purge();
                        rssiTimer = null;
                    }
                } catch (Exception e) {
                    Log.d("timer exception", "" + e.getMessage());
                }
                return;
            }
            // Handled only when the stored record for this device has a non-empty address; the
            // notification on the bike status characteristic is enabled 3 s later.
            if ("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action) && !TextUtils.isEmpty(tagRecords.get(deviceId).address)) {
                servicesDiscoveredAt = System.currentTimeMillis();
                mtagConnecting = true;
                lastScanTime = System.currentTimeMillis() / 1000;
                connectedAddress = deviceId;
                Log.d("currentTick", "" + tagRecords.get(deviceId).tick);
                AppUtils.runDelayedSeconds(3, new AppUtils.Callback() {
                    @Override
                    public void call() {
                        uartService.enableNotification(SbmNrfUartService.SBM_SERVICE, SbmNrfUartService.BIKE_STATUS_CHARACTERISTIC);
                    }
                });
                return;
            }
            if ("com.nordicsemi.nrfUART.ACTION_SMARTBIKE_DATA_AVAILABLE".equals(action)) {
                if (AppPrefs.sbmConnected) {
                    final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    // The payload bytes are folded big-endian by parseBikeState; for example a
                    // single byte 3 gives state 3.
                    int bikeState = parseBikeState(txValue);
                    // The task receives the previous AppPrefs.bikeState as its state and the newly
                    // parsed state as its third argument.
                    new TagUploadTask(AppPrefs.connectedSbmAddress, String.valueOf(AppPrefs.bikeState), String.valueOf(bikeState)).execute();
                    // Must run before AppPrefs.bikeState is overwritten, because it compares the
                    // old state with the new one.
                    sendLocationOnStateChange(AppPrefs.bikeState, bikeState);
                    AppPrefs.bikeState = bikeState;
                    // A reply to a checkIgnition request: states 2, 4 and 5 add IgnitionOn=true,
                    // and the broadcast replaces the state callback.
                    if (intent.hasExtra("checkIgnition")) {
                        Intent broadcastTag = new Intent("ignitionChecked");
                        if (bikeState == 2 || bikeState == 4 || bikeState == 5) {
                            broadcastTag.putExtra("IgnitionOn", true);
                        }

                        LocalBroadcast.getInstance(SbmService.this).sendBroadcast(broadcastTag);
                        return;
                    } else {
                        AppPrefs.sbmDisconnected = true;
                        // States 2 and 4 both map to started, and 0, 1, 3, 5 and 6 each have their
                        // own message; any other value sets no message and sends no callback,
                        // leaving the previous message in place.
                        if (AppPrefs.bikeState == 2 || AppPrefs.bikeState == 4) {
                            AppPrefs.bikeStatusMessage = "Bike Started";
                            if (SbmController.callback != null) {
                                SbmController.callback.onBikeState(SbmController.BikeState.BIKE_STATE_STARTED);
                            }
                        } else if (AppPrefs.bikeState == 1) {
                            AppPrefs.bikeStatusMessage = "Bike Unlocked";
                            if (SbmController.callback != null) {
                                SbmController.callback.onBikeState(SbmController.BikeState.BIKE_STATE_UNLOCKED);
                            }
                        } else if (AppPrefs.bikeState == 0) {
                            AppPrefs.bikeStatusMessage = "Move closer to bike to start it";
                            if (SbmController.callback != null) {
                                SbmController.callback.onBikeState(SbmController.BikeState.MOVE_CLOSER_TO_BIKE);
                            }
                        } else if (AppPrefs.bikeState == 3) {
                            AppPrefs.bikeStatusMessage = "Bike Stopped";
                            if (SbmController.callback != null) {
                                SbmController.callback.onBikeState(SbmController.BikeState.BIKE_STATE_STOPPED);
                            }
                        } else if (AppPrefs.bikeState == 5) {
                            AppPrefs.bikeStatusMessage = "Bike will lock at Ignition Off";
                            if (SbmController.callback != null) {
                                SbmController.callback.onBikeState(SbmController.BikeState.BIKE_WILL_LOCK_AT_IGNITION_OF);
                            }
                        } else if (AppPrefs.bikeState == 6) {
                            AppPrefs.bikeStatusMessage = "Low Vehicle Battery";
                            if (SbmController.callback != null) {
                                SbmController.callback.onBikeState(SbmController.BikeState.LOW_VEHICLE_BATTERY);
                            }
                        }
                    }
                }
            }

            // A device without the UART service is disconnected and its assignment flag cleared.
            if ("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART".equals(action)) {
                Log.d("nRFUART", "Device doesn't support UART. Disconnecting");
                tagAssigned = false;
                if (uartService != null) {
                    uartService.disconnect();
                }
            }
        }
    };

    /**
     * Runs 5 s after the adapter goes off; if the adapter is still off and sbmConnected is still
     * true, it broadcasts the GATT-disconnected action. Exceptions are only logged.
     */
    private Runnable disconnectCheck = new Runnable() {
        @Override
        public void run() {
            try {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF && AppPrefs.sbmConnected) {
                    Log.d("ManuallyDisconnecting", "true");
                    Intent broadcastTag = new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
                    LocalBroadcast.getInstance(SbmService.this.getApplicationContext()).sendBroadcast(broadcastTag);
                }
            } catch (Exception e) {
                Log.e("Fetching Record Key", e.toString());
            }
        }
    };

    /**
     * Every action is tested with its own if, so only an early return stops later checks; each
     * action handled here must also be listed in registerCommandFilters.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Arrives every 10 minutes from stopServicesRunnable; nothing beyond the log happens
            // for it.
            if ("StopServices".equals(intent.getAction())) {
                Log.d("StoppingServices", "true");

            }
            // validity is in minutes. For example "30" gives a fence expiry of 1800000 ms and a
            // stored end of now plus 1800000 ms. The status broadcast sent below carries the raw
            // minutes to the bike through the intent_status_geofence branch.
            if ("intent_set_geofence".equals(intent.getAction())) {
                String latitude = intent.getStringExtra("latitude");
                String longitude = intent.getStringExtra("longitude");
                String radius = intent.getStringExtra("radius");
                String validity = intent.getStringExtra("validity");
                geofences = new ArrayList<>();
                geofences.add(new GeofenceRegion.Builder()
                        .setRequestId("9000")
                        .setCircularRegion(Float.parseFloat(latitude), Float.parseFloat(longitude), Float.parseFloat(radius))
                        .setExpirationDuration(Long.parseLong(validity) * 60 * 1000)
                        .setTransitionTypes(3)
                        .build());
                geofencingClient.addGeofences(geofences, getGeofencePendingIntent());
                // Kept for the breach check below and for the restart: the fence, and its end in
                // epoch milliseconds.
                preferences.put(AppPrefs.KEY_GEOFENCE_LAT, latitude);
                preferences.put(AppPrefs.KEY_GEOFENCE_LNG, longitude);
                preferences.put(AppPrefs.KEY_GEOFENCE_RADIUS, radius);
                // The stored end time is what broadcastGeofenceStatus compares against on the next
                // start.
                preferences.putLong(AppPrefs.KEY_GEOFENCE_VALIDITY, System.currentTimeMillis() + Long.parseLong(validity) * 60 * 1000);
                Intent broadcastTag = new Intent("intent_validity_geofence");
                broadcastTag.putExtra("value", 0);
                LocalBroadcast.getInstance(SbmService.this.getApplicationContext()).sendBroadcast(broadcastTag);


                Intent broadcastTag2 = new Intent("intent_status_geofence");
                broadcastTag2.putExtra("value", Long.parseLong(validity));
                LocalBroadcast.getInstance(SbmService.this.getApplicationContext()).sendBroadcast(broadcastTag2);
                // After 4 s, if a current location is known, the stored fence is checked against
                // it, which sends a breach value of 0 or 1 to the bike.
                AppUtils.runDelayedSeconds(4, new AppUtils.Callback() {
                    @Override
                    public void call() {
                        System.out.println("inDelaybreach");
                        if (!AppPrefs.longitude.equals("")) {
                            System.out.println("inDelaybreach");
                            String latitude2 = AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_LAT);
                            String longitude2 = AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_LNG);
                            String radius2 = AppPrefs.getStoredString(AppPrefs.KEY_GEOFENCE_RADIUS);
                            String beaconLat = AppPrefs.latitude;
                            String beaconLong = AppPrefs.longitude;
                            String accuracy = AppPrefs.accuracy;
                            if (radius2 != null && !radius2.equals("")) {
                                checkGeofence(Double.parseDouble(latitude2), Double.parseDouble(longitude2), Double.parseDouble(radius2), Double.parseDouble(beaconLat), Double.parseDouble(beaconLong), Double.parseDouble(accuracy));
                            }

                        } else {

                            Log.d("SET_GEOFENCE", "Location not found");
                        }
                    }
                });

            }
            // Written only when connected, with the link up and services ready. A value of 1
            // writes {1} and anything else writes {0}; a missing extra defaults to 1.
            if ("BikeStartStopStatus".equals(intent.getAction())) {
                if (AppPrefs.sbmConnected) {
                    int bikeState = intent.getIntExtra("value", 1);
                    if (bleState == 20) {
                        if (servicesReadyState == 1) {
                            if (bikeState == 1) {
                                byte[] payload = new byte[]{1};
                                if (uartService != null) {
                                    uartService.writeCharacteristic(SbmNrfUartService.SBM_SERVICE, SbmNrfUartService.START_STOP_CHARACTERISTIC, payload);
                                }
                            } else {
                                byte[] payload = new byte[]{0};
                                if (uartService != null) {
                                    uartService.writeCharacteristic(SbmNrfUartService.SBM_SERVICE, SbmNrfUartService.START_STOP_CHARACTERISTIC, payload);
                                }
                            }
                        } else {
                            System.out.println("Services is not discovered");
                        }
                    }
                }
            }
            // Only records the address; the connect itself happens later, when an MtagAdv from
            // this address with non-zero flags arrives.
            if ("connect_sbm".equals(intent.getAction())) {
                String tagname = intent.getStringExtra("sbmTag");
                // The bike's adverts are matched against this address in MtagAdv.
                AppPrefs.connectedSbmAddress = tagname;
            }
            if ("initiateDFU".equals(intent.getAction())) {
                final String mDeviceAddress = intent.getStringExtra("deviceAddress");
                // Without the extra, the path from the previous request is reused.
                if (intent.hasExtra("mDFUFilePath")) {
                    dfuFilePath = intent.getStringExtra("mDFUFilePath");
                }

                Log.d("starting_dfu", "check " + mDeviceAddress + " " + dfuFilePath + " " + dfuScope);
                // The initiator asks for a receipt notification every 12 packets, does not force
                // DFU or keep the bond, and allows the buttonless secure DFU service.
                final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress).setDeviceName(mDeviceAddress)
                        .setKeepBond(false)
                        .setForceDfu(false)
                        .setPacketsReceiptNotificationsEnabled(true)
                        .setPacketsReceiptNotificationsValue(12)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                // Zip and scope are set only while dfuRetry is 0; the scope is applied only when
                // dfuScope has been set.
                if (dfuRetry == 0) {
                    Log.d("break3", "check " + mDeviceAddress + " " + dfuFilePath + " " + dfuScope);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
                    }
                    starter.setZip(dfuUri, dfuFilePath);
                    if (dfuScope != null) {
                        starter.setScope(dfuScope);
                    }
                }

                starter.start(getApplicationContext(), DfuService.class);
            }
            // Re-broadcast as BikeStartStopStatus, so the same connected and services-ready checks
            // apply; a missing value defaults to 0, which sends the {0} payload.
            if ("changeStateOfBike".equals(intent.getAction())) {
                int bikeState = intent.getIntExtra("value", 0);
                Intent broadcastTag = new Intent("BikeStartStopStatus");
                broadcastTag.putExtra("value", bikeState);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag);

            }
            // Reports the firmware version only when one has been stored.
            if ("firmwareversionreceieved".equals(intent.getAction())) {
                if (SbmController.callback != null) {
                    if (!AppPrefs.firmwareVersion.equals("")) {
                        SbmController.callback.onMessage(AppPrefs.firmwareVersion);
                    }
                }
            }
            // Reported as a BikeError with code 501.
            if ("failedToChangeTheStateOfBike".equals(intent.getAction())) {
                AppPrefs.sbmDisconnected = true;
                if (SbmController.callback != null) {
                    BikeError bikeError = new BikeError(501, "OPERATION_FAILED | Failed to Change the State of the Bike");
                    SbmController.callback.onResult(bikeError);
                }

            }
            // The key fob hex string is converted to bytes and written only when it is non-empty
            // and the UART service is bound.
            if ("add_keyfob".equals(intent.getAction())) {
                if (intent.hasExtra("Keyfob")) {
                    String keyFob = intent.getStringExtra("Keyfob");
                    if (uartService != null) {
                        if (keyFob != null && !keyFob.isEmpty()) {
                            Log.d("SendingKeyFob", keyFob + "confrim");
                            uartService.writeCharacteristic(SbmNrfUartService.KEYFOB_SERVICE, SbmNrfUartService.KEYFOB_CHARACTERISTIC, AppUtils.hexToBytes(keyFob));
                        }
                        Log.d("PairingStarted", keyFob + "notconfirm");

                    }
                }

            }
            if ("checkIgnition".equals(intent.getAction())) {
                if (uartService != null) {
                    uartService.checkIgnition();
                }
            }
            if ("sendlearnmode".equals(intent.getAction())) {
                if (uartService != null) {
                    if (intent.hasExtra("learnWrite")) {
                        // learnMode is "0" plus the extra, so "1" becomes "01" (lockEnabled null),
                        // "5" becomes "05" (true), and any other value, such as "12" giving "012",
                        // sets false.
                        uartService.learnMode = "0" + intent.getStringExtra("learnWrite");
                        vinWriteEnabled = intent.getBooleanExtra("isCallbackRequired", true);
                        if (uartService.learnMode.equalsIgnoreCase("01")) {
                            lockEnabled = null;
                        } else if (uartService.learnMode.equalsIgnoreCase("05")) {
                            lockEnabled = true;
                        } else {
                            lockEnabled = false;

                        }
                        // The extra is also parsed as one signed byte, so it must lie in
                        // -128..127; for example "5" writes the payload {5}.
                        byte[] payload = {Byte.parseByte(intent.getStringExtra("learnWrite"))};
                        uartService.writeCharacteristic(SbmNrfUartService.SBM_SERVICE, SbmNrfUartService.LEARN_MODE_CHARACTERISTIC, payload);
                    }


                }
            }
            // Maps the learn-mode result to a callback. On failure (a failed_VIN extra), null
            // gives onDisconnected and otherwise onConnected. On success, null gives onStarted,
            // true gives LearnMode.DISABLE and false gives LearnMode.ENABLE.
            if ("vinwritten".equals(intent.getAction())) {
                if (!vinWriteEnabled) {
                    vinWriteEnabled = true;
                    return;
                } else {
                    if (intent.hasExtra("failed_VIN")) {
                        if (lockEnabled == null) {
                            if (SbmController.callback != null) {
                                SbmController.callback.onDisconnected();
                            }
                        } else {
                            if (SbmController.callback != null) {
                                SbmController.callback.onConnected();
                            }
                            lockEnabled = null;
                        }
                    } else {
                        // On success, lockEnabled is cleared only when a callback is set.
                        if (SbmController.callback != null) {
                            if (lockEnabled == null) {
                                SbmController.callback.onStarted();
                            } else {
                                if (lockEnabled) {
                                    SbmController.callback.onLearnMode(SbmController.LearnMode.DISABLE);
                                } else {
                                    SbmController.callback.onLearnMode(SbmController.LearnMode.ENABLE);
                                }
                                lockEnabled = null;
                            }
                        }
                    }
                }
            }

            // Clears connection state right away, without waiting for a GATT event, and returns so
            // no later branch runs for this intent.
            if ("forcedisconnect".equals(intent.getAction())) {
                AppPrefs.sbmConnected = false;
                bleState = 21;
                servicesReadyState = 0;
                Log.d("Bluetooth", "Gatt_FORCE Disconnecting " + System.currentTimeMillis());
                connecting.set(false);
                Log.d("close", "4");
                if (uartService != null) {
                    uartService.disconnect();
                }
                connectedAddress = "";
                mtagConnecting = false;
                AppPrefs.sbmDisconnected = true;
                AppPrefs.connectedSbmAddress = null;
                AppPrefs.dfuAddress = "";
                AppPrefs.encryptionKey = "";
                ConnectionNotifier connectionNotifier = new ConnectionNotifier();
                connectionNotifier.updateState("Disconnected");
                AppPrefs.pendingConnectionEvent = null;
                return;
            }


            if ("intent_status_geofence".equals(intent.getAction())) {
                if (AppPrefs.sbmConnected) {
                    long validity = intent.getLongExtra("value", 0);
                    // The minutes are packed little-endian into two bytes, so only the low 16 bits
                    // are sent. Example: 300 (0x012C) gives {0x2C, 0x01}, and 0 is sent as the
                    // single byte {0}.
                    byte[] payload = {(byte) (validity & 0xFF), (byte) ((validity >> 8) & 0xFF)};
                    if (bleState == 20) {
                        if (validity == 0) {
                            byte[] payload2 = new byte[]{0};
                            if (uartService != null) {
                                uartService.writeCharacteristic(SbmNrfUartService.GEOFENCE_SERVICE, SbmNrfUartService.GEOFENCE_STATUS_CHARACTERISTIC, payload2);
                            }

                        } else {
                            if (uartService != null) {
                                uartService.writeCharacteristic(SbmNrfUartService.GEOFENCE_SERVICE, SbmNrfUartService.GEOFENCE_STATUS_CHARACTERISTIC, payload);
                            }
                        }
                    }
                }
            }

            // A value of 1 writes {1} and 0 writes {0}; any other value writes nothing.
            if ("intent_breach_geofence".equals(intent.getAction())) {
                if (AppPrefs.sbmConnected) {
                    int breached = intent.getIntExtra("value", 0);
                    if (bleState == 20) {
                        if (breached == 1) {
                            byte[] payload = new byte[]{1};
                            if (uartService != null) {
                                uartService.writeCharacteristic(SbmNrfUartService.SBM_SERVICE, SbmNrfUartService.GEOFENCE_BREACH_CHARACTERISTIC, payload);
                            }
                        } else if (breached == 0) {
                            byte[] payload = new byte[]{0};
                            if (uartService != null) {
                                uartService.writeCharacteristic(SbmNrfUartService.SBM_SERVICE, SbmNrfUartService.GEOFENCE_BREACH_CHARACTERISTIC, payload);
                            }
                        }
                    }
                }
            }

            if ("BikeRssiUpdated".equals(intent.getAction())) {
                if (AppPrefs.sbmConnected) {
                    long rssi = intent.getLongExtra("value", 0);
                    // The threshold is packed little-endian into two bytes. Example: -90 becomes
                    // 0xFFA6, sent as {0xA6, 0xFF}; a value of exactly 1 is sent as the single
                    // byte {1}.
                    byte[] payload = {(byte) (rssi & 0xFF), (byte) ((rssi >> 8) & 0xFF)};
                    if (bleState == 20) {
                        if (rssi == 1) {
                            byte[] payload2 = new byte[]{1};
                            if (uartService != null) {
                                uartService.writeCharacteristic(SbmNrfUartService.RSSI_SERVICE, SbmNrfUartService.RSSI_THRESHOLD_CHARACTERISTIC, payload2);
                            }

                        } else {
                            if (uartService != null) {
                                uartService.writeCharacteristic(SbmNrfUartService.RSSI_SERVICE, SbmNrfUartService.RSSI_THRESHOLD_CHARACTERISTIC, payload);
                            }
                        }
                    }
                }
            }
            // Triggered every second by the RSSI timer while connected.
            if ("BikeRssiStatus".equals(intent.getAction())) {
                if (uartService != null) {
                    uartService.readRemoteRssi();
                }
            }
            if ("SmartBikeAdv".equals(intent.getAction())) {
                SmartAdvExtras advSensorObject = intent.getParcelableExtra("SmartAdvExtrs");
                System.out.println("new_rssi" + advSensorObject.getRssi());
                updateLocation(advSensorObject.getAddress());
            }
            if ("BikeRssi".equals(intent.getAction())) {
                int rssi = intent.getIntExtra("rssi", 1);
                // Integer averaging with the previous estimate, with the result truncated toward
                // zero. Example: -70 and a reading of -61 give -131 / 2 = -65. A missing extra
                // counts as a reading of 1.
                bikeRssi = (bikeRssi + rssi) / 2;
                if (bikeRssi > -80) {
                    if (SbmController.callback != null) {
                        SbmController.callback.onProximity(SbmController.ProximityState.IN_RANGE);
                    }
                } else {
                    if (SbmController.callback != null) {
                        SbmController.callback.onProximity(SbmController.ProximityState.OUT_OF_RANGE);
                    }
                }

                String mac = intent.getStringExtra("mac");
                lastMtagSeen = System.currentTimeMillis() / 1000;
                updateLocation(mac);
            }
            if ("RestartScan".equals(intent.getAction())) {
                long epoch = System.currentTimeMillis() / 1000;

                // Throttled to once per 1800 s. Example: with the last restart at second 1000, a
                // request at 2700 (gap 1700) is ignored and one at 2801 is acted on.
                if ((epoch - lastRestartScan) > 1800) {
                    lastRestartScan = System.currentTimeMillis() / 1000;
                    if (uartService != null) {

                    }
                    mtagConnecting = false;
                    connecting.set(false);
                    bleScanner.stopBleScan();
                    bleScanner = new BleScanManager(SbmService.this);
                    if (!scanInProgress) {
                        lastAdvCheck = System.currentTimeMillis() / 1000;
                        advWatchdog.run();
                    }
                    bleScanner.startScanAfterEnable();
                }
            }
            // Only restarts an existing scanner; nothing happens before restartScan has created
            // one.
            if ("toStartScanner".equals(intent.getAction())) {
                if (bleScanner != null) {
                    Log.d("manuallyStaringScan", "true");
                    if (!scanInProgress) {
                        lastAdvCheck = System.currentTimeMillis() / 1000;
                        advWatchdog.run();
                    }
                    bleScanner.startScanAfterEnable();
                }
            }
            if ("sbmAlreadyDisconnected".equals(intent.getAction())) {
                if (SbmController.callback != null) {
                    SbmController.callback.onOpen();
                    SbmController.callback.onBikeState(SbmController.BikeState.BIKE_STATE_UNKNOWN);
                    SbmController.callback.onProximity(SbmController.ProximityState.NOT_SEEN);
                }
                Log.d("sbmDiscon", "SBM_ALREADY_DISCONNECTED");
            }
            if ("sasTokenExpired".equals(intent.getAction())) {
                if (SbmController.callback != null) {
                    SbmController.callback.onFailed();
                }
                Log.e("sasTokenExpired", "sendingCallbackToFlutterToStopServices");
            }
            // Any component can send advCheck to tell the watchdog an advert was seen.
            if ("advCheck".equals(intent.getAction())) {
                lastAdvCheck = System.currentTimeMillis() / 1000;
            }
            if ("bleToggleWarning".equals(intent.getAction())) {
                if (SbmController.callback != null) {
                    SbmController.callback.onTag("Disconnected status code is 257 which means we need to toggle the bluetooth of the device");
                }

            }
            // Handles one tag advert. A tick of 0 only clears the pause flag. Otherwise the advert
            // is forwarded as BikeRssi, a scan record is built and stored (throttled per tag),
            // and, if the address matches the selected bike and the flags are non-zero, a
            // connection is started.
            if ("MtagAdv".equals(intent.getAction())) {
                MTagScanData resultObject = intent.getParcelableExtra("MtagSensorExtra");
                if (resultObject != null) {
                    final String address = resultObject.getAddress();
                    lastMtagSeen = System.currentTimeMillis() / 1000;

                    if (resultObject.getTick() == 0) {
                        mtagAdvPaused.set(false);
                        return;
                    }
                    // The RSSI string must parse as an integer; it feeds the BikeRssi smoothing
                    // branch of this same receiver.
                    final Intent broadcastTag = new Intent("BikeRssi");
                    broadcastTag.putExtra("rssi", Integer.parseInt(resultObject.getRssi()));
                    broadcastTag.putExtra("mac", resultObject.getAddress());
                    LocalBroadcast.getInstance(context).sendBroadcast(broadcastTag);
                    SimpleDateFormat iotFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    MTagScanData tagPayload = new MTagScanData();
                    tagPayload.address = address;
                    String temperature = resultObject.getTemperature();
                    tagPayload.temperature = temperature;
                    // Only temperatures above 20.0 are kept in sensorDataByAddress; the scan
                    // record carries the raw string regardless.
                    if (temperature != null && !temperature.equals("")) {
                        if (Float.parseFloat(resultObject.getTemperature()) > 20.0F) {
                            TempSample sample = new TempSample();
                            sample.setTemperature(Float.parseFloat(resultObject.getTemperature()));
                            sample.setPayload(resultObject.getPayload());
                            sensorDataByAddress.put(resultObject.address, sample);
                        }
                    }
                    tagPayload.sequence = "" + resultObject.getSequence();
                    tagPayload.status = resultObject.getStatus();
                    tagPayload.setRssi("" + resultObject.getRssi());
                    tagPayload.setPayload(resultObject.getPayload());
                    tagPayload.setTimestamp(resultObject.timestamp);
                    // Location fields are added only when both cached coordinates are present;
                    // accuracy is parsed with them.
                    if (AppPrefs.latitude != null && !AppPrefs.latitude.equals("")) {
                        if (AppPrefs.longitude != null && !AppPrefs.longitude.equals("")) {
                            tagPayload.setLatitude(Double.parseDouble(AppPrefs.latitude));
                            tagPayload.setLongitude(Double.parseDouble(AppPrefs.longitude));
                            tagPayload.setAccuracy(Double.parseDouble(AppPrefs.accuracy));
                        }

                    }
                    try {
                        if (tagLastSeen.containsKey(address)) {

                            Date date = tagLastSeen.get(address);
                            // Timestamps are parsed with the "yyyy-MM-dd HH:mm:ss" pattern.
                            // Example: with the last stored record at 10:00:00, an advert at
                            // 10:02:00 (120000 ms) is not stored, while one at 10:02:16 (136000
                            // ms) is stored and becomes the new reference. A parse failure skips
                            // storing.
                            long diff = iotFormat.parse(resultObject.timestamp).getTime() - date.getTime();
                            if (diff > 135000) {
                                dataStore.saveMTagScanRecord(tagPayload, context);
                                tagLastSeen.put(address, iotFormat.parse(resultObject.timestamp));
                            }
                        } else {
                            dataStore.saveMTagScanRecord(tagPayload, context);
                            tagLastSeen.put(address, iotFormat.parse(resultObject.timestamp));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (resultObject.getTick() == 0) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // give up on a connection attempt that has been pending for more than 3 minutes
                        if (connecting.get()) {
                            if (System.currentTimeMillis() - lastConnectAttempt > 180000L) {
                                if (!mtagConnecting) {
                                    uartService.close();
                                    Log.d("SBM close", System.currentTimeMillis() + " " + lastConnectAttempt);
                                    connecting.set(false);
                                }
                            }
                        }
                        // Connects only when the advert's flags are non-zero, the address equals
                        // the one chosen through connect_sbm, no connect is pending and the
                        // adapter is on.
                        if (resultObject.getFlags() != 0) {
                            if (AppPrefs.connectedSbmAddress != null && AppPrefs.connectedSbmAddress.equals(address) && !connecting.get() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                                // Resets the record for this address; the stored log's counter, if
                                // any, is then copied onto the fresh record.
                                addTagRecord(address);
                                TagLog tagLog = dataStore.getTagLog(address);
                                // The counter is taken from the stored tag log's counter field when
                                // such a log exists.
                                if (tagLog != null) {
                                    tagRecords.get(address).counter = tagLog.counter;
                                    Log.d("mTagCounter", address + " " + tagLog.counter);
                                }
                                tagAssigned = true;
                                tagRecords.get(address).state = 4;
                                tagRecords.get(address).address = address;
                                tagRecords.get(address).type = resultObject.getType();
                                tagRecords.get(address).payload = resultObject.getPayload();
                                tagRecords.get(address).tick = resultObject.getTick();
                                lastConnectAttempt = System.currentTimeMillis();
                                tagAssigned = true;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Log.d("nRFUART", "MTAG_ADV_Trying to create a new connection.3 " + System.currentTimeMillis() + " " + AppUtils.currentTimestamp());
                                    if (uartService != null) {
                                        Log.d("SBM", "connect" + " " + address);
                                        connecting.set(true);
                                        // sbmConnected is set before connect so the GATT-connected
                                        // event passes the check in gattReceiver; scanning is
                                        // stopped before the connect call.
                                        AppPrefs.sbmConnected = true;
                                        bleScanner.stopBleScan();

                                        uartService.connect(address, AppPrefs.encryptionKey);

                                    } else {
                                        Log.d("nRFUART", "MTAG_ADV_Trying to create a new connection.4 null");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if ("MXLtagAdv".equals(intent.getAction())) {
            }
            if ("LocationData".equals(intent.getAction())) {
                LocationData locationData = intent.getParcelableExtra("Data");
                // The fence is stored per bike as JSON with "lat", "long" and "radius" keys, and
                // is looked up for the currently connected address.
                String bikeLoc = locationStore.getBikeValidityInMins(connectedAddress);

                if (bikeLoc != null && bikeLoc.length() > 0) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(bikeLoc);
                        String latitude2 = jsonObj.getString("lat");
                        String longitude2 = jsonObj.getString("long");
                        String radius2 = jsonObj.getString("radius");
                        if (radius2 != null && !radius2.equals("")) {
                            checkGeofence(Double.parseDouble(latitude2), Double.parseDouble(longitude2), Double.parseDouble(radius2), Double.parseDouble(locationData.getLatitude()), Double.parseDouble(locationData.getLongitude()), Double.parseDouble(locationData.getAccuracy()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            if ("QtagAdv".equals(intent.getAction())) {
            }

        }
    };

    /**
     * BIND_AUTO_CREATE creates the UART service if it is not running; uartService is filled only
     * in onServiceConnected. The GATT receiver is registered in the same step, so events from the
     * UART service have a listener as soon as it exists.
     */
    private void bindUartAndRegister() {
        Intent bindIntent = new Intent(this, SbmNrfUartService.class);
        bindService(bindIntent, uartConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcast.getInstance(this).registerReceiver(gattReceiver, SbmService.createGattIntentFilter());
    }

    /**
     * Creates and starts a scanner on the background thread and kicks the watchdog if no check
     * chain is active.
     */
    private void restartScan() {
        restartHandler.post(new Runnable() {
            @Override
            public void run() {
                bleScanner = new BleScanManager(SbmService.this);
                if (!scanInProgress) {
                    lastAdvCheck = System.currentTimeMillis() / 1000;
                    advWatchdog.run();
                }
                bleScanner.startScanAfterEnable();
            }
        });
    }

    private Runnable advWatchdog = new Runnable() {
        // Watchdog: warns the callback if no advertisement arrived in the last 30 seconds
        @Override
        public void run() {
            try {
                long epoch = System.currentTimeMillis() / 1000;

                // Gap strictly over 30 s warns. Example: with lastAdvCheck at 100, a run at 131
                // (gap 31) warns and clears scanInProgress, while a run at 130 (gap 30) sets it
                // true.
                if ((epoch - lastAdvCheck) > 30) {
                    Log.d("initiatingWarning", "advNotComingFor30Sec" + " | " + System.currentTimeMillis());
                    // The warning is posted to the main looper, so the callback runs on the main
                    // thread rather than the background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (SbmController.callback != null) {
                                SbmController.callback.onTag("No scan of any device found in last 30 seconds. We strongly recommend that user toggles the bluetooth of the phone");
                            }

                        }
                    });
                    scanInProgress = false;
                } else {
                    scanInProgress = true;
                }
                // Self-rescheduling every 30 s until onDestroy, or a Bluetooth OFF or connect
                // event, removes it. A direct call replaces the pending run, so one chain runs.
                advCheckHandler.removeCallbacks(advWatchdog);
                advCheckHandler.postDelayed(advWatchdog, 30 * 1000);
            } catch (Exception e) {
                Log.e("checkAdvException", e.toString());
            }
        }
    };


    /**
     * Collects device metrics, tags them with a topic built from the Android ID and the stored
     * device id, builds upload payloads and sends them synchronously. Because it shares the
     * background thread, a slow upload delays the watchdog, the scan restart and the other
     * runnables.
     */
    private Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("postRunnable", "true");

                MetricsSnapshot formedSample = DeviceMetrics.collectMetrics(SbmService.this);
                String android_id = Settings.Secure.getString(SbmService.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The topic has the form "taglink-<ANDROID_ID>-<stored device id>" and is carried
                // in the snapshot's network-type field.
                String topic = "taglink" + "-" + android_id + "-" + AppPrefs.getStoredString(AppPrefs.KEY_DEVICE_ID);
                formedSample.setNetworkType(topic);
                List formedIoTPacket = PayloadBuilder.buildUploadPayloads(SbmService.this, formedSample);
                System.out.println("formedIoTPacket " + formedIoTPacket);
                // Nothing is sent when the builder returns null or an empty list.
                if (formedIoTPacket != null && formedIoTPacket.size() > 0) {
                    Boolean datauploaded = iotUploader.sendBatchSync(formedIoTPacket);
                    Log.d("datauploadA", datauploaded ? "true" : "false");

                }

            } catch (Exception ignored) {

                Log.d("nRFUART", ignored.toString());
            }
            // Rescheduled whether or not the upload step threw. The delay is uploadIntervalMs,
            // which is 0 when no interval is stored.
            uploadHandler.postDelayed(this, uploadIntervalMs);

        }
    };

    /**
     * Fetches the LE advertiser once; it stays null when there is no manager or adapter.
     */
    private void initAdvertiser() {
        if (advertiser == null) {
            BluetoothManager bm =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm != null) {
                BluetoothAdapter ba = bm.getAdapter();
                if (ba != null) {
                    advertiser = ba.getBluetoothLeAdvertiser();
                }
            }
        }
    }

    private Runnable wifiRestartRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Rescheduled before the work, so the chain continues even if enabling Wi-Fi
                // throws. The period is 1810000 ms (30 min 10 s).
                wifiRestartHandler.postDelayed(this, wifiRestartPeriod);
                lastWifiRestart = System.currentTimeMillis();
                Log.d("restarting Scan", "true");
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
            } catch (Exception ignored) {
                Log.e("Fetching Record Key", ignored.toString());
            }

        }
    };
    /**
     * Every 60 s: if no tag advert has arrived for over 70 s, it broadcasts RestartScan, which
     * commandReceiver further limits to once per 1800 s. Example: with the last advert at second
     * 500, a check at 571 (gap 71) sends the request.
     */
    Runnable scanRestartRunnable = new Runnable() {
        @Override
        public void run() {
            long epoch = System.currentTimeMillis() / 1000;
            if ((epoch - lastMtagSeen) > 70) {
                Intent mtagIntent = new Intent("RestartScan");
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(mtagIntent);
            } else if (!mtagConnecting) {
                long lastConnectAttempt2 = epoch - lastScanTime;
            }
            restartHandler.postDelayed(scanRestartRunnable, 60 * 1000);
        }
    };
    /**
     * Recreates either handler if it has been cleared, then starts both chains; each first fires
     * one full period after this runs.
     */
    private Runnable startPeriodicTasksRunnable = new Runnable() {
        @Override
        public void run() {
            if (wifiRestartHandler == null) {
                wifiRestartHandler = new Handler(handlerThread.getLooper());
            }
            wifiRestartHandler.postDelayed(wifiRestartRunnable, wifiRestartPeriod);

            if (stopServicesHandler == null) {
                stopServicesHandler = new Handler(handlerThread.getLooper());
            }
            stopServicesHandler.postDelayed(stopServicesRunnable, stopServicesPeriod);
        }
    };
    /**
     * Reschedules itself first, then every 600000 ms (10 min) broadcasts StopServices to
     * commandReceiver.
     */
    private Runnable stopServicesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("period", "" + stopServicesPeriod);

                stopServicesHandler.postDelayed(this, stopServicesPeriod);

                Log.d("stoppingServices", "true");
                Intent mtagIntent = new Intent("StopServices");
                LocalBroadcast.getInstance(SbmService.this).sendBroadcast(mtagIntent);
            } catch (Exception ignored) {
                Log.e("Fetching Record Key", ignored.toString());
            }
        }
    };

    /**
     * Stores the location as JSON with keys "lat", "long" and "timestamp" (milliseconds, as given
     * by Location.getTime). sendLocationOnStateChange and TagUploadTask read it back; any failure
     * is printed and the record left unchanged.
     */
    public void saveLocationRecord(double latitude, double longitude, long timestamp, String tagAddress) {
        try {

            JSONObject json = new JSONObject();
            json.accumulate("lat", latitude);
            json.accumulate("long", longitude);
            json.accumulate("timestamp", timestamp);
            locationStore.updateBikeMetrics(tagAddress, json.toString());
        } catch (Exception ignored) {

            System.out.println("Exception" + ignored.toString());
        }

    }

    /**
     * distanceBetween writes the distance in metres to results[0]. The point counts as inside when
     * that distance is below radius plus accuracy. Example: radius 100, accuracy 20 and distance
     * 110 count as inside, sending breach 0. With accuracy of 500 or more, nothing is sent or
     * stored, but the result is still returned.
     */
    public boolean checkGeofence(double latitude, double longitude, double radius, double beaconLat, double
            beaconLong, double accuracy) {
        float[] results = new float[3];
        Location
                .distanceBetween(latitude, longitude, beaconLat, beaconLong, results);
        boolean inside = results[0] < (radius + accuracy);
        if (inside && accuracy < 500.0) {
            Intent broadcastTag2 = new Intent("intent_breach_geofence");
            broadcastTag2.putExtra("value", 0);
            LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag2);
            preferences.putBoolean("geofence", true);
        } else {
            if (accuracy < 500.0) {
                Intent broadcastTag2 = new Intent("intent_breach_geofence");
                broadcastTag2.putExtra("value", 1);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag2);
                preferences.putBoolean("geofence", false);
            }
        }
        return inside;
    }

    /**
     * Replays the stored geofence end time to the command path and always finishes by sending the
     * stored RSSI threshold.
     */
    public void broadcastGeofenceStatus() {
        long geofenceValidity = preferences.getLong(AppPrefs.KEY_GEOFENCE_VALIDITY);
        long validityLeftMs = geofenceValidity - (System.currentTimeMillis());
        if (preferences.hasKey(AppPrefs.KEY_GEOFENCE_VALIDITY)) {
            // Time remaining goes out in whole minutes. Example: 5400000 ms left gives 90. A fence
            // that has ended sends status 0, a stop command (value 0) and validity 1. Exactly 0 ms
            // left sends nothing.
            if (validityLeftMs > 0 && geofenceValidity != 0) {
                Intent broadcastTag = new Intent("intent_status_geofence");
                // The bike takes the remaining time in minutes.
                broadcastTag.putExtra("value", validityLeftMs / 60000);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag);
                Intent broadcastTag2 = new Intent("intent_validity_geofence");
                broadcastTag2.putExtra("value", 0);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag2);
            } else if (validityLeftMs < 0 && geofenceValidity != 0) {
                Intent broadcastTag = new Intent("intent_status_geofence");
                broadcastTag.putExtra("value", 0);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag);
                Intent stopIntent = new Intent("BikeStartStopStatus");
                stopIntent.putExtra("value", 0);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(stopIntent);
                Intent broadcastTag2 = new Intent("intent_validity_geofence");
                broadcastTag2.putExtra("value", 1);
                LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag2);
            }
        }
        Intent broadcastTag2 = new Intent("BikeRssiUpdated");

        // Falls back to -90 when no threshold is stored or the stored value is 0.
        broadcastTag2.putExtra("value", preferences.hasKey(AppPrefs.KEY_BIKE_RSSI) && preferences.getLong(AppPrefs.KEY_BIKE_RSSI) != 0L ? preferences.getLong(AppPrefs.KEY_BIKE_RSSI).longValue() : -90L);
        LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag2);
    }

    /**
     * Built on first use and cached, so every add and the removal in onDestroy pass the same
     * PendingIntent aimed at GeofenceReceiver.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceReceiver.class);
        // Mutable, so that the location host can fill in the transition; older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        }
        return geofencePendingIntent;
    }

    /**
     * Replaces any running timer. The new one fires immediately and then every 1000 ms on the
     * Timer's own thread, requesting an RSSI read and refreshing the cached location.
     */
    private void startRssiTimer() {
        try {
            Log.d("readRssi", "start");
            if (rssiTimer != null) {
                rssiTimer.cancel();
                rssiTimer.purge();
                rssiTimer = null;
            }
            rssiTimer = new Timer();
            rssiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent broadcastTag = new Intent("BikeRssiStatus");
                    LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(broadcastTag);
                    refreshLastKnownLocation();
                }
            }, 0, 1000);
        } catch (Exception e) {
            Log.d("exception", "" + e.getMessage());
        }
    }

    /**
     * Picks the most accurate last-known fix across the enabled providers, and returns without
     * changes unless fine or coarse location permission is granted.
     */
    private void refreshLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;

        if (ContextCompat.checkSelfPermission(SbmService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(SbmService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {

                bestLocation = l;
            }
        }

        if (bestLocation != null) {
            String latitude2 = String.valueOf(bestLocation.getLatitude());
            String longitude2 = String.valueOf(bestLocation.getLongitude());
            // Coordinates, accuracy and fix time are replaced only for fixes better than 1000 m;
            // the provider name and the "lat,long" string are updated for any fix.
            if (bestLocation.getAccuracy() < 1000) {
                AppPrefs.latitude = latitude2;
                AppPrefs.longitude = longitude2;
                AppPrefs.accuracy = "" + bestLocation.getAccuracy();
                AppPrefs.lastLocationTime = bestLocation.getTime();
            }
            AppPrefs.locationProvider = bestLocation.getProvider();
            AppPrefs.lastLocationLatLng = latitude2 + "," + longitude2;
        }
    }

    // Stores a recent location for the given tag while the bike is started (state 2)
    private void updateLocation(String tagAddress) {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            double latitude;
            double longitude;
            long time;
            // A GPS fix younger than 600000 ms (10 min) is used only in state 2. Otherwise the
            // most accurate provider fix is used if it is fresh and the state is 2. Failing that,
            // state 2 falls back to the cached AppPrefs location if it is under 10 minutes old.
            if (gpsLocation != null && System.currentTimeMillis() - gpsLocation.getTime() < 600000L
                    && AppPrefs.bikeState == 2) {
                latitude = gpsLocation.getLatitude();
                longitude = gpsLocation.getLongitude();
                time = gpsLocation.getTime();
            } else {
                LocationManager appLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                List<String> providers = appLocationManager.getProviders(true);
                Location bestLocation = null;
                for (String provider : providers) {
                    Location l = appLocationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
                // In every state other than 2, this path ends in updateBikeLastSeen.
                if (bestLocation == null || System.currentTimeMillis() - bestLocation.getTime() >= 600000L
                        || AppPrefs.bikeState != 2) {
                    // Example: in state 2 with every provider fix 15 minutes old and the cached
                    // fix 5 minutes old, the cached coordinates are saved.
                    if (AppPrefs.lastLocationTime != 0L && System.currentTimeMillis() - AppPrefs.lastLocationTime < 600000L
                            && AppPrefs.bikeState == 2) {
                        saveLocationRecord(Double.valueOf(AppPrefs.latitude), Double.valueOf(AppPrefs.longitude), AppPrefs.lastLocationTime, tagAddress);
                        return;
                    }
                    locationStore.updateBikeLastSeen(tagAddress);
                    return;
                }
                latitude = bestLocation.getLatitude();
                longitude = bestLocation.getLongitude();
                time = bestLocation.getTime();
            }
            saveLocationRecord(latitude, longitude, time, tagAddress);
        } catch (Exception e) {
            Log.e("nRFUART", "Impossible to connect to LocationManager", e);
        }
    }

    /**
     * Builds the persistent notification required for a foreground service, with the tap intent
     * aimed at this service class.
     */
    public void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, SbmService.class);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notification;

        // From Android O a channel is required; this one uses IMPORTANCE_NONE with private
        // lock-screen visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "com.cyvitix.notification";
            String CHANNEL_ONE_NAME = "SmartBike Service";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                    .setOngoing(true)
                    .setContentTitle("SmartBike Service")
                    .setContentText("Running")
                    .setSmallIcon(AppConstants.SMALL_ICON)
                    .setContentIntent(pendingIntent);

        } else {
            // Before O, priority 2 is NotificationCompat's maximum level.
            notification = new NotificationCompat.Builder(this);
            notification.setAutoCancel(false);
            notification.setWhen(0L);
            notification.setContentTitle("SmartBike Service");
            notification.setSmallIcon(AppConstants.SMALL_ICON);
            notification.setContentText("Running");
            notification.setPriority(2);
        }

        // Notification id 101; onDestroy removes it through cancelAll.
        startForeground(101, notification.build());
    }

    /**
     * commandReceiver sees only the actions listed here, so a new branch in it needs its action
     * added to this filter too.
     */
    private void registerCommandFilters() {
        IntentFilter commandFilter = new IntentFilter("BluetoothScanChange");
        commandFilter.addAction("QtagAdv");
        commandFilter.addAction("QtagAdvList");
        commandFilter.addAction("AcctagScanAdv");
        commandFilter.addAction("AcctagSyncAdv");
        commandFilter.addAction("ShTagSyncAdv");
        commandFilter.addAction("LocationData");
        commandFilter.addAction("intent_set_geofence");
        commandFilter.addAction("intent_status_geofence");
        commandFilter.addAction("intent_breach_geofence");
        commandFilter.addAction("intent_rssi_update");
        commandFilter.addAction("RestartScan");
        commandFilter.addAction("toStartScanner");
        commandFilter.addAction("sbmAlreadyDisconnected");
        commandFilter.addAction("sasTokenExpired");
        commandFilter.addAction("advCheck");
        commandFilter.addAction("bleToggleWarning");
        commandFilter.addAction("BikeRssiUpdated");
        commandFilter.addAction("SmartBikeAdv");
        commandFilter.addAction("MtagProbeAdv");
        commandFilter.addAction("MtagAdv");
        commandFilter.addAction("BikeRssi");
        commandFilter.addAction("com.cyvitix.intent.stop_services");
        commandFilter.addAction("StopServices");
        commandFilter.addAction("MXLtagAdv");
        commandFilter.addAction("BikeStartStopStatus");
        commandFilter.addAction("BikeRssiStatus");
        commandFilter.addAction("forcedisconnect");
        commandFilter.addAction("connect_sbm");
        commandFilter.addAction("initiateDFU");
        commandFilter.addAction("add_keyfob");
        commandFilter.addAction("checkIgnition");
        commandFilter.addAction("sendlearnmode");
        commandFilter.addAction("vinwritten");
        commandFilter.addAction("changeStateOfBike");
        commandFilter.addAction("firmwareversionreceieved");
        commandFilter.addAction("failedToChangeTheStateOfBike");
        LocalBroadcast.getInstance(this).registerReceiver(commandReceiver, commandFilter);
    }

    private void loadUploadConfig() {
        if (preferences.hasKey(AppPrefs.KEY_UPLOAD_INTERVAL_SECONDS))
            uploadIntervalMs = preferences.getLong(AppPrefs.KEY_UPLOAD_INTERVAL_SECONDS);
        wifiRestartPeriod = 1810000L;
        stopServicesPeriod = 10 * 60 * (1000);
        // Stored seconds become milliseconds. Example: a stored 300 becomes 300000; with no key
        // the value stays 0. The other two periods are fixed at 30 min 10 s and 10 min.
        uploadIntervalMs *= 1000;
    }

    /**
     * Replaces any existing record for the address with one in state 0 and with a zero counter and
     * retry count.
     */
    private void addTagRecord(final String address) {
        TagState record = new TagState();
        record.payload = null;
        record.tick = null;
        record.counter = 0;
        record.retryCount = 0;
        record.state = 0;
        record.address = address;
        tagRecords.put(address, record);
    }

    // Reports the stored bike location when the bike leaves the started states (2 or 5)
    private void sendLocationOnStateChange(int oldState, int newState) {
        // Fires only on leaving the set {2, 5}. For example 2 to 3 or 5 to 0 sends the location,
        // while 2 to 5 does not. The stored millisecond timestamp is cut to seconds, so 123456
        // becomes "123".
        if ((oldState == 2 || oldState == 5) && newState != 2 && newState != 5) {

            String tagAddress2 = AppPrefs.connectedSbmAddress;

            if (tagAddress2 == null)
                return;

            String bikeLoc = locationStore.getBikeMetrics(tagAddress2);

            if (bikeLoc != null && bikeLoc.length() > 0) {
                try {
                    JSONObject jsonObj = new JSONObject(bikeLoc);
                    Long epoch = Long.valueOf(jsonObj.getString("timestamp"));
                    Long epoch2 = epoch / 1000;
                    String timestamp2 = String.valueOf(epoch2);
                    String latitude2 = jsonObj.getString("lat");
                    String longitude2 = jsonObj.getString("long");
                    if (latitude2 != null && longitude2 != null && !latitude2.equalsIgnoreCase("") &&
                            !longitude2.equalsIgnoreCase("")) {
                        GeoPoint location = new GeoPoint(latitude2, longitude2, timestamp2);
                        if (SbmController.callback != null) {
                            SbmController.callback.onEvent(location);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Folds the bytes big-endian: the first byte is taken as is and each later one is ORed in
     * after an 8-bit shift. Example: {0x01, 0x02} gives 258, and an empty array gives 0. Bytes are
     * signed, so a byte of 0x80 or above sign-extends; {0xFF} gives -1.
     */
    public int parseBikeState(byte[] rx) {
        int bikeState = 0;
        int shiftOffset = 0;
        for (int b : rx) {
            bikeState = (bikeState << shiftOffset | b);
            shiftOffset = 8;
        }
        return bikeState;
    }

    /**
     * Builds one IotPacket from the stored bike location, the live cached location, the smoothed
     * RSSI and the given state values, and saves it through saveSbmRecord. It runs off the calling
     * thread via execute.
     */
    public class TagUploadTask extends AsyncTask<Void, Void, Void> {
        public String address = "";
        public String bikeState = "";
        public String rssi = "";

        public TagUploadTask(final String address, String bikeState, String rssi) {
            this.address = address;
            this.bikeState = bikeState;
            this.rssi = rssi;
        }

        @Override
        protected Void doInBackground(Void... params) {
            IotPacket tagPayload = new IotPacket();
            String bikeMetrics = locationStore.getBikeMetrics(address);

            try {

                if (bikeMetrics != null && bikeMetrics.length() > 0) {
                    JSONObject jsonObj = new JSONObject(bikeMetrics);
                    // A record without a "timestamp" key throws here, so the location field is
                    // left unset instead of being set to empty.
                    jsonObj.getString("timestamp");
                    String latitude2 = jsonObj.getString("lat");
                    String longitude2 = jsonObj.getString("long");
                    if (latitude2 != null && longitude2 != null && !latitude2.equalsIgnoreCase("") &&
                            !longitude2.equalsIgnoreCase("")) {
                        tagPayload.setLocation("{" + latitude2 + "," + longitude2 + "}");
                    } else {
                        tagPayload.setLocation("");
                    }

                } else {
                    tagPayload.setLocation("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Live detail has the form "{lat,long,accuracy,time}", with the cached fix time
            // converted to seconds before formatting; it is empty when either coordinate is
            // missing.
            if (AppPrefs.latitude != null && !AppPrefs.latitude.equals("") && AppPrefs.longitude != null
                    && !AppPrefs.longitude.equals("")) {
                tagPayload.setLocationDetail("{" + AppPrefs.latitude + "," + AppPrefs.longitude + "," + AppPrefs.accuracy + "," + AppUtils.formatEpochSeconds(AppPrefs.lastLocationTime / 1000) + "}");
            } else {
                tagPayload.setLocationDetail("");
            }
            tagPayload.setAddress(address);
            // Reads the outer service's current smoothed RSSI when the task runs, not when it was
            // created.
            tagPayload.setSmoothedRssi(String.valueOf(bikeRssi));

            tagPayload.setBikeState(bikeState);
            tagPayload.setRssi(rssi);
            tagPayload.setTimestamp(AppUtils.timestampOrEmpty());
            dataStore.saveSbmRecord(tagPayload);
            return null;
        }

    }
}
