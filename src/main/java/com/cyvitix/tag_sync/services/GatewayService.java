package com.cyvitix.tag_sync.services;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.backup.CloudUploader;
import app.backup.PayloadBuilder;
import app.database.IotDatabase;
import app.database.RecordKeyStore;
import app.database.SensorStore;
import app.metrics.AlarmEventRecord;
import app.metrics.CounterRecord;
import app.metrics.DeviceMetrics;
import app.metrics.DoorActivityData;
import app.metrics.DoorRecord;
import app.metrics.EventRecord;
import app.metrics.TempRecord;
import app.metrics.TagLog;
import app.metrics.InternalTempRecord;
import app.metrics.JsonRecord;
import app.metrics.LocationData;
import app.metrics.MTagRawRecord;
import app.metrics.MTagScanData;
import app.metrics.MetricsSnapshot;
import app.metrics.MotionRecord;
import app.metrics.MxExceptionRecord;
import app.metrics.MxShockRecord;
import app.metrics.SensorRecord;
import app.metrics.EmonRecord;
import app.metrics.ShTagRecord;
import app.metrics.TagRecord;
import app.metrics.TagState;
import app.receiver.CommandReceiver;
import app.tagbox.AlarmScheduler;
import app.tagbox.AppUtils;
import ble.BleScanner;
import ble.MdLoginFetchTask;
import ble.WhitelistFetchTask;
import broadcast.LocalBroadcast;
import com.google.android.gms.location.LocationRequest;
import com.cyvitix.gateway_library.utility.bluetooth.NrfUartService;
import com.cyvitix.tag_sync.ui.activities.MainActivity;
import app.nrf.GattManager;
import app.nrf.PacketParser;
import prefs.AppPrefs;
import resource.Drawables;
import state.AppStateHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the two broadcast receivers, the runnables on the two
 * HandlerThreads and the AsyncTask savers; only sendingFlag and tagStatusMap use concurrent types,
 * and no other field has synchronization of its own.
 */
public class GatewayService extends Service {
  /**
   * Carries serviceHandler, bluetoothTimeoutHandler and the restart, stop-services and alarm
   * handlers created in startupTask, so end-of-data uploads and the packet watchdog run here one
   * message at a time.
   */
  HandlerThread serviceThread;
  /**
   * Carries uploadHandler and networkHandler, so cloud uploads and the whitelist, SAS and login
   * fetches queue behind each other here instead of on serviceThread. Both threads are quit in
   * onDestroy, which drops any messages still pending on them.
   */
  HandlerThread postThread;
  private IotDatabase dataStore;
  private SensorStore sensorDataSink;
  private RecordKeyStore recordKeyStore;
  private FileWriter logWriter;
  /**
   * Runs startupTask, the periodic stop check and the end-of-data close; scheduleLoad also builds
   * a Handler on this handler's looper, so uploads after a download run on the same thread.
   */
  private Handler serviceHandler;
  private Handler uploadHandler;
  /**
   * The handlers from here to alarmHandler stay null until startupTask creates them, and
   * releaseResources checks each for null before removing callbacks.
   */
  private Handler restartHandler;
  private Handler networkHandler;
  private Handler stopServicesHandler;
  private Handler alarmHandler;

  /**
   * Holds only the packet watchdog from scheduleTimeout; an end-of-data packet clears this
   * handler's whole queue, which stops the watchdog for the finished connection.
   */
  private Handler bluetoothTimeoutHandler;
  AppPrefs settings;

  /**
   * An advertisement from a MAC already in lastSeenTimes is stored again only when its timestamp
   * is more than this many milliseconds after the last stored one; loadSettings replaces the
   * default with KEY_DUPLICATE_WINDOW seconds times 1000.
   */
  private long duplicateWindowMs = 135000L;
  /**
   * Used only as one term of the maximum that StopServicesCheckTask compares against the time
   * since the last scan restart.
   */
  private long maxIdleMs = 170000L;
  private boolean gatewayEnabled;
  /**
   * Delay between runs of dataUploadTask, read in seconds from KEY_UPLOAD_INTERVAL.
   */
  private long heartbeatIntervalMs = 60000L;
  private long scanIntervalMs = 3600000L;
  private long syncIntervalMs = 3600000L;
  /**
   * Period of scanRestartTask, used both for its first post in startupTask and for each repost.
   */
  private long restartIntervalMs = 1800000L;
  /**
   * Period of stopServicesTask; loadSettings reads KEY_STOP_SERVICES_INTERVAL in minutes and
   * converts it to milliseconds.
   */
  private long stopServicesIntervalMs = 600000L;
  /**
   * Set when a StopServices message is handled and cleared each time scanRestartTask starts a new
   * scanner.
   */
  private boolean stopRequested = false;
  private boolean scanStopped = false;
  /**
   * Counts whitelistCheckTask runs that found an empty whitelist; it is never reset, so the limit
   * of 20 runs holds for the life of the service.
   */
  private int retryCount = 0;
  /**
   * Used only as one term of the maximum in StopServicesCheckTask.
   */
  private long pollIntervalMs = 10000L;
  private long timeWindow;
  /**
   * Last stored advertisement time per MAC, the basis of duplicate suppression; scanRestartTask
   * swaps in an empty map, so the first advertisement from each tag after a scan restart is always
   * stored.
   */
  private HashMap<String, Date> lastSeenTimes;
  /**
   * Holds the first TagRecord seen for a MAC in a status 0x06 QtagAdv; later readings for that MAC
   * do not replace it.
   */
  private HashMap<String, TagRecord> sensorRecords;
  /**
   * Per-MAC download state. advReceiver rebuilds an entry through initTagState whenever it claims
   * a connection; bleReceiver reads syncMode to pick a decoder, reads the reference and tag times
   * to convert packet times, and writes back the last record key and time.
   */
  private HashMap<String, TagState> tagStates;
  /**
   * Latest advertised status per MAC. StopServicesCheckTask reads it on an AsyncTask thread while
   * advReceiver writes it, and scanRestartTask replaces it with a new empty map.
   */
  private ConcurrentHashMap<String, Integer> tagStatusMap;
  /**
   * Reset to 0 by each MtagAdv and MXLtagAdv; watchdogTask fires only while it is at most 4.
   */
  private long restartAttempts = 0L;
  /**
   * Set by watchdogTask; when it is true, onDestroy starts the service again after tearing it
   * down.
   */
  private boolean restartOnDestroy = false;
  private long maxRetries = 2L;
  private long firstScanTime;
  private String gatewayId;
  private boolean smsPermissionOn;
  /**
   * On each run, alarmTask splits alarmMinuteOfDay into alarmHour and alarmMinute, adds one slot
   * interval to alarmMinuteOfDay, and counts runs in alarmCount until alarmSlots alarms are set.
   */
  private int alarmHour = 0;
  private int alarmMinuteOfDay = 0;

  private int alarmMinute = 0;
  private int alarmTotal = 0;
  private int alarmCount = 0;
  private int alarmSlots = 12;

  /**
   * Set before each connect and cleared on GATT disconnect; log lines print it, while claiming a
   * connection goes through sendingFlag.
   */
  private boolean deviceBusy = false;
  /**
   * Payloads built by the latest dataUploadTask run. StopScan and StopServices write these and
   * unsentMessages to the database before flushing, and a successful CloudFlushTask replaces both
   * with empty lists.
   */
  List<JSONObject> queuedMessages = new ArrayList<>();
  /**
   * Payloads built by loadQueuedMessages after a download finishes.
   */
  List<JSONObject> unsentMessages = new ArrayList<>();
  /**
   * Set when a connection is claimed. Together with lastConnectTime (GATT connected) and
   * lastSyncTime (services discovered), it lets advReceiver tell which stage a claimed connection
   * reached and how long it has stalled there.
   */
  private long lastAdvertisementTime = System.currentTimeMillis();
  private long lastConnectTime = System.currentTimeMillis();
  private long lastSyncTime = System.currentTimeMillis();
  /**
   * Reset by scanRestartTask; StopServicesCheckTask measures the time elapsed since it.
   */
  private long lastScanTime = System.currentTimeMillis();
  private boolean discoveryDone = false;
  /**
   * Overwritten by each claim in advReceiver and by every GATT event with that event's deviceId,
   * so StopScan, StopServices and the stall checks close whichever device reported last.
   */
  private String currentDeviceAddress;
  private BleScanner scanner;

  /**
   * Allows one tag connection at a time: claimConnection sets it with compareAndSet, and it is
   * cleared on GATT disconnect, by the watchdog in scheduleTimeout or by the stall checks in
   * advReceiver. It is created in onCreate before either receiver is registered.
   */
  private AtomicBoolean sendingFlag;
  private boolean scanEnabled = true;
  /**
   * Read from KEY_RUN_MODE; the StopServices branch and StopServicesCheckTask act only when it is
   * 1.
   */
  private int runMode;
  private final IBinder binder = new LocalBinder();
  private AppStateHelper locationCollector;
  /**
   * Starts at 21; bleReceiver sets it to 20 on GATT connected and back to 21 on disconnected.
   */
  private int connectionStatus = 21;
  private BroadcastReceiver commandReceiver;
  /**
   * Null until onServiceConnected runs after bindService, and null again after
   * onServiceDisconnected; claimConnection refuses to claim while it is null.
   */
  private NrfUartService uartService = null;
  private String logTag = "GatewayService";
  /**
   * latitude and longitude come from the latest LocationData broadcast. MtagAdv and MXLtagAdv
   * records take them only when longitude is not 0.0 and the fix is under 3000 seconds old, so the
   * initial 0.0 means no location is attached.
   */
  private double latitude = 0.0;
  private double longitude = 0.0;
  /**
   * Kept in seconds, unlike the millisecond timestamps above.
   */
  private long lastLocationTime = System.currentTimeMillis() / 1000L;
  private double locationAccuracy = 50000.0;
  /**
   * Holds the last packet hex plus its MAC, or "empty " plus the MAC right after the start index
   * is written; the watchdog logs it when a connection times out.
   */
  private String lastPacketLog;
  private int bluetoothState;
  /**
   * Set by each data packet and cleared by each watchdog check; one field serves whichever device
   * is connected.
   */
  private boolean packetReceived = false;
  /**
   * Set by each data packet of a connection and cleared on disconnect. Progress is written to
   * recordKeyStore only when it is true, so a connection that delivered nothing leaves the stored
   * key unchanged.
   */
  private boolean gattConnected = false;
  /**
   * Epoch seconds of the last MtagAdv or MXLtagAdv, or of service start; watchdogTask acts when it
   * is more than 180 seconds old.
   */
  private long lastUpdateTime;
  private CloudUploader cloudClient;
  /**
   * Each action test below is a separate if, so one intent is checked against every block. The
   * data blocks are told apart only by the syncMode in the sending device's TagState, which
   * advReceiver set when it claimed the connection; a mode 6 connection is closed at discovery.
   */
  private final BroadcastReceiver bleReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentData) {
          final String action = intentData.getAction();
          final String deviceId = intentData.getStringExtra("deviceId");
          // Every event moves currentDeviceAddress, including an event from a device other than
          // the one last claimed.
          currentDeviceAddress = deviceId;
          if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED".equals(action)) {
            connectionStatus = 20;
            // lastConnectTime lets the third stall check in advReceiver time a connection that
            // never reaches service discovery.
            lastConnectTime = System.currentTimeMillis();

          }

          if ("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED".equals(action)) {
            connectionStatus = 21;
            // A disconnect releases the claim, so the next qualifying advertisement can start
            // another connection.
            deviceBusy = false;
            sendingFlag.set(false);
            bluetoothState = 0;

            // The status defaults to 0 when the extra is missing, and it is only logged.
            int failCode = intentData.getIntExtra("status", 0);
            Log.d("BluetoothStatus", failCode+"");
            uartService.disconnect(deviceId);

            // Progress is saved only when this connection delivered data; tagStates needs an entry
            // for deviceId here, which every device claimed through advReceiver has. lastRecordKey
            // is the last packet's key minus one, so a last key of 42 stores 41 and the next
            // connection asks to start at 42.
            if (gattConnected) {
              if (tagStates.get(deviceId).address != null && tagStates.get(deviceId).lastRecordKey != null && tagStates.get(deviceId).lastEpochTime != null) {
                Log.d("BluetoothDbGS", tagStates.get(deviceId).address +" "+tagStates.get(deviceId).lastRecordKey);
                recordKeyStore.saveRecordKey(
                    tagStates.get(deviceId).address,
                    tagStates.get(deviceId).tagId,
                    tagStates.get(deviceId).lastRecordKey,
                    (long) tagStates.get(deviceId).lastEpochTime,1
                );
              }
            }
            // Cleared after the save, so the next connection must deliver its own data before
            // progress is written again.
            gattConnected = false;

          }

          // Mode 6 is set only for QtagAdv status 0x06; its connection is closed here at
          // discovery, so no start index is written and no data is requested.
          if ("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            if (tagStates.get(deviceId) != null && tagStates.get(deviceId).syncMode == 6) {

                uartService.close(deviceId);
                return;

            }

            // Notifications go on before the start index is written, so the tag's replies arrive
            // as ACTION_DATA_AVAILABLE; lastSyncTime marks that this connection reached discovery,
            // which the stall checks read.
            uartService.enableTXNotification();
            lastSyncTime = System.currentTimeMillis();

            // The start index is written one second later through AppUtils.runDelayedSeconds, not
            // inside this receiver call.
            AppUtils.runDelayedSeconds(1, new AppUtils.Callback(){
              @Override
              public void call() {
                  try {
                          // The start index sent to the tag is the key stored for this MAC plus
                          // one, cut to 16 bits. The stored key comes back in the counter field of
                          // the TagLog from recordKeyStore. Example: a stored 41 sends 42. With
                          // no stored key, 0, or a stored -1 (which the mask turns into 65535),
                          // the index sent is 1.
                          Integer recKeyId = 0;

                      if (recordKeyStore.getRecordKey(deviceId) != null) {
                          recKeyId = recordKeyStore.getRecordKey(deviceId).counter;
                          Log.d("BluetoothRecKey", recKeyId + " " + deviceId);
                      }

                      recKeyId = recKeyId & 0xffff;
                              byte[] bytes;
                              if (recKeyId == null || recKeyId == 0 || recKeyId == 65535 ) {
                                  bytes = AppUtils.shortToBytes(1) ;
                              }
                              else {
                                  bytes = AppUtils.shortToBytes(recKeyId+1);
                              }

                      // The watchdog is armed only after a successful write, so a connection whose
                      // write throws gets no watchdog.
                      uartService.writeRXCharacteristic(bytes, deviceId);
                              scheduleTimeout(deviceId);
                              // The "empty" marker stays in lastPacketLog until the first packet
                              // arrives, so a timeout log shows whether any packet came at all.
                              lastPacketLog = "empty " + deviceId;

                  }
                  catch(Exception e) {
                      // Only the connection is closed here; sendingFlag is not touched in this
                      // path and waits for a disconnect event or the stall checks in advReceiver.
                      uartService.close(deviceId);
                  }
              }
            });

          }

          // Mode 1 is set for QtagAdv status 0x04 tags. Each 20-byte packet holds up to three
          // four-byte entries, which become SensorRecords with descending keys and times.
          if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action)) {

            if (tagStates.get(deviceId) != null && tagStates.get(deviceId).syncMode == 1) {

              packetReceived = true;
              gattConnected = true;

              try {
                final byte[] rxBytes =
                    intentData.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                // Bytes.asList returns a list backed by rxBytes, so reversing it reverses rxBytes
                // in place; every index below refers to the reversed order.
                Collections.reverse(Bytes.asList(rxBytes));
                // In this mode the hex string is taken after the reversal, while modes 4 and 8
                // take it before.
                String msg = AppUtils.bytesToHex(rxBytes);

                // Forty f characters are 20 bytes of 0xff, the end-of-data packet. Clearing the
                // timeout queue stops the watchdog, and the close and payload upload run on
                // serviceThread. Any run of 40 f characters in the hex matches, not only a whole
                // packet.
                if (msg.contains("ffffffffffffffffffffffffffffffffffffffff") ) {
                  bluetoothTimeoutHandler.removeCallbacksAndMessages(null);
                  Log.d("BluetoothPacket", "data end reached");
                  serviceHandler.post(new Runnable() {
                    @Override public void run() {

                        uartService.close(deviceId);
                        scheduleLoad(true, deviceId);

                    }
                  });

                  return;
                }

                  lastPacketLog = msg +" "+deviceId;

                // A packet of zeros is skipped before any time or progress is computed.
                if (msg.contains("0000000000000000000000000000000000000000")) {
                  return;
                }

                // Each block is a signed big-endian 16-bit value in hundredths followed by two
                // single signed bytes. Example: block 09 C4 32 05 gives 25.0, 50.0 and 5.0; a byte
                // above 0x7F turns negative, so 0xF6 gives -10.0.
                float outtemp = (float) Shorts
                    .fromByteArray(Arrays.copyOfRange(rxBytes, 0, 2))
                    / (float) 100.00;
                float outhum = (float) rxBytes[2];
                float eco2 = (float) rxBytes[3];

                float intemp = (float) Shorts
                    .fromByteArray(Arrays.copyOfRange(rxBytes, 4, 6))
                    / (float) 100.00;
                float inhum = (float) rxBytes[6];
                float tvoc = (float) rxBytes[7];

                float irms = (float) Shorts
                    .fromByteArray(Arrays.copyOfRange(rxBytes, 8, 10))
                    / (float) 100.00;
                float vpeak = (float) rxBytes[10];
                float pir = (float) rxBytes[11];

                String firstBlockHex = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 0, 4));
                String secondBlockHex = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 4, 8));
                int entriesType;

                // An all-ones block marks an empty slot, so the packet holds one, two or three entries
                if (firstBlockHex.equals("ffffffff")) {
                  if (secondBlockHex.equals("ffffffff")) {
                    entriesType = 1;

                  }

                  else {
                    entriesType = 2;
                  }
                  }

                else {
                  entriesType = 3;
                }

                // Signed big-endian value from bytes 12 and 13, subtracted from the time once for
                // each earlier entry.
                float offset = Shorts
                    .fromByteArray(Arrays.copyOfRange(rxBytes, 12, 14));

                // Bytes 14 to 17 read as an unsigned 32-bit tag-clock value.
                String timestr = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 14, 18));
                long timestamp = Long.parseLong(timestr, 16);

                // Bytes 18 and 19 read as an unsigned 16-bit record key; a key of 0 drops the
                // packet before any state changes.
                String recordIndex = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 18, 20));
                int recordKeyTag = Integer.parseInt(recordIndex, 16);

                if (recordKeyTag == 0) {
                  return;
                }

                long epochTime;

                // Shift the reference time by the difference between the tag clock and the record time
                if (tagStates.get(deviceId).tagTime - timestamp > 0) {
                  // All three branches equal referenceTime + (timestamp - tagTime). Example:
                  // referenceTime 100000, tagTime 5000 and record time 4700 give 99700.
                  epochTime = (long) tagStates.get(deviceId).referenceTime - (tagStates.get(deviceId).tagTime - timestamp);

                } else if (tagStates.get(deviceId).tagTime - timestamp < 0) {

                  epochTime = (tagStates.get(deviceId).referenceTime + (timestamp - tagStates.get(deviceId).tagTime));

                } else {
                  epochTime = (long) tagStates.get(deviceId).referenceTime;
                }

                // Updated before the entries are saved; these are the values that a disconnect or
                // timeout writes to recordKeyStore.
                tagStates.get(deviceId).lastRecordKey = recordKeyTag - 1;
                tagStates.get(deviceId).lastEpochTime = (long) epochTime;

                // One entry: only the last block, bytes 8 to 11, saved with the packet's key and
                // time.
                if (entriesType == 1){

                  final SensorRecord rec = new SensorRecord();
                  rec.setMacAddress(tagStates.get(deviceId).address);
                  rec.setTemperature(Float.toString(irms));
                  rec.setHumidity(Float.toString(vpeak));
                  rec.setAuxValue(Float.toString(pir));
                  rec.setTimestamp(AppUtils.formatEpochSeconds(epochTime));
                  rec.setRecordKey(recordKeyTag);
                  new SaveTempHumidityTask(rec).execute();

                }

                // Two entries: the middle block gets the packet's key and time, and the last block
                // one key and one offset earlier. Example: key 50, time 1000 and offset 60 give
                // key 50 at 1000 and key 49 at 940.
                if (entriesType == 2){

                  final SensorRecord rec1 = new SensorRecord();
                  rec1.setMacAddress(tagStates.get(deviceId).address);
                  rec1.setTemperature(Float.toString(intemp));
                  rec1.setHumidity(Float.toString(inhum));
                  rec1.setAuxValue(Float.toString(tvoc));
                  rec1.setTimestamp(AppUtils.formatEpochSeconds(epochTime));
                  rec1.setRecordKey(recordKeyTag);
                  new SaveTempHumidityTask(rec1).execute();

                  epochTime = epochTime - (long)offset;

                  final SensorRecord rec = new SensorRecord();
                  rec.setMacAddress(tagStates.get(deviceId).address);
                  rec.setTemperature(Float.toString(irms));
                  rec.setHumidity(Float.toString(vpeak));
                  rec.setAuxValue(Float.toString(pir));
                  rec.setTimestamp(AppUtils.formatEpochSeconds(epochTime));
                  rec.setRecordKey(recordKeyTag - 1);
                  new SaveTempHumidityTask(rec).execute();

                }

                // Three entries get keys k, k-1 and k-2 at times t, t-offset and t-2*offset; the
                // third subtraction is done inline for rec3 because epochTime was already reduced
                // once.
                if (entriesType == 3){

                  //Record One
                  final SensorRecord rec1 = new SensorRecord();
                  rec1.setMacAddress(tagStates.get(deviceId).address);
                  rec1.setTemperature(Float.toString(outtemp));
                  rec1.setHumidity(Float.toString(outhum));
                  rec1.setAuxValue(Float.toString(eco2));
                  rec1.setTimestamp(AppUtils.formatEpochSeconds(epochTime));
                  rec1.setRecordKey(recordKeyTag);
                  new SaveTempHumidityTask(rec1).execute();

                  epochTime = epochTime - (long)offset;

                  //Record Two
                  final SensorRecord rec2 = new SensorRecord();
                  rec2.setMacAddress(tagStates.get(deviceId).address);
                  rec2.setTemperature(Float.toString(intemp));
                  rec2.setHumidity(Float.toString(inhum));
                  rec2.setAuxValue(Float.toString(tvoc));
                  rec2.setTimestamp(AppUtils.formatEpochSeconds(epochTime));
                  rec2.setRecordKey(recordKeyTag - 1);
                  new SaveTempHumidityTask(rec2).execute();

                  final SensorRecord rec3 = new SensorRecord();
                  rec3.setMacAddress(tagStates.get(deviceId).address);
                  rec3.setTemperature(Float.toString(irms));
                  rec3.setHumidity(Float.toString(vpeak));
                  rec3.setAuxValue(Float.toString(pir));
                  rec3.setTimestamp(AppUtils.formatEpochSeconds(epochTime - (long)offset));
                  rec3.setRecordKey(recordKeyTag - 2);
                  new SaveTempHumidityTask(rec3).execute();

                }

              } catch (Exception e) {
                // Any exception, such as a missing TagState or a short packet, drops the rest of
                // this packet but leaves the connection open.
                Log.d(logTag, e.toString());
              }

            }
          }

          // Mode 4 is set for MtagAdv and MtagProbeAdv connections. msg is taken before the
          // reversal, so the raw payload and lastPacketLog keep the bytes in received order.
          if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action)) {

            if (tagStates.get(deviceId) != null && tagStates.get(deviceId).syncMode == 4) {

              packetReceived = true;
              gattConnected = true;
              try {

                byte[] rxBytes = intentData.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                String msg = AppUtils.bytesToHex(rxBytes);
                Collections.reverse(Bytes.asList(rxBytes));

                if (msg.contains("ffffffffffffffffffffffffffffffffffffffff")) {
                  bluetoothTimeoutHandler.removeCallbacksAndMessages(null);
                  Log.d("BluetoothPacket", "data end reached");
                  serviceHandler.post(new Runnable() {
                    @Override public void run() {
                        uartService.close(deviceId);
                        scheduleLoad(true, deviceId);
                    }
                  });
                  return;
                }

                if (msg.contains("0000000000000000000000000000000000000000")) {
                  return;
                }

                lastPacketLog = msg +" "+deviceId;

                // This fixed header is stored with every raw record from this mode; mode 8 stores
                // a different one.
                String header = "00a8";

                // After reversal the record key sits at bytes 14 and 15 and the time at bytes 16
                // to 19, the reverse of mode 1's order.
                String timestr = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 16, 20));

                long timestamp = Long.parseLong(timestr, 16);

                String recordIndex = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 14, 16));

                int recordKeyTag = Integer.parseInt(recordIndex, 16);
                if (recordKeyTag == 0) {
                  Log.d("recordKeyZero", recordKeyTag + "");
                  return;
                }

                long epochTime;

                if (tagStates.get(deviceId).tagTime - timestamp > 0) {
                  epochTime = (long) tagStates.get(deviceId).referenceTime
                      - (tagStates.get(deviceId).tagTime - timestamp);

                } else if (tagStates.get(deviceId).tagTime - timestamp < 0) {

                  epochTime = (long) (tagStates.get(deviceId).referenceTime + (timestamp
                      - tagStates.get(deviceId).tagTime));

                } else {
                  epochTime = (long) tagStates.get(deviceId).referenceTime;
                }

                // The raw record is filed under the MAC plus one from nextMacAddress, not under
                // the tag's own MAC.
                if (settings.getBoolean(AppPrefs.KEY_RAW_DATA)) {
                  final MTagRawRecord rec = new MTagRawRecord();
                  rec.setMacAddress(nextMacAddress(deviceId));
                  rec.setHeader(header);
                  rec.setPayload(msg);
                  rec.setReferenceTime( tagStates.get(deviceId).referenceTime);
                  rec.setTagTime( tagStates.get(deviceId).tagTime);
                  new SaveSensorReadingTask(rec).execute();
                }

                if (settings.getBoolean(AppPrefs.KEY_PARSE_RECORDS)) {

                  // The walk starts at byte 13, just below the record key, and after each entry
                  // offsetFind drops by the entry length to the next header. Example: byte 13 =
                  // 0x16 is type 1, length 6, so a TempRecord is parsed at 13 and the next header
                  // is byte 7; a header of 0x56 there is type 5, length 6, which is counted but
                  // skipped because counters need length 5, and the walk moves to byte 1.
                  int entryCount = 0;
                  int offsetFind = 13;

                  // Each header byte holds the record type in the high nibble and its length in the low nibble
                  do {

                      String lengthString = AppUtils.bytesToHex(new byte[]{rxBytes[offsetFind]});
                      int recordLength = Integer.parseInt(lengthString, 16);

                      // PacketParser gets the reversed bytes together with tagStates and deviceId,
                      // so it can read this device's times itself.
                      PacketParser parser = new PacketParser(rxBytes,tagStates,deviceId);
                      int entry = recordLength / 16;
                      int entryTag = recordLength - (entry * 16);
                      switch (entry) {

                        case 0x0:

                          entryCount = entryCount + 1;
                          if (entryTag == 6) {
                            // This check requires an entry of entryTag bytes ending at offsetFind
                            // to start at index 0 or above. A length that does not match its type
                            // is counted and stepped over without parsing.
                            if (offsetFind - entryTag + 1 >= 0) {
                              InternalTempRecord record = parser.parseInternalTempRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveInternalTempTask(record).execute();
                            }
                          }
                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x1:

                          entryCount = entryCount + 1;
                          if (entryTag == 6) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              TempRecord record = parser.parseTempRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveTempRecordTask(record).execute();
                            }
                          }
                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x2:

                          entryCount = entryCount + 1;
                          if (entryTag == 14) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              MxShockRecord record = parser.parseMxShockRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveMxShockTask(record).execute();
                            }
                          }
                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x3:

                          entryCount = entryCount + 1;
                          if (entryTag == 6) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              DoorRecord record = parser.parseDoorRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveDoorRecordTask(record).execute();
                            }
                          }
                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x4:

                          entryCount = entryCount + 1;
                          if (entryTag == 7) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              AlarmEventRecord record = parser.parseAlarmEventRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveAlarmEventTask(record).execute();
                            }
                          }
                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x5:

                          entryCount = entryCount + 1;
                          if (entryTag == 5) {

                            if (offsetFind - entryTag + 1 >= 0) {
                              CounterRecord record = parser.parseCounterRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveCounterRecordTask(record).execute();

                            }

                          }

                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x6:

                          entryCount = entryCount + 1;
                          if (entryTag == 14) {

                            if (offsetFind - entryTag + 1 >= 0) {
                              MxShockRecord record = parser.parseFineMxShockRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveMxShockTask(record).execute();

                            }
                          }

                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x7:

                          entryCount = entryCount + 1;
                          if (entryTag == 5) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              MotionRecord record = parser.parseMotionRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveMotionRecordTask(record).execute();

                            }
                          }

                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0x8:

                          entryCount = entryCount + 1;
                          if (entryTag == 9) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              EmonRecord record = parser.parseEmonRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveEmonRecordTask(record).execute();
                            }

                          }
                          offsetFind = (offsetFind - entryTag);
                          break;

                        case 0xF:

                          entryCount = entryCount + 1;
                          if (entryTag == 7) {
                            if (offsetFind - entryTag + 1 >= 0) {
                              MxExceptionRecord record = parser.parseMxExceptionRecord(offsetFind, epochTime,recordKeyTag);
                              new SaveMxExceptionTask(record).execute();

                            }
                          }

                          offsetFind = (offsetFind - entryTag);
                          break;

                        // An unknown type leaves offsetFind where it is, so the same header is
                        // read again until entryCount passes 3.
                        default:
                          entryCount = entryCount + 1;

                          break;
                      }

                      // The walk ends below byte 0, at a zero header byte, or after four entries.
                      if (offsetFind < 0 || rxBytes[offsetFind] == 0 || entryCount > 3) {
                        break;
                      }

                  } while (true);

                }

                // Progress is written after the walk, so a packet whose entries all failed to
                // parse still advances the stored key.
                tagStates.get(deviceId).lastRecordKey = recordKeyTag - 1;
                tagStates.get(deviceId).lastEpochTime = (long) epochTime;

              } catch (Exception e) {
                Log.d(logTag, e.toString());
              }

            }
          }

          // Mode 8 is set for MXLtagAdv connections. Its packets vary in length, so every field is
          // located from the end of the packet.
          if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action)) {

            if (tagStates.get(deviceId) != null && tagStates.get(deviceId).syncMode == 8) {

              packetReceived = true;
              gattConnected = true;

              try {

                byte[] rxBytes = intentData.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                String msg = AppUtils.bytesToHex(rxBytes);
                Collections.reverse(Bytes.asList(rxBytes));
                AppUtils.bytesToHex(rxBytes);
                // Packets of 10 bytes or fewer are ignored entirely, including the end-of-data
                // test, although packetReceived is already set.
                if (msg.length() > 20) {

                  // msgHalf is the byte count. Example: a 20-byte packet has msgHalf 20, with the
                  // time at bytes 16 to 19, the key at 14 and 15, the id at 10 and 11, and the
                  // walk starting at byte 13.
                  int msgHalf = msg.length() / 2;

                  if (msg.contains("ffffffffffffffffffffffffffffffffffffffff")) {
                    bluetoothTimeoutHandler.removeCallbacksAndMessages(null);
                    Log.d("BluetoothPacket", "data end reached");
                    serviceHandler.post(new Runnable() {
                      @Override public void run() {
                          uartService.close(deviceId);
                          scheduleLoad(true, deviceId);
                      }
                    });
                    return;
                  }

                  lastPacketLog = msg +" "+deviceId;

                  String timestr = AppUtils.bytesToHex(
                      Arrays.copyOfRange(rxBytes, msgHalf - 4, msgHalf));
                  long timestamp = Long.parseLong(timestr, 16);

                  String recordIndex = AppUtils.bytesToHex(
                      Arrays.copyOfRange(rxBytes, msgHalf - 6, msgHalf - 4));
                  int recordKeyTag = Integer.parseInt(recordIndex, 16);

                  String messageId = AppUtils.bytesToHex(
                      Arrays.copyOfRange(rxBytes, msgHalf - 10, msgHalf - 8));
                  Integer.parseInt(messageId, 16);

                // Each entry has its length byte above its type byte, and the length counts both
                // bytes, so mode 8 lengths are one more than the matching mode 4 lengths. Example:
                // byte 13 = 0x07 and byte 12 = 0x01 give a temperature entry parsed from byte 12,
                // and offsetFind then drops by 7 to byte 6.
                int offsetFind = msgHalf - 7;

                if (recordKeyTag == 0) {

                  Log.d("recordKeyZero", recordKeyTag + "");

                  return;
                }

                long epochTime;

                if (tagStates.get(deviceId).tagTime - timestamp > 0) {
                  epochTime = (long) tagStates.get(deviceId).referenceTime
                      - (tagStates.get(deviceId).tagTime - timestamp);

                } else if (tagStates.get(deviceId).tagTime - timestamp < 0) {

                  epochTime = (long) (tagStates.get(deviceId).referenceTime + (timestamp
                      - tagStates.get(deviceId).tagTime));

                } else {
                  epochTime = (long) tagStates.get(deviceId).referenceTime;
                }

                tagStates.get(deviceId).lastRecordKey = recordKeyTag - 1;
                tagStates.get(deviceId).lastEpochTime = (long) epochTime;

                if (settings.getBoolean(AppPrefs.KEY_RAW_DATA)) {
                  final MTagRawRecord rec = new MTagRawRecord();
                  rec.setMacAddress(nextMacAddress(deviceId));
                  rec.setHeader("00ac");
                  rec.setTimestamp(AppUtils.formatEpochSeconds(epochTime));
                  rec.setPayload(msg);
                  rec.setReferenceTime( tagStates.get(deviceId).referenceTime);
                  rec.setTagTime( tagStates.get(deviceId).tagTime);
                  new SaveSensorReadingTask(rec).execute();
                }

                if (settings.getBoolean(AppPrefs.KEY_PARSE_RECORDS)) {

                  int entryCount = 0;

                  // Records are read backwards: a length byte followed by a type byte
                  do {

                  try {

                    String lengthString = AppUtils.bytesToHex(new byte[]{rxBytes[offsetFind]});
                    int recordLength = Integer.parseInt(lengthString, 16);

                    String recordName = AppUtils.bytesToHex(new byte[]{rxBytes[offsetFind - 1]});
                    int recordNameValue = Integer.parseInt(recordName, 16);

                    PacketParser parser = new PacketParser(rxBytes,tagStates,deviceId);

                    // A zero length sets offsetFind to -1, so the test after the switch ends the
                    // walk, but the switch still runs once for this entry.
                    if (recordLength  == 0 ) {
                      Log.d("zeroLength", recordLength + " ");
                      offsetFind = -1;

                    }

                    switch (recordNameValue) {

                      case 0x0:

                        entryCount = entryCount + 1;
                        if (recordLength == 7) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            InternalTempRecord record = parser.parseInternalTempRecord(offsetFind -1 , epochTime,recordKeyTag);
                            new SaveInternalTempTask(record).execute();
                          }
                        }
                        break;

                      case 0x1:

                        entryCount = entryCount + 1;
                        if (recordLength == 7) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            TempRecord record = parser.parseTempRecord(offsetFind - 1  , epochTime,recordKeyTag);
                            new SaveTempRecordTask(record).execute();
                          }
                        }
                        break;

                      case 0x2:

                        entryCount = entryCount + 1;
                        if (recordLength == 15) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            MxShockRecord record = parser.parseMxShockRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveMxShockTask(record).execute();
                          }
                        }
                        break;



                      case 0x3:

                        entryCount = entryCount + 1;
                        if (recordLength == 7) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            DoorRecord record = parser.parseDoorRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveDoorRecordTask(record).execute();
                          }
                        }
                        break;

                      case 0x4:

                        entryCount = entryCount + 1;
                        if (recordLength == 8) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            AlarmEventRecord record = parser.parseAlarmEventRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveAlarmEventTask(record).execute();
                          }
                        }
                        break;

                      case 0x5:

                        entryCount = entryCount + 1;
                        if (recordLength == 6) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            CounterRecord record = parser.parseCounterRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveCounterRecordTask(record).execute();
                          }
                        }
                        break;

                      case 0x6:

                        entryCount = entryCount + 1;
                        if (recordLength == 15) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            MxShockRecord record = parser.parseFineMxShockRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveMxShockTask(record).execute();
                          }
                        }
                        break;

                      case 0x7:

                        entryCount = entryCount + 1;
                        if (recordLength == 6) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            MotionRecord record = parser.parseMotionRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveMotionRecordTask(record).execute();
                          }
                        }
                        break;

                      case 0x8:

                        entryCount = entryCount + 1;
                        if (recordLength == 10) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            EmonRecord record = parser.parseEmonRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveEmonRecordTask(record).execute();
                          }

                        }
                        break;

                      case 0x9:

                        entryCount = entryCount + 1;
                        // Type 9 has no fixed length: the parser receives recordLength, and the
                        // entry is parsed only when the packet is longer than 14 bytes.
                        if (offsetFind - recordLength + 1 >= 0 && msgHalf > 14) {
                          EventRecord record = parser.parseEventRecord(offsetFind-1, epochTime,recordKeyTag, recordLength);
                          new SaveEventRecordTask(record).execute();
                        }

                        break;


                      case 0xF:

                        entryCount = entryCount + 1;
                        if (recordLength == 8) {
                          if (offsetFind - recordLength + 1 >= 0) {
                            MxExceptionRecord record = parser.parseMxExceptionRecord(offsetFind-1, epochTime,recordKeyTag);
                            new SaveMxExceptionTask(record).execute();
                          }
                        }

                        break;

                      // An unknown type sets offsetFind to -1, which ends the walk after this
                      // entry.
                      default:
                        entryCount = entryCount + 1;
                        offsetFind = -1;

                        break;

                    }

                    offsetFind = (offsetFind - recordLength);

                    // The walk ends when offsetFind falls below 1, leaving no room for a type
                    // byte, at a zero length byte, or after 100 entries; an index out of range is
                    // caught just below and also ends the walk.
                    if (offsetFind < 1 || rxBytes[offsetFind] == 0 || entryCount > 100) {

                      break;

                    }

                  } catch (Exception e) {
                    Log.d(logTag, e.toString());

                    break;
                  }

                }  while (true);

                }

                }

              } catch (Exception e) {
                Log.d(logTag, e.toString());
              }

            }



          }

          // Mode 3 is set for ShTagSyncAdv status 0x04 tags that are not high range; each 20-byte
          // packet becomes one ShTagRecord.
          if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action)) {

            if (tagStates.get(deviceId) != null && tagStates.get(deviceId).syncMode == 3) {

              packetReceived = true;
              gattConnected = true;

              final byte[] rxBytes = intentData.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
              AppUtils.bytesToHex(rxBytes);
              Collections.reverse(Bytes.asList(rxBytes));
              String rxData = AppUtils.bytesToHex(rxBytes);

              if (rxData.contains("ffffffffffffffffffffffffffffffffffffffff")) {

                bluetoothTimeoutHandler.removeCallbacksAndMessages(null);
                Log.d("uart status", "data end reached");
                serviceHandler.post(new Runnable() {
                  @Override public void run() {
                      uartService.close(deviceId);
                      scheduleLoad(true, deviceId);
                  }
                });
                return;
              }

              lastPacketLog = rxData + " " + deviceId;

              if (rxData.contains("0000000000000000000000000000000000000000")) {
                return;
              }

              // Most fields read a byte as signed (-128 to 127), while bytes 2, 9, 10 and 11 go
              // through hex and are read unsigned (0 to 255); 0.015625 is 1/64. Example: byte 11 =
              // 0xC8 reads as 200, and 200 / 64 * 6.25 / 4 = 4.8828125; read as signed it would
              // have been -56.
              float batteryLevel = rxBytes[3];
              int batStatus = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[2]}), 16);
              float batTime = rxBytes[1] * 0.015625f;
              float motions = rxBytes[5] * 0.015625f;
              float tx = rxBytes[4] * 0.015625f * 6.25f;
              float ty = rxBytes[6] * 0.015625f * 6.25f;
              float tz = rxBytes[0] * 0.015625f * 6.25f;
              float alarms = rxBytes[7] * 0.015625f;
              float chargingLeft = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[11]}), 16) * 0.015625f * 6.25f / 4f;
              float dischargingLeft = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[10]}), 16) * 0.015625f * 6.25f / 4f;
              float timeRate = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[9]}), 16) * 0.015625f * 6.25f / 4f;
              byte solarByte = rxBytes[8];
              int packetType;
              // Java's % gives -1 for an odd negative byte, which is still not 0, so this parity
              // test holds for all 256 byte values.
              if (solarByte % 2 == 0) {
                packetType = 0;
              } else {
                packetType = 1;
              }
              float solarValue = solarByte * 0.015625f;

              // Bytes 12-15 are the tag-clock value used in the epoch calculation. Bytes 18-19
              // are the record key, not a time.
              String tagTimeHex = AppUtils.bytesToHex(
                Arrays.copyOfRange(rxBytes, 12, 16));
              long recordTagTime = Long.parseLong(tagTimeHex, 16);

              float temp = rxBytes[16] * 0.015625f;
              float mag = rxBytes[17] * 0.015625f;

              // The key is read unsigned from bytes 18 and 19, and a key of 0 drops the packet
              // before the time conversion.
              String recordKeyHex = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 18, 20));
              long recordKey = Integer.parseInt(recordKeyHex, 16);
              if (recordKey == 0L) {
                return;
              }

              // Epoch Time Calculation
              long epochTime;

              if (tagStates.get(deviceId).tagTime - recordTagTime > 0) {
                epochTime = tagStates.get(deviceId).referenceTime
                    - (tagStates.get(deviceId).tagTime - recordTagTime);

              } else if (tagStates.get(deviceId).tagTime - recordTagTime < 0) {

                epochTime = tagStates.get(deviceId).referenceTime + (recordTagTime
                    - tagStates.get(deviceId).tagTime);

              } else {
                epochTime = tagStates.get(deviceId).referenceTime;
              }

              tagStates.get(deviceId).lastRecordKey = (int) recordKey - 1;
              tagStates.get(deviceId).lastEpochTime = (long) epochTime;

              ShTagRecord rec = new ShTagRecord();
              rec.setMacAddress(tagStates.get(deviceId).address);
              rec.setTx("" + tx);
              rec.setTy("" + ty);
              rec.setTz("" + tz);
              rec.setTimeRate("" + timeRate);
              rec.setDischarging("" + dischargingLeft);
              rec.setCharging("" + chargingLeft);

              rec.setBatteryStatus("" + batStatus);
              rec.setPacketType("" + packetType);

              rec.setBatteryLevel("" + batteryLevel);
              rec.setMotions("" + motions);
              rec.setAlarms("" + alarms);
              rec.setBatteryTime("" + batTime);
              rec.setSolarValue("" + solarValue);
              rec.setTemperature("" + temp);
              rec.setMagnetic("" + mag);

              rec.setRecordKey(recordKey);

              rec.setTimestamp(AppUtils.formatEpochSeconds(epochTime));

              new SaveBatteryTask(rec).execute();

            }

          }

          // Mode 7 is set for high-range ShTagSyncAdv tags. The byte layout matches mode 3, but
          // values scale by 0.064 and 10/4, so byte 11 = 0xC8 gives 200 * 0.064 * 10 / 4 = 32.0.
          // Unlike mode 3, this mode never updates lastPacketLog.
          if ("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE".equals(action)) {

            if (tagStates.get(deviceId) != null && tagStates.get(deviceId).syncMode == 7) {

              packetReceived = true;
              gattConnected = true;
              final byte[] rxBytes = intentData.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
              AppUtils.bytesToHex(rxBytes);
              Collections.reverse(Bytes.asList(rxBytes));
              String rxData = AppUtils.bytesToHex(rxBytes);

              if (rxData.contains("ffffffffffffffffffffffffffffffffffffffff")) {

                bluetoothTimeoutHandler.removeCallbacksAndMessages(null);
                Log.d("uart status", "data end reached");
                serviceHandler.post(new Runnable() {
                  @Override public void run() {
                      uartService.close(deviceId);
                      scheduleLoad(true, deviceId);
                  }
                });
                return;
              }

              if (rxData.contains("0000000000000000000000000000000000000000")) {
                return;
              }

              float batteryLevel = rxBytes[3];
              int batStatus = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[2]}), 16);
              float batTime = rxBytes[1] * 0.064f;
              float motions = rxBytes[5] * 0.064f;
              float tx = rxBytes[4] * 0.064f * 10f / 4f;
              float ty = rxBytes[6] * 0.064f * 10f / 4f;
              float tz = rxBytes[0] * 0.064f * 10f / 4f;
              float alarms = rxBytes[7] * 0.064f;
              float chargingLeft = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[11]}), 16) * 0.064f * 10f / 4f;
              float dischargingLeft = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[10]}), 16) * 0.064f * 10f / 4f;
              float timeRate = Integer.parseInt(AppUtils.bytesToHex(new byte[]{rxBytes[9]}), 16) * 0.064f * 10f / 4f;
              byte solarByte = rxBytes[8];
              int packetType;
              if (solarByte % 2 == 0) {
                packetType = 0;
              } else {
                packetType = 1;
              }
              float solarValue = solarByte * 0.064f;

              String tagTimeHex = AppUtils.bytesToHex(
                Arrays.copyOfRange(rxBytes, 12, 16));
              long recordTagTime = Long.parseLong(tagTimeHex, 16);

              float temp = rxBytes[16] * 0.064f;
              float mag = rxBytes[17] * 0.064f;

              String recordKeyHex = AppUtils.bytesToHex(Arrays.copyOfRange(rxBytes, 18, 20));
              long recordKey = Integer.parseInt(recordKeyHex, 16);
              if (recordKey == 0L) {
                return;
              }

              // Epoch Time Calculation
              long epochTime;

              if (tagStates.get(deviceId).tagTime - recordTagTime > 0) {
                epochTime = tagStates.get(deviceId).referenceTime
                    - (tagStates.get(deviceId).tagTime - recordTagTime);

              } else if (tagStates.get(deviceId).tagTime - recordTagTime < 0) {

                epochTime = tagStates.get(deviceId).referenceTime + (recordTagTime
                    - tagStates.get(deviceId).tagTime);

              } else {
                epochTime = tagStates.get(deviceId).referenceTime;
              }

              tagStates.get(deviceId).lastRecordKey = (int) recordKey - 1;
              tagStates.get(deviceId).lastEpochTime = (long) epochTime;

              ShTagRecord rec = new ShTagRecord();
              rec.setMacAddress(tagStates.get(deviceId).address);
              rec.setTx("" + tx);
              rec.setTy("" + ty);
              rec.setTz("" + tz);
              rec.setTimeRate("" + timeRate);
              rec.setDischarging("" + dischargingLeft);
              rec.setCharging("" + chargingLeft);

              rec.setBatteryStatus("" + batStatus);
              rec.setPacketType("" + packetType);

              rec.setBatteryLevel("" + batteryLevel);
              rec.setMotions("" + motions);
              rec.setAlarms("" + alarms);
              rec.setBatteryTime("" + batTime);
              rec.setSolarValue("" + solarValue);
              rec.setTemperature("" + temp);
              rec.setMagnetic("" + mag);

              rec.setRecordKey(recordKey);

              rec.setTimestamp(AppUtils.formatEpochSeconds(epochTime));

              new SaveBatteryTask(rec).execute();

              }

          }

          // Only the disconnect is requested here; sendingFlag and progress are left to the
          // disconnect event.
          if ("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART".equals(action)) {
            Log.d("BluetoothPacket", "Device doesn't support UART. Disconnecting");
            uartService.disconnect(deviceId);
          }

        }
      };

  /**
   * Binding callback for NrfUartService; until onServiceConnected runs, claimConnection refuses
   * every advertisement.
   */
  private ServiceConnection uartConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
          uartService = ((NrfUartService.LocalBinder) rawBinder).getService();
          // If the Bluetooth layer fails to initialize, the whole gateway service stops itself.
          if (!uartService.initialize()) {
            Log.e(logTag, "Unable to initialize Bluetooth");
            stopSelf();
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // After this, uartService is null and further claims are refused until the service binds
          // again.
          uartService.release();
          uartService = null;
        }
      };

  /**
   * Used only for bleReceiver, which bindUartService registers through LocalBroadcast.
   */
  private static IntentFilter buildGattIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
    intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
    intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
    intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
    intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
    return intentFilter;
  }

  /**
   * Used for the CommandReceiver registered with the system in onCreate; sendRestartBroadcast,
   * stopServicesTask and StopServicesCheckTask send actions from this list.
   */
  private static IntentFilter buildServiceIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.cyvitix.intent.start_scanner");
    intentFilter.addAction("com.cyvitix.intent.check.tagsync.service");
    intentFilter.addAction("com.cyvitix.intent.fetch_sensor_data");
    intentFilter.addAction("com.cyvitix.intent.fetch_location_data");
    intentFilter.addAction(android.content.Intent.ACTION_BOOT_COMPLETED);
    intentFilter.addAction("com.cyvitix.intent.gateway_restart");
    intentFilter.addAction("com.cyvitix.intent.stop_services");
    intentFilter.addAction("com.cyvitix.intent.enable_dfu");
    intentFilter.addAction("com.cyvitix.intent.stop_scan");
    intentFilter.addAction("com.cyvitix.intent.disable_dfu");
    intentFilter.addAction("com.cyvitix.intent.clear_alarm");
    intentFilter.addAction("com.cyvitix.intent.restart_services");
    intentFilter.addAction("com.cyvitix.intent.start_gateway_app");
    intentFilter.addAction("com.cyvitix.intent.fetch_breach_data");
    return intentFilter;
  }

  /**
   * Handles scanner advertisements and app messages delivered through LocalBroadcast. The whole
   * body sits in one try, so a ParseException from a timestamp, a missing extra or a null
   * uartService drops that one intent and is logged as "message exception".
   */
  private BroadcastReceiver advReceiver =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

          try {

            // batteryInfo.first is true while the battery is charging or full. Scanning stops and
            // stopRequested is set in both cases; the AppShutdown restart broadcast is sent, and
            // pending payloads are saved and flushed, only when the device is not charging.
            if ("StopServices".equals(intent.getAction()) && runMode == 1) {

              Pair<Boolean, Integer> batteryInfo =
                  getBatteryStatus(getApplicationContext());

              Log.d("batteryInfo", batteryInfo.first+"");

              // With no scanner yet, a new one is built only to be destroyed, so scanner is
              // non-null afterwards in every branch.
              if (scanner == null) {
                scanner = new BleScanner(getApplicationContext());
                if (!batteryInfo.first) {
                  stopRequested = true;
                  scanner.destroy();

                  sendRestartBroadcast("AppShutdown");
                }else{
                  stopRequested = true;
                  scanner.destroy();
                }

              } else {
                if (batteryInfo.first) {
                  stopRequested = true;
                  uartService.close(currentDeviceAddress);
                  scanner.destroy();

                } else {
                  stopRequested = true;
                  uartService.close(currentDeviceAddress);
                  scanner.destroy();

                  sendRestartBroadcast("AppShutdown");
                }

              }

              // The payloads are written to the database at 2 s and CloudFlushTask sends the
              // backup at 4 s, so the flush can include them.
              if (!batteryInfo.first) {
                AppUtils.runDelayedSeconds(2, new AppUtils.Callback() {
                  @Override
                  public void call() {

                    for (JSONObject message : unsentMessages) {
                      JsonRecord rec = new JsonRecord(message.toString());
                      saveRecord(rec);
                    }

                    for (JSONObject message : queuedMessages) {
                      JsonRecord rec = new JsonRecord(message.toString());
                      saveRecord(rec);
                    }

                  }
                });

                AppUtils.runDelayedSeconds(4, new AppUtils.Callback() {
                  @Override
                  public void call() {

                    new CloudFlushTask().execute();

                  }
                });


              }

            }

            // Pauses scanning for 60 s. The scan stops, the current connection closes, and pending
            // payloads are saved and flushed. Then scanStopped clears and startScan runs again.
            if ("StopScan".equals(intent.getAction())) {

              Log.d("stoppingScan", "true");

              scanStopped = true;

              // Without a scanner, a new one is built just to call stopScan and no connection is
              // closed; with a scanner, the current connection is closed as well.
              if (scanner == null) {
                try {
                  scanner = new BleScanner(getApplicationContext());
                  scanner.stopScan();
                  
                } catch (Exception e) {
                    e.printStackTrace();
                }
              } else {
                  scanner.stopScan();
                  uartService.close(currentDeviceAddress);
                  
              }

              AppUtils.runDelayedSeconds(2, new AppUtils.Callback() {
                @Override
                public void call() {

                  for (JSONObject message : unsentMessages) {
                    JsonRecord rec = new JsonRecord(message.toString());
                    saveRecord(rec);
                  }

                  for (JSONObject message : queuedMessages) {
                    JsonRecord rec = new JsonRecord(message.toString());
                    saveRecord(rec);
                  }

                }
              });

              AppUtils.runDelayedSeconds(4, new AppUtils.Callback() {
                @Override
                public void call() {

                  new CloudFlushTask().execute();

                }
              });

              // After 60 s the flag clears and scanning resumes on whichever scanner object exists
              // by then.
              AppUtils.runDelayedSeconds(60, new AppUtils.Callback() {
                @Override
                public void call() {

                  scanStopped = false;

                  if (scanner == null) {
                      try {
                          scanner = new BleScanner(getApplicationContext());
                          Log.d("scan", "02");
                          scanner.startScan();
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  } else {
                      Log.d("scan", "01");
                      scanner.startScan();
                        
                  }

                }
              });

            }

            // MtagAdv stores the advertisement with duplicate suppression and releases stalled
            // connections; if it can claim the connection slot, it starts a mode 4 download.
            if ("MtagAdv".equals(intent.getAction())) {

              final MTagScanData newRecord =
                      intent.getParcelableExtra("MtagSensorExtra");
              final String advMac = newRecord.getMacAddress();

              // Counted as scanner activity for watchdogTask even when the advertisement is
              // dropped just below.
              lastUpdateTime = System.currentTimeMillis() / 1000;
              restartAttempts = 0;

              // Advertisements with tag time 0 are neither stored nor used to connect; the packet
              // time conversion subtracts this value.
              if (newRecord.getTagTime() == 0) {
                return;
              }

              // Timestamps must match this pattern; a mismatch throws ParseException and ends
              // handling of this intent.
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

              if (longitude != 0.0){
                if (Math.abs((System.currentTimeMillis() / 1000) - lastLocationTime) < 3000) {

                  newRecord.setLatitude(latitude);
                  newRecord.setLongitude(longitude);

                }
              }

              // Example with the 135 s default: after a stored 10:00:00, one at 10:02:00 is 120000
              // ms later and is not stored, and lastSeenTimes stays at 10:00:00; one at 10:02:20
              // is 140000 ms later, so it is stored and becomes the new reference. Sensor data
              // goes to sensorDataSink on every advertisement, whatever the window says.
              if (lastSeenTimes.containsKey(advMac)) {
                Date tagTime = lastSeenTimes.get(advMac);
                tagStatusMap.put(advMac,newRecord.getStatus());

                if (sdf.parse(newRecord.getTimestamp()).getTime() - tagTime.getTime() > duplicateWindowMs) {
                  dataStore.saveMTagScanRecord(newRecord, getApplicationContext());
                  lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                }
                if(newRecord.getSensorData() != null){
                  sensorDataSink.insertMTagScan(newRecord, getApplicationContext());
                }
              } else {
                lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                dataStore.saveMTagScanRecord(newRecord, getApplicationContext());
                if(newRecord.getSensorData() != null){
                  sensorDataSink.insertMTagScan(newRecord, getApplicationContext());
                }
              }
              tagStatusMap.put(advMac,newRecord.getStatus());

              // Release a connection that has been stuck for too long
              if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 360000) {
                // First stall check: a claim held more than 360 s after it was made is released,
                // whatever stage it reached.
                uartService.disconnect(currentDeviceAddress);
                sendingFlag.set(false);
              }
              else
              if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 20000
                  && lastAdvertisementTime > lastSyncTime && lastAdvertisementTime > lastConnectTime) {
                // Second stall check: more than 20 s have passed since the claim, with neither a
                // GATT connect nor a discovery since then.
                uartService.disconnect(currentDeviceAddress);
                sendingFlag.set(false);
              }
              else
              if (sendingFlag.get() && lastSyncTime < lastConnectTime && lastAdvertisementTime < lastConnectTime){
                // Third stall check: the link connected after the claim but never reached
                // discovery, and the connect is more than 20 s old. Example: claim at t, connect
                // at t+2 s, no discovery; an advertisement at t+25 s fails the second check,
                // passes this one at 23 s, and the link is dropped. All three checks run only when
                // some advertisement arrives.
                if ((System.currentTimeMillis() - lastConnectTime) > 20000) {
                  uartService.disconnect(currentDeviceAddress);
                  sendingFlag.set(false);
                }
              }

              // Status 0x05 advertisements are stored but never start a connection;
              // StopServicesCheckTask requires this same status from every tag before it sends a
              // stop.
              if (newRecord.getStatus() == 0x05) {
                return;
              }


              // claimConnection fails while another download holds sendingFlag or the UART service
              // is unbound, and then this advertisement is only stored.
              if (claimConnection()){

                currentDeviceAddress = advMac;
                bluetoothState = 0;

                // initTagState discards any earlier state for this MAC. Saved progress is then
                // restored from recordKeyStore, whose counter field carries the record key.
                initTagState(advMac);

                if (recordKeyStore.getRecordKey(advMac) != null) {
                  TagLog lastCounter = recordKeyStore.getRecordKey(advMac);
                  tagStates.get(advMac).lastRecordKey = lastCounter.counter;
                  tagStates.get(advMac).lastEpochTime = lastCounter.timestamp;
                }

                tagStates.get(advMac).syncMode = 4;
                tagStates.get(advMac).address = advMac;
                tagStates.get(advMac).tagId = newRecord.getTagId();
                // The advertisement's reference and tag times anchor the time conversion for every
                // packet of this connection.
                tagStates.get(advMac).referenceTime = newRecord.getReferenceTime();
                tagStates.get(advMac).tagTime = newRecord.getTagTime();

                lastAdvertisementTime = System.currentTimeMillis();

                // An existing GattManager with a live GATT is reused; otherwise a new one is
                // constructed for the MAC, without keeping the reference here, before connecting.
                if (GattManager.instances.get(advMac) != null &&
                        GattManager.instances.get(advMac).getGatt() != null) {

                  deviceBusy = true;
                  uartService.connect(advMac);

                } else {

                  new GattManager(advMac);
                  deviceBusy = true;

                  uartService.connect(advMac);

                }

                Log.d("BluetoothMTag", newRecord.getMacAddress()+"  "+deviceBusy+newRecord.getTimestamp() +"  "+newRecord.getDescription()+" "+newRecord.getStatus());

              }

            }

            // Handled like MtagAdv, also in mode 4, but without the watchdog activity update, the
            // location attachment and the sensorDataSink insert.
            if ("MtagProbeAdv".equals(intent.getAction())) {

              final MTagScanData newRecord =
                      intent.getParcelableExtra("MtagSensorExtra");
              final String advMac = newRecord.getMacAddress();

              if (newRecord.getTagTime() == 0) {
                return;
              }

              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

              if (lastSeenTimes.containsKey(advMac)) {
                Date tagTime = lastSeenTimes.get(advMac);
                tagStatusMap.put(advMac,newRecord.getStatus());

                if (sdf.parse(newRecord.getTimestamp()).getTime() - tagTime.getTime() > duplicateWindowMs) {
                  dataStore.saveMTagScanRecord(newRecord, getApplicationContext());
                  lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                }
              } else {
                dataStore.saveMTagScanRecord(newRecord, getApplicationContext());
                lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
              }
              tagStatusMap.put(advMac,newRecord.getStatus());

              if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 360000) {
                uartService.disconnect(currentDeviceAddress);
                sendingFlag.set(false);
              }
              else
                  if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 20000
                      && lastAdvertisementTime > lastSyncTime && lastAdvertisementTime > lastConnectTime) {
                    uartService.disconnect(currentDeviceAddress);
                    sendingFlag.set(false);
                  }
              else
                  if (sendingFlag.get() && lastSyncTime < lastConnectTime && lastAdvertisementTime < lastConnectTime){
                    if ((System.currentTimeMillis() - lastConnectTime) > 20000) {
                      uartService.disconnect(currentDeviceAddress);
                      sendingFlag.set(false);
                    }
                  }

              if (newRecord.getStatus() == 0x05) {
                return;
              }


              if (claimConnection()){

                currentDeviceAddress = advMac;
                initTagState(advMac);
                bluetoothState = 0;

                if (recordKeyStore.getRecordKey(advMac) != null) {
                  TagLog lastCounter = recordKeyStore.getRecordKey(advMac);
                  tagStates.get(advMac).lastRecordKey = lastCounter.counter;
                  tagStates.get(advMac).lastEpochTime = lastCounter.timestamp;
                }

                tagStates.get(advMac).syncMode = 4;
                tagStates.get(advMac).address = advMac;
                tagStates.get(advMac).tagId = newRecord.getTagId();
                tagStates.get(advMac).referenceTime = newRecord.getReferenceTime();
                tagStates.get(advMac).tagTime = newRecord.getTagTime();

                lastAdvertisementTime = System.currentTimeMillis();

                if (GattManager.instances.get(advMac) != null &&
                        GattManager.instances.get(advMac).getGatt() != null) {

                  deviceBusy = true;
                  uartService.connect(advMac);

                } else {

                  new GattManager(advMac);
                  deviceBusy = true;
                  uartService.connect(advMac);

                }
                Log.d("BluetoothMTag", newRecord.getMacAddress()+"  "+deviceBusy+newRecord.getTimestamp() +"  "+newRecord.getDescription()+" "+newRecord.getStatus());

              }

            }

            // Handled like MtagAdv but downloads in mode 8. For a known MAC past the window, the
            // advertisement is stored only if it carries sensor data; otherwise lastSeenTimes
            // stays where it was.
            if ("MXLtagAdv".equals(intent.getAction())) {

              final MTagScanData newRecord =
                      intent.getParcelableExtra("MtagSensorExtra");
              final String advMac = newRecord.getMacAddress();

              lastUpdateTime = System.currentTimeMillis() / 1000;
              restartAttempts = 0;

              if (newRecord.getTagTime() == 0) {
                return;
              }

              if (longitude != 0.0){
                if (Math.abs((System.currentTimeMillis() / 1000) - lastLocationTime) < 3000) {

                  newRecord.setLatitude(latitude);
                  newRecord.setLongitude(longitude);

                }
              }

              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

              if (lastSeenTimes.containsKey(advMac)) {
                Date tagTime = lastSeenTimes.get(advMac);
                tagStatusMap.put(advMac,newRecord.getStatus());

                if (sdf.parse(newRecord.getTimestamp()).getTime() - tagTime.getTime() > duplicateWindowMs) {
                  if(newRecord.getSensorData() != null){
                    dataStore.saveMTagScanRecord(newRecord, getApplicationContext());
                    lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                  }
                }
                if(newRecord.getSensorData() != null){
                  sensorDataSink.insertMTagScan(newRecord, getApplicationContext());
                }
              } else {
                dataStore.saveMTagScanRecord(newRecord, getApplicationContext());
                lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                if(newRecord.getSensorData() != null){
                  sensorDataSink.insertMTagScan(newRecord, getApplicationContext());
                }
              }
              tagStatusMap.put(advMac,newRecord.getStatus());

              if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 360000) {
                uartService.disconnect(currentDeviceAddress);
                sendingFlag.set(false);
              }
              else
                  if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 20000
                      && lastAdvertisementTime > lastSyncTime && lastAdvertisementTime > lastConnectTime) {
                    uartService.disconnect(currentDeviceAddress);
                    sendingFlag.set(false);
                  }
              else
                  if (sendingFlag.get() && lastSyncTime < lastConnectTime && lastAdvertisementTime < lastConnectTime){
                    if ((System.currentTimeMillis() - lastConnectTime) > 20000) {
                      uartService.disconnect(currentDeviceAddress);
                      sendingFlag.set(false);
                    }
                  }

              if (newRecord.getStatus() == 0x05) {
                return;
              }


              if (claimConnection()){

                currentDeviceAddress = advMac;
                bluetoothState = 0;
                initTagState(advMac);

                if (recordKeyStore.getRecordKey(advMac) != null) {
                  TagLog lastCounter = recordKeyStore.getRecordKey(advMac);
                  tagStates.get(advMac).lastRecordKey = lastCounter.counter;
                  tagStates.get(advMac).lastEpochTime = lastCounter.timestamp;
                }

                tagStates.get(advMac).syncMode = 8;
                tagStates.get(advMac).address = advMac;
                tagStates.get(advMac).tagId = newRecord.getTagId();
                tagStates.get(advMac).referenceTime = newRecord.getReferenceTime();
                tagStates.get(advMac).tagTime = newRecord.getTagTime();

                lastAdvertisementTime = System.currentTimeMillis();

                if (GattManager.instances.get(advMac) != null &&
                        GattManager.instances.get(advMac).getGatt() != null) {

                  deviceBusy = true;
                  uartService.connect(advMac);

                } else {

                  new GattManager(advMac);
                  deviceBusy = true;
                  uartService.connect(advMac);

                }
                Log.d("BluetoothMTag", newRecord.getMacAddress()+"  "+deviceBusy+newRecord.getTimestamp() +"  "+newRecord.getDescription()+" "+newRecord.getStatus());

              }

            }

            // ShTagSyncAdv skips the tag-time-0 check. Its battery fields are zeroed before the
            // advertisement is stored, and only status 0x04 starts a download.
            if ("ShTagSyncAdv".equals(intent.getAction())) {

              final ShTagRecord newRecord =
                      intent.getParcelableExtra("ShTagExtra");

              if (newRecord != null){

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String advMac = newRecord.getMacAddress();
                tagStatusMap.put(advMac,newRecord.getStatus());

                if (lastSeenTimes.containsKey(advMac)) {
                  Date tagTime = lastSeenTimes.get(advMac);

                  tagStatusMap.put(advMac,newRecord.getStatus());

                  if (sdf.parse(newRecord.getTimestamp()).getTime() - tagTime.getTime() > duplicateWindowMs) {
                    newRecord.setPacketType("0");
                    newRecord.setBatteryStatus("0");
                    newRecord.setTimeRate("0");
                    newRecord.setDischarging("0");
                    newRecord.setCharging("0");
                    newRecord.setBatteryLevel("0");

                    dataStore.saveShockRecord(newRecord, getApplicationContext());
                    lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                  }
                } else {
                  newRecord.setPacketType("0");
                  newRecord.setBatteryStatus("0");
                  newRecord.setTimeRate("0");
                  newRecord.setDischarging("0");
                  newRecord.setCharging("0");
                  newRecord.setBatteryLevel("0");

                  dataStore.saveShockRecord(newRecord, getApplicationContext());
                  lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                }


                if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 360000) {
                  uartService.disconnect(currentDeviceAddress);
                  sendingFlag.set(false);
                }
                else
                    if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 20000
                        && lastAdvertisementTime > lastSyncTime && lastAdvertisementTime > lastConnectTime) {
                      uartService.disconnect(currentDeviceAddress);
                      sendingFlag.set(false);
                    }
                else
                    if (sendingFlag.get() && lastSyncTime < lastConnectTime && lastAdvertisementTime < lastConnectTime){
                      if ((System.currentTimeMillis() - lastConnectTime) > 20000) {
                        uartService.disconnect(currentDeviceAddress);
                        sendingFlag.set(false);
                      }
                    }

                if (newRecord.getStatus() == 0x04) {

                if (claimConnection()) {

                  currentDeviceAddress = advMac;
                  initTagState(advMac);
                  bluetoothState = 0;

                  if (recordKeyStore.getRecordKey(advMac) != null) {
                    TagLog lastCounter = recordKeyStore.getRecordKey(advMac);
                    tagStates.get(advMac).lastRecordKey = lastCounter.counter;
                    tagStates.get(advMac).lastEpochTime = lastCounter.timestamp;
                  }

                  // High-range tags use mode 7 and the others mode 3; the two decoders differ only
                  // in scaling.
                  if (newRecord.isHighRange()) {
                    tagStates.get(advMac).syncMode = 7;
                  } else {

                    tagStates.get(advMac).syncMode = 3;
                  }

                  tagStates.get(advMac).address = advMac;
                  tagStates.get(advMac).tagId = newRecord.getTagId();
                  tagStates.get(advMac).referenceTime = newRecord.getReferenceTime();
                  tagStates.get(advMac).tagTime = newRecord.getTagTime();

                  lastAdvertisementTime = System.currentTimeMillis();

                  deviceBusy = true;
                  if (GattManager.instances.get(advMac) != null &&
                          GattManager.instances.get(advMac).getGatt() != null) {


                    uartService.connect(advMac);

                  } else {

                    new GattManager(advMac);
                    uartService.connect(advMac);

                  }

                }

                }

              }

            }

            // For QtagAdv, status 0x04 starts a mode 1 download and status 0x06 a mode 6
            // connection that ends at discovery; every QtagAdv carrying a record also sends a UI
            // broadcast.
            if ("QtagAdv".equals(intent.getAction())) {

              final SensorRecord newRecord =
                      intent.getParcelableExtra("QtagSensorExtra");

              if (newRecord != null){

                  final String advMac = newRecord.getMacAddress();
                  tagStatusMap.put(advMac,newRecord.status);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                  // Type 0x06 records are never stored and never set lastSeenTimes; other types
                  // are checked against the window when the MAC is known and stored at once when
                  // it is not.
                  if (lastSeenTimes.containsKey(advMac) && newRecord.getType() != 0x06) {
                 Date tagTime = lastSeenTimes.get(advMac);

                 if (sdf.parse(newRecord.getTimestamp()).getTime() - tagTime.getTime() > duplicateWindowMs) {
                   dataStore.saveSensorRecord(newRecord, getApplicationContext());
                   lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));
                 }
                  } else {

                 if (newRecord.getType() != 0x06){

                 dataStore.saveSensorRecord(newRecord, getApplicationContext());
                 lastSeenTimes.put(advMac, sdf.parse(newRecord.getTimestamp()));

                 }
                }

                  AppUtils.sendBroadcastMessage(GatewayService.this, "GatewayServiceMessage", "New Temp, Humidity Message");

                  if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 360000) {
                    uartService.disconnect(currentDeviceAddress);
                    sendingFlag.set(false);
                  }
                  else
                      if (sendingFlag.get() && (System.currentTimeMillis() - lastAdvertisementTime) > 20000
                          && lastAdvertisementTime > lastSyncTime && lastAdvertisementTime > lastConnectTime) {
                        uartService.disconnect(currentDeviceAddress);
                        sendingFlag.set(false);
                      }
                  else
                      if (sendingFlag.get() && lastSyncTime < lastConnectTime && lastAdvertisementTime < lastConnectTime){
                        if ((System.currentTimeMillis() - lastConnectTime) > 20000) {
                          uartService.disconnect(currentDeviceAddress);
                          sendingFlag.set(false);
                        }
                      }

                  if (newRecord.status == 0x04){

                    if (claimConnection()) {
                      currentDeviceAddress = advMac;
                      initTagState(advMac);
                      bluetoothState = 0;

                      if (recordKeyStore.getRecordKey(advMac) != null) {
                        TagLog lastCounter = recordKeyStore.getRecordKey(advMac);
                        Log.d("lastCounter", advMac +" "+ lastCounter.counter + lastCounter.nodeId);
                        tagStates.get(advMac).lastRecordKey = lastCounter.counter;
                        tagStates.get(advMac).lastEpochTime = lastCounter.timestamp;
                      }

                      tagStates.get(advMac).address = advMac;
                      tagStates.get(advMac).tagId = newRecord.getTagId();
                      tagStates.get(advMac).referenceTime = newRecord.getReferenceTime();
                      tagStates.get(advMac).tagTime = newRecord.getTagTime();

                      tagStates.get(advMac).syncMode = 1;

                      if (GattManager.instances.get(advMac) != null &&
                              GattManager.instances.get(advMac).getGatt() != null) {

                        deviceBusy = true;
                        lastAdvertisementTime = System.currentTimeMillis();


                        Log.d("gattStart", "Gatt parameters already created Attempting connection with "+currentDeviceAddress);


                        uartService.connect(advMac);




                      } else {

                        Log.d("gattInitialised", "Gatt parameters already created Attempting connection with "+currentDeviceAddress);


                        deviceBusy = true;
                        lastAdvertisementTime = System.currentTimeMillis();

                        new GattManager(advMac);
                        uartService.connect(advMac);




                      }
                    }

                  } else if(newRecord.status == 0x06){

                    // Mode 6 leaves referenceTime and tagTime unset, since discovery closes the
                    // link before any packet can be decoded.
                    if (claimConnection()) {
                      currentDeviceAddress = advMac;
                      initTagState(advMac);

                      if (recordKeyStore.getRecordKey(advMac) != null) {
                        TagLog lastCounter = recordKeyStore.getRecordKey(advMac);
                        tagStates.get(advMac).lastRecordKey = lastCounter.counter;
                        tagStates.get(advMac).lastEpochTime = lastCounter.timestamp;
                      }


                      tagStates.get(advMac).address = advMac;
                      tagStates.get(advMac).tagId = newRecord.getTagId();

                      tagStates.get(advMac).syncMode = 6;

                      // Only the first status 0x06 reading per MAC goes into sensorRecords.
                      if (!sensorRecords.containsKey(advMac)){

                        TagRecord newTag = new TagRecord();
                        newTag.setTimestamp(newRecord.getTimestamp());
                        newTag.setReading(newRecord.getReading());

                        sensorRecords.put(advMac,newTag);

                      }

                      if (GattManager.instances.get(advMac) != null &&
                              GattManager.instances.get(advMac).getGatt() != null) {


                        deviceBusy = true;
                        lastAdvertisementTime = System.currentTimeMillis();


                        Log.d("gattStart", "Gatt parameters already created Attempting connection with "+currentDeviceAddress);


                        uartService.connect(advMac);


                      } else {

                        Log.d("gattInitialised", "Gatt parameters already created Attempting connection with "+currentDeviceAddress);


                        deviceBusy = true;
                        lastAdvertisementTime = System.currentTimeMillis();

                        new GattManager(advMac);
                        uartService.connect(advMac);


                      }
                    }
                  }
              }

            } else

              if ("LocationData".equals(intent.getAction())) {

                  // This else chain hangs off the QtagAdv test; the action strings all differ, so
                  // each intent still reaches at most one branch. Coordinates arrive as strings,
                  // and one that fails to parse ends handling before the record is stored.
                  final LocationData newLocationRecord =
                          intent.getParcelableExtra("Data");

                  latitude = Double.parseDouble(newLocationRecord.getLatitude());
                  longitude = Double.parseDouble(newLocationRecord.getLongitude());
                  locationAccuracy = Double.parseDouble(newLocationRecord.getAccuracy());

                  // Kept in seconds to match the 3000-second freshness test in MtagAdv and
                  // MXLtagAdv.
                  lastLocationTime = (System.currentTimeMillis()/1000);

                  dataStore.saveLocationRecord(newLocationRecord);

                  sensorDataSink.insertLocation(newLocationRecord);

              } else

            if ("DoorActivityMessage".equals(intent.getAction())) {

                  final DoorActivityData newRecord =
                          intent.getParcelableExtra("door_act_data_extra");

                  // onCreate sets cloudClient before this receiver is registered, so in practice
                  // only a null record is skipped.
                  if (newRecord != null && cloudClient != null){
                      dataStore.saveDoorStatusRecord(newRecord);
                  }

              }

            } catch (Exception e) {
              Log.d("message exception", e.toString());
            }
        }
      };

  /**
   * Stores one JSON payload through savePostMessage; CloudFlushTask calls clearPostMessageData
   * after a successful backup.
   */
  private void saveRecord(JsonRecord rec) {

    this.dataStore.savePostMessage(rec, getApplicationContext());

  }

  /**
   * Sends a system broadcast with an action listed in buildServiceIntentFilter, so the
   * CommandReceiver registered in onCreate can receive it; the argument travels as the "Type"
   * extra.
   */
  private void sendRestartBroadcast(String action) {

    Intent restartIntent = new Intent("com.cyvitix.intent.gateway_restart");
    restartIntent.putExtra("Type", action);
    sendBroadcast(restartIntent);


  }

  /**
   * Treats the MAC as a hex number, adds one, and writes it back in upper case with colons after
   * characters 1, 3, 5, 7 and 9. Example: AA:BB:CC:DD:EE:0F becomes aabbccddee0f, then
   * aabbccddee10, then AA:BB:CC:DD:EE:10. Input that is not hex once the colons are gone throws
   * NumberFormatException.
   */
  public static String nextMacAddress(String mac) {

    mac = mac.replace(":", "");

    Long value = Long.parseLong(mac, 16);

    Long nextValue = value + 1;

    StringBuilder builder = new StringBuilder();

    int i = 0;
    for (char c : Long.toHexString(nextValue).toUpperCase().toCharArray()) {
      builder.append(c);
      if (i > 0 && i < 10 && i % 2 == 1) {
        builder.append(":");
      }

      i++;
    }

    return builder.toString();

  }

  /**
   * Runs on uploadHandler, first at startup and then every heartbeatIntervalMs. With no client or
   * an expired SAS it skips the upload but still reposts, and an exception also reposts.
   */
  private Runnable dataUploadTask =
      new Runnable() {
        @Override
        public void run() {

          try {

            AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID);

            if (cloudClient != null && !settings.getBoolean(AppPrefs.KEY_SAS_EXPIRED)) {
              MetricsSnapshot metrics = DeviceMetrics.collectMetrics(GatewayService.this);
              metrics.setGatewayId(gatewayId);
              List<JSONObject> payloadList = PayloadBuilder.buildUploadPayloads(GatewayService.this, metrics);
              // queuedMessages is replaced on every run, even by an empty or null list, so
              // StopScan and StopServices save only the latest batch.
              queuedMessages = payloadList;
              if(payloadList != null && payloadList.size() > 0) {
                String message = Integer.toString(payloadList.size())+" - Messages to be sent";
                AppUtils.sendBroadcastMessage(GatewayService.this, "GatewayServiceMessage", message);
                cloudClient.sendBatch(payloadList);
                AppUtils.sendTrepnAppState(GatewayService.this, 3, "Attempt to post data to cloud");
              }
            }

            uploadHandler.postDelayed(this, heartbeatIntervalMs);
          } catch (Exception e) {
            uploadHandler.postDelayed(this, heartbeatIntervalMs);
            Log.d(logTag, e.toString());
          }
        }
      };

    private Runnable emptyTask =
            new Runnable() {
                @Override
                public void run() {

                }
            };

  /**
   * Checks every 60 s, starting at 62 s. It fires when no MtagAdv or MXLtagAdv has arrived for
   * over 180 s, restartAttempts is at most 4, and the last firing, kept in "lastStart", is over 15
   * minutes old; with lastUpdateTime 1000 and the clock at 1200 s, 200 s have passed. Once it
   * fires it does not repost itself.
   */
  private Runnable watchdogTask =
      new Runnable() {
        @Override
        public void run() {

          try {
            long lastRestartTime = settings.getLong("lastStart");
            if (((System.currentTimeMillis() / 1000) - lastUpdateTime) > 180
                && restartAttempts <= 4 && (System.currentTimeMillis() - lastRestartTime) > 900000) {

              restartOnDestroy = true;

              settings.putLong("lastStart", System.currentTimeMillis());

              // On API 31 and later only the scan restarts; on earlier versions the service is
              // stopped, and onDestroy sees restartOnDestroy and starts it again.
              if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                  scanner.restartScan();

              } else {
                  Intent intent = new Intent(getApplicationContext(), GatewayService.class);
                  getApplicationContext().stopService(intent);
              }

            } else {
              uploadHandler.postDelayed(this, 60000);
            }

          } catch (Exception e) {
            Log.d(logTag, e.toString());
          }

        }
      };

  /**
   * Reposts before fetching, so a failing fetch still keeps the two-minute cycle; exceptions are
   * discarded.
   */
  private Runnable whitelistRefreshTask =
      new Runnable() {
        @Override
        public void run() {

          try {

            networkHandler.postDelayed(this, 2 * 60 * 1000);

            new WhitelistFetchTask(getApplicationContext()).execute((Void) null);

          } catch (Exception e) {

          }
        }
      };

  /**
   * First runs 5 s after startup. While the stored whitelist is empty it reposts itself every 5 s,
   * up to 20 runs in all, and each run starts a fetch; a non-empty whitelist ends the loop after
   * one fetch.
   */
  private Runnable whitelistCheckTask =
          new Runnable() {
              @Override
              public void run() {

                  try {
                    String whitelist = AppPrefs.readString(getApplicationContext(), "whitelist");
                      if (whitelist.equals(""))
                      {
                          retryCount = retryCount + 1;
                          if (retryCount < 20) {
                              networkHandler.postDelayed(this, 5000);
                          }
                      }

                    new WhitelistFetchTask(getApplicationContext()).execute((Void) null);

                  } catch (Exception e) {

                  }
              }
          };

  /**
   * Every restartIntervalMs, reposting first, it starts a fresh scanner, turns Wi-Fi on, and
   * replaces tagStatusMap and lastSeenTimes with empty maps. As a result each tag's next
   * advertisement is stored and the stop check starts over. Exceptions are discarded.
   */
  private Runnable scanRestartTask =
      new Runnable() {
        @Override
        public void run() {

          try {

            restartHandler.postDelayed(this, restartIntervalMs);

            lastScanTime = System.currentTimeMillis();

            stopRequested = false;
              scanner = new BleScanner(getApplicationContext());
              scanner.startScan();

            Log.d("restarting Scan", "true");

            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifi.setWifiEnabled(true);

            tagStatusMap = new ConcurrentHashMap<>();
            lastSeenTimes = new HashMap<>();

            locationCollector.start();

          } catch (Exception e) {

          }
        }
      };

    /**
     * Fetches a SAS token every 5 minutes while "sas_is_done" is false or KEY_SAS_EXPIRED is true.
     * The repost comes after the fetch, so an exception from fetchSasToken ends the cycle.
     */
    private Runnable sasFetchTask =
            new Runnable() {
                @Override
                public void run() {

                    try {
                        String saskey;
                        if (!settings.getBoolean("sas_is_done") || settings.getBoolean(AppPrefs.KEY_SAS_EXPIRED)) {

                            AppPrefs prefs = new AppPrefs(getApplicationContext());
                            saskey = AppPrefs.getString(AppPrefs.KEY_SAS_URL);
                            cloudClient.fetchSasToken(saskey);
                            Log.d("fetchSAS", "true");

                        } else {

                            Log.d("fetchS", "false");

                        }

                        networkHandler.postDelayed(this, 300000);

                    } catch (Exception e) {

                    }
                }
            };

  /**
   * Starts an MdLoginFetchTask every syncIntervalMs, reposting first so a failure keeps the cycle.
   */
  private Runnable loginFetchTask =
      new Runnable() {
        @Override
        public void run() {

          try {

            networkHandler.postDelayed(this, syncIntervalMs);

            new MdLoginFetchTask(getApplicationContext()).execute((Void) null);

          } catch (Exception e) {

          }
        }
      };

  /**
   * Sends stop_services as a system broadcast every stopServicesIntervalMs, whatever the tags
   * report.
   */
  private Runnable stopServicesTask =
          new Runnable() {
              @Override
              public void run() {

                  try {

                      stopServicesHandler.postDelayed(this, stopServicesIntervalMs);

                      Intent intent = new Intent("com.cyvitix.intent.stop_services");

                      getApplicationContext().sendBroadcast(intent);

                  } catch (Exception e) {

                  }
              }
          };

  /**
   * Posted at startup only while "boolean_alarm" is false. Each run sets one alarm and reposts in
   * 2 s until alarmSlots alarms exist; then it sends restart_services straight to CommandReceiver
   * and records that alarms are scheduled. slotInterval rounds down, so 7 slots give 205 minutes.
   */
  private Runnable alarmTask =
      new Runnable() {
        @Override
        public void run() {

          alarmSlots = settings.getInt(AppPrefs.KEY_ALARM_COUNT);
          int slotInterval = (24*60)/alarmSlots;

          try {

            // alarmMinuteOfDay splits into hour and minute. Example: 390 with 12 slots gives
            // 6:30, then 8:30. Times are not wrapped at midnight, so the twelfth slot, 1710, is
            // passed as hour 28.
            alarmHour = alarmMinuteOfDay/60;
            alarmMinute = alarmMinuteOfDay % 60;

            Log.d("alarmCount", alarmCount+""+alarmSlots);

            // After the last alarm the task stops reposting.
            if (alarmCount < alarmSlots) {

              Log.d("Alarm", (alarmCount)+"");
              alarmHandler.postDelayed(this, 2 * 1000);

              new AlarmScheduler(getApplicationContext()).setAlarm(alarmHour, alarmMinute);

              alarmMinuteOfDay = alarmMinuteOfDay + slotInterval;

              Log.d("alarmDiff", slotInterval + " " + alarmHour+" "+alarmMinute+" "+alarmMinuteOfDay+""+alarmTotal);

              alarmCount = alarmCount + 1;

            } else {

              Intent intent = new Intent(getApplicationContext(), CommandReceiver.class);
              intent.setAction("com.cyvitix.intent.restart_services");
              getApplicationContext().sendBroadcast(intent);

              settings.setAlarmsScheduled(getApplicationContext(), true);

            }


          } catch (Exception e) {

          }
        }
      };

  /**
   * Starts 180 s after startup and then runs a StopServicesCheckTask every 10 s.
   */
  private Runnable stopCheckTask =
          new Runnable() {
              @Override
              public void run() {

                  try {
                      new StopServicesCheckTask().execute();
                      serviceHandler.postDelayed(this, 10000);
                  } catch (Exception e) {

                  }
              }
          };

    /**
     * Posted once, 30 s after startup, to send the gateway id and a fixed GatewayVersion value to
     * the cloud without waiting for a reply.
     */
    private Runnable gatewayInfoTask =
            new Runnable() {
                @Override
                public void run() {

                    AppPrefs settings = new AppPrefs(getApplicationContext());

                    try {
                        JSONObject objRoot = new JSONObject();
                        JSONObject objGwParam = new JSONObject();
                        objGwParam.put("GatewayVersion", "1.9.83");
                        objRoot.put("GwId", settings.getString(AppPrefs.KEY_GATEWAY_ID));
                        objRoot.put("GwParam", objGwParam);

                        cloudClient.sendAsync(objRoot);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            };

  /**
   * Posted once from onCreate. gatewayEnabled is true unless loadSettings threw before setting it,
   * in which case none of the gateway tasks are scheduled, though location start and the stop
   * check still run. With it set, the upload, whitelist, SAS and login tasks start at once, the
   * whitelist check at 5 s, gateway info at 30 s and the watchdog at 62 s; scan restart and
   * stop-services wait one interval.
   */
  private Runnable startupTask =
      new Runnable() {
        @Override
        public void run() {

            if (gatewayEnabled) {

                // Handlers are created only when absent, and both postThread handlers share one
                // queue, so the whitelist check and the fetches never overlap.
                if (uploadHandler == null) {
                    uploadHandler = new Handler(postThread.getLooper());
                }
              uploadHandler.postDelayed(watchdogTask, 62000);
              uploadHandler.post(dataUploadTask);
                uploadHandler.postDelayed(gatewayInfoTask, 30000);

                if (networkHandler == null) {
                    networkHandler = new Handler(postThread.getLooper());
                }

                networkHandler.post(whitelistRefreshTask);

                uploadHandler.postDelayed(whitelistCheckTask, 5*1000);

                networkHandler.post(sasFetchTask);
                networkHandler.post(loginFetchTask);

              Log.d("duration", restartIntervalMs + "");
              if (restartHandler == null) {
                  restartHandler = new Handler(serviceThread.getLooper());
              }
              restartHandler.postDelayed(scanRestartTask, restartIntervalMs);

              if (stopServicesHandler == null) {
                  stopServicesHandler = new Handler(serviceThread.getLooper());
              }
              stopServicesHandler.postDelayed(stopServicesTask, stopServicesIntervalMs);

                if(!settings.readBoolean(getApplicationContext(), "boolean_alarm")) {

                    if (alarmHandler == null) {
                        alarmHandler = new Handler(serviceThread.getLooper());
                    }
                    alarmHandler.post(alarmTask);

                }
            }
            else {

                Log.d("raw3", settings.getBoolean(AppPrefs.KEY_RAW_DATA) + "" );

            }

            Log.d("startingScan1", "true");

            if(scanEnabled && locationCollector != null) {
                locationCollector.start();
            }

              serviceHandler.postDelayed(stopCheckTask, 180000);

              serviceHandler.postDelayed(emptyTask, 20000);
          }
      };

  /**
   * Reads preferences into fields and converts seconds to milliseconds. An exception is logged,
   * and every field after the failing read keeps its earlier value.
   */
  private void loadSettings() {
    try {

      settings = new AppPrefs(this);
      runMode = settings.getInt(AppPrefs.KEY_RUN_MODE);

      long windowStart = settings.getLong(AppPrefs.KEY_WINDOW_START);
      firstScanTime = windowStart * 1000;
      timeWindow = (settings.getLong(AppPrefs.KEY_WINDOW_END) - windowStart) * 1000;

      heartbeatIntervalMs =
              settings.getLong(AppPrefs.KEY_UPLOAD_INTERVAL) * 1000;

      scanIntervalMs = settings.getLong(AppPrefs.KEY_SCAN_INTERVAL) * 1000;
      syncIntervalMs = settings.getLong(AppPrefs.KEY_SYNC_INTERVAL) * 1000;
      pollIntervalMs = settings.getLong(AppPrefs.KEY_POLL_INTERVAL) * 1000;
      stopServicesIntervalMs = settings.getLong(AppPrefs.KEY_STOP_SERVICES_INTERVAL) * 60 * 1000;
      restartIntervalMs = settings.getLong(AppPrefs.KEY_RESTART_INTERVAL) * 6000000L;
      duplicateWindowMs =
          settings.getLong(AppPrefs.KEY_DUPLICATE_WINDOW) * 1000;

      maxIdleMs = settings.getLong(AppPrefs.KEY_MAX_IDLE) * 1000;

      gatewayId = AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID);

      settings.getBoolean(AppPrefs.KEY_TEST_MODE);

      gatewayEnabled = true;

        if (settings.getBoolean(AppPrefs.KEY_SMS_ENABLED)) {
            smsPermissionOn = true;
        } else {
            smsPermissionOn = false;
        }

        if (settings.getBoolean(AppPrefs.KEY_SCAN_ENABLED)) {
            scanEnabled = true;
        } else {
            scanEnabled = false;
        }

      // Get the TelephonyManager
      TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // The early return needs all three permissions denied; with any one granted the number is
        // read, and a SecurityException then lands in the catch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String mPhoneNumber = tMgr.getLine1Number();

        if (mPhoneNumber != null) {
            settings.putString(AppPrefs.KEY_PHONE_NUMBER, mPhoneNumber);
        } else {
            // The literal string "null" is stored when no number is available.
            settings.putString(AppPrefs.KEY_PHONE_NUMBER,"null");
        }

    } catch (Exception e) {
      Log.d(logTag, e.toString());
    }
  }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver. Example:
     * level 57 with scale 100 gives 57, and level 3 with scale 4 gives 75. Charging means status
     * CHARGING or FULL; callers here use only that flag.
     */
    public static Pair<Boolean, Integer> getBatteryStatus(Context context) {

    Intent batteryIntent =
        context.registerReceiver(
            null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    double percentageDecimal = (100 * level) / (double) scale;

    int percentage = (int) Math.floor(percentageDecimal);

      int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    boolean isCharging =
        status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;

      return Pair.create(isCharging, percentage);

  }

  /**
   * Lets exactly one advertisement claim the connection to its tag, and only once the UART
   * service is bound.
   */
  private boolean claimConnection() {
    return uartService != null && sendingFlag.compareAndSet(false, true);
  }

  /**
   * Replaces any earlier state for the MAC, so callers must restore saved progress and set the
   * mode, address and times after this call.
   */
  private void initTagState(String address) {

    TagState globalState = new TagState();
    globalState.referenceTime = null;
    globalState.tagTime = null;
    globalState.retries = 0;
    globalState.lastRecordKey = 0;

    tagStates.put(address, globalState);

  }

  /**
   * Builds the location helper, which startupTask starts later, and starts scanning at once.
   */
  private void initServices() {

    locationCollector = new AppStateHelper(getApplicationContext());

      try {
          scanner = new BleScanner(this);

      } catch (Exception e) {
          e.printStackTrace();
      }


    scanner.startScan();


  }

  private void registerAdvReceiver() {

    IntentFilter scanFilter = new IntentFilter("BluetoothScanChange");
    scanFilter.addAction("AmTagData");

    scanFilter.addAction("QtagAdv");
    scanFilter.addAction("ShTagSyncAdv");
    scanFilter.addAction("StopScan");
    scanFilter.addAction("StopServices");
    scanFilter.addAction("AcctagScanAdv");
    scanFilter.addAction("AcctagSyncAdv");
    scanFilter.addAction("LocationData");
    scanFilter.addAction("FlagPostDataToCloud");
    scanFilter.addAction("DoorActivityMessage");
    scanFilter.addAction("MtagAdv");
    scanFilter.addAction("MtagProbeAdv");
    scanFilter.addAction("MXLtagAdv");

    LocalBroadcast.getInstance(this).registerReceiver(advReceiver, scanFilter);

  }

  /**
   * bindService completes asynchronously: uartService stays null until onServiceConnected, while
   * bleReceiver is registered right away.
   */
  private void bindUartService() {

    Intent bindIntent = new Intent(this, NrfUartService.class);
    bindService(bindIntent, uartConnection, BIND_AUTO_CREATE);

    LocalBroadcast.getInstance(this).registerReceiver(bleReceiver, GatewayService.
        buildGattIntentFilter());
  }

  /**
   * Called first in onCreate, since a service started with startForegroundService must call
   * startForeground within a short limit. From API 26 the notification uses a channel with
   * IMPORTANCE_NONE, and earlier versions use the legacy builder.
   */
  public void startForegroundNotification() {

    Intent notificationIntent = new Intent(this, MainActivity.class);
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
          PendingIntent.FLAG_IMMUTABLE);
    }
    else {
      pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    }

    Notification notification;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String NOTIFICATION_CHANNEL_ID = "com.cyvitix.notification";
      String channelName = "Gateway Service";
      NotificationChannel chan =
          new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
              NotificationManager.IMPORTANCE_NONE);
      chan.setLightColor(Color.BLUE);
      chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

      NotificationManager manager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(chan);

      NotificationCompat.Builder notificationBuilder =
          new NotificationCompat.Builder(this,
              NOTIFICATION_CHANNEL_ID);
      notification = notificationBuilder
          .setOngoing(true)
          .setContentTitle("TagSync Service ")
          .setContentText("Running")
          .setSmallIcon(Drawables.ic_stat_tagsync)
          .setContentIntent(pendingIntent)
          .build();
    }
    else {
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
      notificationBuilder.setAutoCancel(false);
      notificationBuilder.setWhen(0L);
      notificationBuilder.setContentTitle("TagSync Service");
      notificationBuilder.setSmallIcon(Drawables.ic_stat_tagsync);
      notificationBuilder.setContentText("Running");
      notificationBuilder.setPriority(2);
      notification = notificationBuilder.build();
    }

    // Id 101 identifies this foreground notification, and cancelAll in onDestroy removes it.
    startForeground(101, notification);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Runs the foreground start, settings, cloud client, stores, UART bind, threads and handlers,
   * receivers, scanner and startupTask in that order. The receivers are registered only after
   * sendingFlag, tagStates and lastSeenTimes exist, because their handlers use them.
   */
  @Override
  public void onCreate() {

    startForegroundNotification();

    Log.d(logTag, "starting GatewayService");

    loadSettings();

    loadSettings();

    lastUpdateTime = System.currentTimeMillis() / 1000;

    cloudClient = new CloudUploader(this);

    LocationRequest locationRequest = LocationRequest.create();

      sendingFlag = new AtomicBoolean(false);
      bluetoothState = 0;

    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    tagStatusMap = new ConcurrentHashMap<>();
    sensorRecords = new HashMap<String, TagRecord>();

    stopRequested = false;

      dataStore = new IotDatabase(getApplicationContext());
    sensorDataSink = new SensorStore(getApplicationContext());
      recordKeyStore = new RecordKeyStore(getApplicationContext());

    bindUartService();

    serviceThread =
        new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    serviceThread.start();

    postThread =
            new HandlerThread("PostStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    postThread.start();

    lastSeenTimes = new HashMap<>();
    tagStates = new HashMap<>();

    // Both handlers share serviceThread, so the end-of-data close and the watchdog never run at
    // the same time.
    serviceHandler = new Handler(serviceThread.getLooper());
    bluetoothTimeoutHandler = new Handler(serviceThread.getLooper());

    registerAdvReceiver();
    initServices();

    // The first alarm falls KEY_ALARM_START minutes after midnight.
    alarmTotal = settings.getInt(AppPrefs.KEY_ALARM_START);
      alarmMinuteOfDay = alarmTotal;

    serviceHandler.post(startupTask);

    IntentFilter commandFilter = GatewayService.buildServiceIntentFilter();
    commandReceiver = new CommandReceiver();

    // The flag overload exists from API 33; passing RECEIVER_EXPORTED lets broadcasts from outside
    // the app reach CommandReceiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(commandReceiver, commandFilter);
    }

  }

  // Called when the service is no longer used and is being destroyed
  @Override
  public void onDestroy() {

    // All teardown sits in one try, so a failure partway skips the steps after it, while the
    // restart check below still runs.
    super.onDestroy();
    Log.d("GatewayService", "onDestroy");

    try {

        LocalBroadcast.getInstance(this).unregisterReceiver(bleReceiver);
        LocalBroadcast.getInstance(this).unregisterReceiver(advReceiver);
        unregisterReceiver(commandReceiver);

        try {
            if (logWriter != null) {
                logWriter.flush();
                logWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        releaseResources();

        // quit drops messages still queued, including the tasks that releaseResources does not
        // remove.
        serviceThread.quit();
        postThread.quit();
        scanner.destroy();
        scanner = null;
        dataStore.close();

        this.stopSelf();
        unbindService(uartConnection);

        if (uartService != null) {
            uartService.stopSelf();
        }


        uartService = null;

    } catch (Exception ignore) {

        Log.e(logTag, ignore.toString());
    }

      // Set only by watchdogTask; on API 26 and later the restart uses startForegroundService.
      if(restartOnDestroy) {
          Intent intent = new Intent(getApplicationContext(), GatewayService.class);

          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              getApplicationContext().startForegroundService(intent);
          }
          else{
              getApplicationContext().startService(intent);
          }
      }

  }

  /**
   * Stops scanning and location updates and removes four periodic tasks; the other posted tasks
   * are dropped when onDestroy quits the threads.
   */
  private void releaseResources() {

    if (scanner != null) {
        scanner.stopScan();
    }
    if (locationCollector != null) {
        locationCollector.stop();
    }

    if (uploadHandler != null) {
      uploadHandler.removeCallbacks(dataUploadTask);
    }

    if (networkHandler != null) {
      networkHandler.removeCallbacks(whitelistRefreshTask);
      networkHandler.removeCallbacks(loginFetchTask);
    }

    if (stopServicesHandler !=null){
      stopServicesHandler.removeCallbacks(stopServicesTask);
    }

    if (restartHandler != null) {
      restartHandler.removeCallbacks(scanRestartTask);
    }

  }

  /**
   * Builds payloads from current metrics, keeps them in unsentMessages and sends them
   * synchronously on serviceThread. Exceptions are discarded, and unsentMessages keeps the batch
   * whether or not the send worked, until a successful CloudFlushTask clears it.
   */
  private void loadQueuedMessages(String deviceAdv) {

    try {

      MetricsSnapshot metrics = DeviceMetrics.collectMetrics(getApplicationContext());
      metrics.setGatewayId(AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID));

      List<JSONObject> payloadList= PayloadBuilder.buildUploadPayloads(this, metrics);
      unsentMessages = payloadList;

      if (payloadList.size() > 0) {
        cloudClient.sendBatchSync(payloadList);
      }

    } catch (Exception ignore) {

    }
  }

  /**
   * Only the end-of-data path passes true; the watchdog passes false, so a timed-out download
   * triggers no upload.
   */
  private void scheduleLoad(boolean deviceConn, String deviceAdv) {

    if (deviceConn) {

      try {

        Handler queueHandler =
            new Handler(serviceHandler.getLooper());
        queueHandler.post(new Runnable() {
          @Override
          public void run() {
            loadQueuedMessages(deviceAdv);
          }
        });

      } catch (Exception ignore) {

      }

    }
  }

  /**
   * Every 5 s it checks packetReceived. If a packet arrived since the last check, it clears the
   * flag and checks again; otherwise it disconnects, releases the claim if this device is still
   * current, saves progress if data came, and stops. Example: packets at 1 s and 3 s keep it going
   * at 5 s; with none by 10 s it disconnects then.
   */
  private void scheduleTimeout(String deviceAdv) {

      try {
          bluetoothTimeoutHandler.postDelayed(new Runnable() {
              @Override
              public void run() {

                  if (uartService != null) {

                      if (packetReceived) {

                          packetReceived = false;
                          bluetoothTimeoutHandler.postDelayed(this, 5000);

                      } else {

                          Log.d("BluetoothPacket", "packet not received: " + lastPacketLog);

                          uartService.disconnect(deviceAdv);

                          // Another device may have been claimed since this watchdog was armed,
                          // and its claim is left alone.
                          if (currentDeviceAddress != null && currentDeviceAddress.equals(deviceAdv)) {
                              Log.d("BluetoothPacket", "setting flag false for" + deviceAdv);
                              sendingFlag.set(false);
                          }

                          if (gattConnected) {
                              if (tagStates.get(deviceAdv).address != null && tagStates.get(deviceAdv).lastRecordKey != null && tagStates.get(deviceAdv).lastEpochTime != null) {
                                  Log.d("BluetoothDbGS", tagStates.get(deviceAdv).address + " " + tagStates.get(deviceAdv).lastRecordKey);
                                  recordKeyStore.saveRecordKey(
                                          tagStates.get(deviceAdv).address,
                                          tagStates.get(deviceAdv).tagId,
                                          tagStates.get(deviceAdv).lastRecordKey,
                                          (long) tagStates.get(deviceAdv).lastEpochTime, 1
                                  );
                              }
                          }

                          scheduleLoad(false, deviceAdv);
                      }
                  }
              }
          }, 5000);

      } catch (Exception e) {

          Log.d(logTag, e.toString());

      }
  }

  /**
   * START_NOT_STICKY means the system does not recreate the service after killing it, so restarts
   * come only from onDestroy or from outside callers.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTrimMemory(int level) {

  }



  /**
   * Returned by onBind so that bound clients get this service instance directly.
   */
  public class LocalBinder extends Binder {
    public GatewayService getService() {
      return GatewayService.this;
    }
  }

    /**
     * Acts in run mode 1 only. allTagsDone stays 1 when every tag in tagStatusMap reports status 5,
     * including when the map is empty. Stop is broadcast when that holds and either of two
     * conditions is met. The first is that more than max(poll, duplicate window, max idle) has
     * passed since the last scan restart; with the defaults 10 s, 135 s and 170 s that is 170 s.
     * The second is that the map holds KEY_TAG_COUNT tags. Both can fire in one run, sending two
     * broadcasts.
     */
    public class StopServicesCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            if (runMode == 1){

                long scanSchedule = Math.max(Math.max(pollIntervalMs, duplicateWindowMs), maxIdleMs);

                int allTagsDone = 1;
                int numberOfTags = settings.getInt(AppPrefs.KEY_TAG_COUNT);

                for (Map.Entry<String,Integer> entry : tagStatusMap.entrySet()) {
                    if (entry.getValue() != 5){
                        allTagsDone = 0;
                    }
                }

                if (allTagsDone == 1 && (System.currentTimeMillis() - lastScanTime) > scanSchedule){

                Intent intent = new Intent("com.cyvitix.intent.stop_services");
                getApplicationContext().sendBroadcast(intent);

                }

                if (allTagsDone == 1 && tagStatusMap.size() == numberOfTags){

                    Intent intent = new Intent("com.cyvitix.intent.stop_services");
                    getApplicationContext().sendBroadcast(intent);

                }

                Log.d("Flags", allTagsDone+" "+tagStatusMap.size()+" "+numberOfTags);

            }

            return null;

        }

    }

    /**
     * sendBackup runs off the main thread. onPostExecute clears both payload lists and the stored
     * post messages only on success, so a failed backup keeps them for the next flush.
     */
    public class CloudFlushTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {

            return cloudClient.sendBackup();

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result){

                unsentMessages = new ArrayList<>();
                queuedMessages = new ArrayList<>();

                dataStore.clearPostMessageData();

            }

        }

    }

    /**
     * Each Save task runs one database insert off the main thread; AsyncTask.execute runs tasks
     * one at a time in the order submitted. An exception is logged and that record is lost.
     */
    public class SaveTempHumidityTask extends AsyncTask<Void, Void, Void> {

        public SensorRecord value;
        /**
         * The context is read when the task is constructed, not when it runs.
         */
        public Context context = getApplicationContext();

        public SaveTempHumidityTask(SensorRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                dataStore.saveSensorRecord(value, context);

            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Motion entries from type 7 in modes 4 and 8 are stored through saveMxTempRecord.
     */
    public class SaveMotionRecordTask extends AsyncTask<Void, Void, Void> {

        public MotionRecord value;
        public Context context = getApplicationContext();

        public SaveMotionRecordTask(MotionRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveMxTempRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Counter entries from type 5 are stored through saveProbeRecord.
     */
    public class SaveCounterRecordTask extends AsyncTask<Void, Void, Void> {

        public CounterRecord value;
        public Context context = getApplicationContext();

        public SaveCounterRecordTask(CounterRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                dataStore.saveProbeRecord(value, context);

            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Besides the database insert, this also writes to sensorDataSink and reads back its latest
     * entry for value.tagId.
     */
    public class SaveTempRecordTask extends AsyncTask<Void, Void, Void> {

        public TempRecord value;
        public Context context = getApplicationContext();

        public SaveTempRecordTask(TempRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                dataStore.saveTempRecord(value, context);

                sensorDataSink.insertTemp(value, context);
                sensorDataSink.getLatestTemp(value.tagId);

            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    public class SaveInternalTempTask extends AsyncTask<Void, Void, Void> {

        public InternalTempRecord value;
        public Context context = getApplicationContext();

        public SaveInternalTempTask(InternalTempRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveInternalTempRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }


    /**
     * Raw packets from modes 4 and 8 are stored only while KEY_RAW_DATA is set.
     */
    public class SaveSensorReadingTask extends AsyncTask<Void, Void, Void> {

        public MTagRawRecord value;
        public Context context = getApplicationContext();

        public SaveSensorReadingTask(MTagRawRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                dataStore.saveMTagRawRecord(value, context);

            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    public class SaveEmonRecordTask extends AsyncTask<Void, Void, Void> {

        public EmonRecord value;
        public Context context = getApplicationContext();

        public SaveEmonRecordTask(EmonRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveEmonRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Alarm event entries from type 4 are stored through saveBmpRecord.
     */
    public class SaveAlarmEventTask extends AsyncTask<Void, Void, Void> {

        public AlarmEventRecord value;
        public Context context = getApplicationContext();

        public SaveAlarmEventTask(AlarmEventRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                dataStore.saveBmpRecord(value, context);

            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Type 9 entries from mode 8 are stored through saveRawShockRecord.
     */
    public class SaveEventRecordTask extends AsyncTask<Void, Void, Void> {

        public EventRecord value;
        public Context context = getApplicationContext();

        public SaveEventRecordTask(EventRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                dataStore.saveRawShockRecord(value, context);

            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Type 0xF entries from modes 4 and 8 are stored here.
     */
    public class SaveMxExceptionTask extends AsyncTask<Void, Void, Void> {

        public MxExceptionRecord value;
        public Context context = getApplicationContext();

        public SaveMxExceptionTask(MxExceptionRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveMxExceptionRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Door entries from type 3 are stored through saveLightRecord.
     */
    public class SaveDoorRecordTask extends AsyncTask<Void, Void, Void> {

        public DoorRecord value;
        public Context context = getApplicationContext();

        public SaveDoorRecordTask(DoorRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveLightRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Used for both type 2 and type 6 entries; only the parser method differs between them.
     */
    public class SaveMxShockTask extends AsyncTask<Void, Void, Void> {

        public MxShockRecord value;
        public Context context = getApplicationContext();

        public SaveMxShockTask(MxShockRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveMxShockRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

    /**
     * Mode 3 and mode 7 packets are stored through saveShockRecord, the same method that stores
     * ShTagSyncAdv advertisements.
     */
    public class SaveBatteryTask extends AsyncTask<Void, Void, Void> {

        public ShTagRecord value;
        public Context context = getApplicationContext();

        public SaveBatteryTask(ShTagRecord m) {

            this.value = m;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                dataStore.saveShockRecord(value, context);
            } catch (Exception e) {
                Log.d("db exception", e.toString());
            }
            return null;
        }

    }

}
