/*
 * Runs a scripted session of SbmController against a BikeRig under Robolectric, printing each
 * result and callback. The rig's service starts before connect, and bike.idle() follows the lock
 * and unlock commands and the forced disconnect so their callbacks run before the next step.
 * Events keeps what it prints in a list, but run never reads that list.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.metrics.GeoPoint;
import bridge.BikeRig;
import bridge.SbmCallback;
import bridge.SbmController;
import result.BikeError;

/**
 * The Flutter side of the smart-bike module: it creates SbmController with the SAS parameters and
 * a callback that prints each event, and calls the API. It runs under Robolectric; BikeRig plays
 * Android's part and the bike's (advertisements and GATT answers from bytes it makes).
 * Run: mvn -o -q -Pbike-example test
 */
@RunWith(RobolectricTestRunner.class)
public class SbmExample {

    /** Prints each event and keeps it. */
    public static class Events extends SbmCallback {
        /**
         * A copy-on-write list can be iterated while callbacks still add to it, on any thread,
         * without a lock.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();

        /**
         * Every override goes through here, so the printed line and the stored entry are the same
         * string.
         */
        private void on(String event) {
            System.out.println("event: " + event);
            list.add(event);
        }

        @Override public void onConnected() { on("onConnected"); }
        @Override public void onDisconnected() { on("onDisconnected"); }
        @Override public void onMessage(String message) { on("onMessage " + message); }
        @Override public void onEvent(GeoPoint geoPoint) { on("onEvent " + geoPoint); }
        @Override public void onTag(String tag) { on("onTag " + tag); }
        @Override public void onConnectionChanged(boolean state) { on("onConnectionChanged " + state); }
        @Override public void onStarted() { on("onStarted"); }
        @Override public void onFailed() { on("onFailed"); }
        @Override public void onTimeout() { on("onTimeout"); }
        @Override public void onOpen() { on("onOpen"); }
        @Override public void onLockCommand(SbmController.LockCommand command) { on("onLockCommand " + command); }
        /**
         * Only the callback's name is kept; the ride figures are dropped.
         */
        @Override public void onRideData(int tripDistance, float tripTime, float avgSpeed, int avgPower, int talkTime) { on("onRideData"); }
        @Override public void onBikeState(SbmController.BikeState state) { on("onBikeState " + state); }
        @Override public void onLearnMode(SbmController.LearnMode mode) { on("onLearnMode " + mode); }
        @Override public void onProximity(SbmController.ProximityState state) { on("onProximity " + state); }
        @Override public void onResult(BikeError error) { on("onResult " + error.code + " " + error.message); }
        @Override public void onDfuProgress(int percent, float speed, float avgSpeed, int currentPart, int partsTotal) { on("onDfuProgress " + percent); }
        @Override public void onDfuResult(boolean success) { on("onDfuResult " + success); }
    }

    /** What the Flutter app passes: the device's SAS token (its resource names host and device) and the rider's number. */
    public static Map<String, Object> sasParameters() {
        // The controller gets the token as one string and the mobile number as a Long.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sasToken", "SharedAccessSignature sr=127.0.0.1%2Fdevices%2Fbike-1&sig=c2lnbmF0dXJl&se=4102444800");
        parameters.put("mobileNumber", 5550100L);
        return parameters;
    }

    private static void print(String call, BikeError result) {
        System.out.println(call + ": " + result.code + " " + result.message);
    }

    @Test
    public void run() throws Exception {
        BikeRig bike = new BikeRig("C0:FF:EE:00:00:01");
        SbmController controller = new SbmController(bike.app, sasParameters(), "client-1", new Events());
        // The rig's service is started after the controller exists and before connect.
        bike.startService();
        // connect returns a BikeError whose code and message are printed, whether or not it
        // succeeded.
        print("connect", bike.connect(controller));
        System.out.println("connection state: " + controller.getConnectionState());
        // The rig sends state value 1 before the lock toggle and value 2 before the unlock
        // request; idle then lets each command and its notifications run.
        bike.notifyState(1);
        controller.toggleLock();
        bike.idle();
        print("learn mode", controller.setLearnMode(SbmController.LearnMode.ENABLE, true));
        bike.notifyState(2);
        print("unlock", controller.requestUnlock());
        bike.idle();
        // Idling after the forced disconnect lets its callbacks run before the final connection
        // state is printed.
        controller.forceDisconnect();
        bike.idle();
        System.out.println("connection state: " + controller.getConnectionState());
        bike.stop();
    }
}
