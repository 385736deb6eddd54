/*
 * Bridges an app to the bike module service. The constructor stores the values parsed from the
 * parameters, starts the service and installs the shared static callback. Later calls send
 * commands to the service as local broadcasts. Connection state is read from the static AppPrefs
 * flags rather than tracked here, so most commands check AppPrefs.sbmConnected first. Lock state
 * is kept per tag in SmartBikeStore, where a stored last state of 0 maps to unlock and any other
 * value to lock. Each lock change is reported through onLockCommand.
 */
package bridge;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyvitix.tag_sync.services.SbmService;

import java.util.Map;

import app.ble.MacAddress;
import broadcast.LocalBroadcast;
import app.database.SmartBikeStore;
import app.metrics.SasRecord;
import result.BikeError;
import prefs.AppPrefs;

/**
 * Controls SBM
 * <p> SAS Token is provided as part of parameters.</p>
 */
public final class SbmController {
    /**
     * Static, so every controller shares the callback most recently passed to a constructor. Lock
     * commands and proximity events from any instance go to it.
     */
    public static SbmCallback callback;
    private final AppPrefs prefs;
    Context context;

    private final SmartBikeStore database;
    private long startTimeSeconds = System.currentTimeMillis() / 1000;
    private long lastUpdateSeconds = System.currentTimeMillis() / 1000;
    /**
     * Set only by connect, and read by sendLockState and toggleLock for their store lookups.
     */
    String sbmTag;

    public enum BikeState {
        BIKE_STATE_STARTED,
        BIKE_STATE_STOPPED,
        BIKE_STATE_UNLOCKED,
        LOW_VEHICLE_BATTERY,
        BIKE_WILL_LOCK_AT_IGNITION_OF,
        MOVE_CLOSER_TO_BIKE,
        BIKE_STATE_UNKNOWN
    }

    public enum LearnMode {ENABLE,DISABLE}

    /**
     * Type of lock command.
     *
     * @see SbmCallback#onLockCommand(LockCommand)
     */
    public enum LockCommand {
        SEND_LOCK,
        SEND_UNLOCK,
        UNKNOWN
    }

    public enum ConnectionState {CONNECTED, DISCONNECTED}

    public enum ProximityState {IN_RANGE, OUT_OF_RANGE, NOT_SEEN}

    public SbmController(Context context, Map<String, Object> parameters, String clientId, SbmCallback callback) {
        AppPrefs.sessionActive = true;
        // prefs must exist before parseSasToken runs, because parseSasToken writes into it.
        prefs = new AppPrefs(context);
        parseSasToken(parameters);
        // Stores clientId and starts the service only when the service is not already running.
        ServiceUtils.startServiceIfNotRunning(context, clientId, SbmService.class);
        this.context = context;
        SbmController.callback= callback;
        database = new SmartBikeStore(context);
    }

    /**
     * A tag the store does not know (isBikeStored returns 0) gets a new record and a SEND_LOCK
     * command. A known tag gets the command matching its stored last state.
     */
    private void initLockState(String tag, String encryptionKey) {
        if (database.isBikeStored(tag) == 0) {
            SasRecord sasRecord = new SasRecord(encryptionKey, tag, 1,
                    "", "", "", "", 1);
            database.insertBike(sasRecord);
            dispatchLockCommand(LockCommand.SEND_LOCK);
        } else
            sendLockState();
    }

    /**
     * Reads the sbmTag field rather than a parameter, so connect must assign sbmTag before
     * initLockState runs. A last state of 0 gives SEND_UNLOCK and any other value gives SEND_LOCK.
     */
    private void sendLockState() {
        dispatchLockCommand(database.getBikeLastState(sbmTag) == 0 ? LockCommand.SEND_UNLOCK : LockCommand.SEND_LOCK);
    }

    /**
     * Does nothing while disconnected. Otherwise it broadcasts the new stored state under
     * "changeStateOfBike": 1 after locking and 0 after unlocking.
     */
    private void broadcastBikeState(int bikeState) {
        if (!AppPrefs.sbmConnected)
            return;
        Intent intent = new Intent("changeStateOfBike");
        intent.putExtra("value", bikeState);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);

    }

    private void dispatchLockCommand(LockCommand command) {
        callback.onLockCommand(command);
    }

    /**
     * Expects a String under "sasToken" and a Number under "mobileNumber"; a missing entry or one
     * of the wrong type throws. The first 25 characters of the token are dropped, the rest is
     * split on "&", and the first field is split on "/" if the whole token contains one, otherwise
     * on "%2F". Parts 2 and 0 of that split are saved along with the full token, so fewer than
     * three parts throws ArrayIndexOutOfBoundsException.
     */
    private void parseSasToken(Map<String, Object> parameters) {
        String token = (String) parameters.get("sasToken");
        long mobileNumber = ((Number) parameters.get("mobileNumber")).longValue();
        String trimmed = token.substring(25);
        String[] fields = trimmed.split("&");
        String[] resourceParts;
        String delimiter;
        if (token.contains("/"))
            delimiter = "/";
        else delimiter = "%2F";
        resourceParts = fields[0].split(delimiter);
        prefs.put(AppPrefs.mobileNumberKey, String.valueOf(mobileNumber));
        prefs.saveSasDetails(token, resourceParts[2], resourceParts[0]);
    }

    /**
     * Sends learn write "5" for ENABLE and "3" for DISABLE. A 201 result means only that the
     * broadcast was sent; 401 means no broadcast was made because the module is disconnected.
     */
    public BikeError setLearnMode(LearnMode mode, boolean isCallbackRequired) {
        if (AppPrefs.sbmConnected) {
            Intent intent = new Intent("sendlearnmode");
            String command = "3";
            if (mode == LearnMode.ENABLE) command = "5";
            intent.putExtra("learnWrite", command);
            intent.putExtra("isCallbackRequired", isCallbackRequired);
            LocalBroadcast.getInstance(context).sendBroadcast(intent);
            return new BikeError(201, "OPERATION_INITIATED_SUCCESSFULLY");
        } else return new BikeError(401, "OPERATION_FAILED | SBM is disconnected");
    }

    /**
     * Flips the stored last state for sbmTag. A stored 0 becomes 1 and sends SEND_LOCK; any other
     * value becomes 0 and sends SEND_UNLOCK. The store and the callback change even while
     * disconnected; only the broadcast is skipped then.
     */
    public void toggleLock() {
        int toggleState = 1;
        LockCommand command;
        if (database.getBikeLastState(sbmTag) == 0) {
            database.updateBikeLastState(sbmTag, 1);
            command = LockCommand.SEND_LOCK;
        } else {
            database.updateBikeLastState(sbmTag, 0);
            command = LockCommand.SEND_UNLOCK;
            toggleState = 0;
        }
        dispatchLockCommand(command);
        broadcastBikeState(toggleState);
    }

    /**
     * Used to initiate connection to SBM with provided parameters
     *
     * @param sbmTag        Unique BLE address of SBM
     * @param encryptionKey encryption key.
     * @return BikeError specifying success/failure of operation.
     */
    public BikeError connect(String clientId, String sbmTag, String encryptionKey, String secondEncryptionKey) {
        // A second connect while connected returns 301 and changes nothing.
        if (!AppPrefs.sbmConnected) {
            this.sbmTag = sbmTag;
            AppPrefs.connectedTag = sbmTag;
            AppPrefs.connectedMac = new MacAddress(sbmTag, clientId).getNextAddress();
            AppPrefs.encryptionKey = encryptionKey;
            // Must run after sbmTag is assigned above, because sendLockState reads the field.
            initLockState(sbmTag, encryptionKey);
            // Proximity is reset to NOT_SEEN on each connection attempt, before the connect
            // broadcast goes out.
            callback.onProximity(ProximityState.NOT_SEEN);
            Intent intent = new Intent("connect_sbm");
            intent.putExtra("sbmTag", AppPrefs.connectedTag);
            intent.putExtra("sbmClientID", clientId);
            intent.putExtra("encryptionKeyPrimary", encryptionKey);
            Log.d("SBMToConnect", AppPrefs.connectedTag);
            LocalBroadcast.getInstance(context).sendBroadcast(intent);
            return new BikeError(201, "CONNECT_TO_SBM_COMMAND Initiated Successfully");
        } else return new BikeError(301, "OPERATION_FAILED | SBM is already connected");
    }


    /**
     * Forcefully disconnects from SBM.
     */
    public void forceDisconnect() {
        // Broadcast without any connection check.
        Intent intent = new Intent("forcedisconnect");
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Can be used to potentially update SBM firmware.
     *
     * @param DFUPath Path to the firmware file
     */
    public BikeError startDfu(String DFUPath) {
        if (AppPrefs.sbmConnected) {
            Intent intent = new Intent("initiateDFU");
            // The tag is passed as the device address.
            intent.putExtra("deviceAddress", AppPrefs.connectedTag);
            intent.putExtra("mDFUFilePath", DFUPath);
            LocalBroadcast.getInstance(context).sendBroadcast(intent);
            return new BikeError(201, "DFU OPERATION_INITIATED_SUCCESSFULLY");
        } else return new BikeError(401, "OPERATION_FAILED | SBM is disconnected");
    }

    /**
     * Checks is sbm service is currently running or not.
     *
     * @param context Pass Service context.
     * @return true/false.
     */
    public boolean isSbmServiceRunning(Context context) {
        return ServiceUtils.isServiceRunning(context, SbmService.class);
    }

    /**
     * Sends learn write "1" when the bike state is 2, 4 or 5; otherwise reports why it cannot.
     */
    public BikeError requestUnlock() {
        if (AppPrefs.sbmConnected) {
            // Only bike states 2, 4 and 5 let the request through. State 3 returns 301 and any
            // other value returns 302.
            if (AppPrefs.bikeState != 2 && AppPrefs.bikeState != 4 && AppPrefs.bikeState != 5) {
                if (AppPrefs.bikeState == 3)
                    return new BikeError(301, "OPERATION_FAILED | Please unlock bike first!");
                else return new BikeError(302, "OPERATION_FAILED | Please turn on ignition first!");
            }
            Intent intent = new Intent("sendlearnmode");
            String learnWrite = "1";
            intent.putExtra("learnWrite", learnWrite);
            LocalBroadcast.getInstance(context).sendBroadcast(intent);
            return new BikeError(201, "OPERATION_INITIATED_SUCCESSFULLY");
        } else return new BikeError(401, "OPERATION_FAILED | SBM is disconnected");
    }

    public ConnectionState getConnectionState() {
        return AppPrefs.sbmConnected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public void stopSbmService(Context context) {
        ServiceUtils.stopService(context, SbmService.class);
    }
}
