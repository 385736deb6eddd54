package bridge;

import app.metrics.GeoPoint;
import result.BikeError;

/**
 * Callbacks dispatched by {@link SbmController}.
 */

public abstract class SbmCallback {

    /**
     * Called when connected.
     */
    public abstract void onConnected();

    /**
     * Called when disconnected.
     */
    public abstract void onDisconnected();

    /**
     * Useful messages.
     */
    public abstract void onMessage(String message);

    /**
     * From SBM.
     *
     * @param geoPoint location data.
     */
    public abstract void onEvent(GeoPoint geoPoint);

    /**
     * Called when tag is added.
     */
    public abstract void onTag(String tag);

    /**
     * Called when connection state changes.
     * You can retrieve the current connection state from
     *
     * @see SbmController#getConnectionState()
     */
    public abstract void onConnectionChanged(boolean state);

    /**
     * Called when successfully started.
     */
    public abstract void onStarted();

    /**
     * Called on failure.
     */
    public abstract void onFailed();

    /**
     * Called when service times out.
     */
    public abstract void onTimeout();

    /**
     * Called when services is started.
     */
    public abstract void onOpen();


    /**
     * Called with the lock command to send.
     *
     * @see SbmController#toggleLock()
     */
    public abstract void onLockCommand(SbmController.LockCommand command);

    /**
     * Called with ride data.
     */
    public abstract void onRideData(int tripDistance, float tripTime, float avgSpeed, int avgPower, int talkTime);

    /**
     * Receives one of the BikeState values, including BIKE_STATE_UNKNOWN.
     */
    public abstract void onBikeState(SbmController.BikeState state);

    public abstract void onLearnMode(SbmController.LearnMode mode);

    /**
     * SbmController reports NOT_SEEN through this at the start of each accepted connect.
     */
    public abstract void onProximity(SbmController.ProximityState state);

    /**
     * BikeError values built by SbmController use 201 for initiated, 301 or 302 for rejected, and
     * 401 when disconnected.
     */
    public abstract void onResult(BikeError error);

    /**
     * Progress of the bike's firmware update; a percent of -1 while the bike is connecting.
     */
    public abstract void onDfuProgress(int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    /**
     * Called once the firmware update completes (true) or is aborted or fails (false).
     */
    public abstract void onDfuResult(boolean success);
}
