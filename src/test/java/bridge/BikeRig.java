package bridge;

import static com.cyvitix.gateway_library.utility.bluetooth.SbmNrfUartService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvitix.gateway_library.utility.bluetooth.SbmNrfUartService;
import com.cyvitix.tag_sync.services.SbmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.database.DbTestSupport;
import cloudstub.CloudStub;
import prefs.AppPrefs;
import result.BikeError;

/**
 * Plays Android's part around the smart-bike module (starting SbmService, serving the UART
 * service's binding) and the bike's: its advertisements and its GATT server are Robolectric's
 * shadows, fed with bytes made here.
 */
public class BikeRig {
    /** The bike's encryption key, as the Flutter app passes it to connect. */
    public static final String KEY = "00112233445566778899aabbccddeeff";
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    public final String address;
    public ServiceController<SbmService> service;
    public CloudStub cloud;
    public BluetoothGatt gatt;
    private int sequence = 0;

    public BikeRig(String address) {
        this.address = address;
        // The stores (the bike store among them) would otherwise keep the previous test's rows.
        DbTestSupport.freshDatabases();
        AppPrefs.sbmConnected = false;
        AppPrefs.connectedSbmAddress = null;
        AppPrefs.bikeState = -1;
        AppPrefs.latitude = AppPrefs.longitude = AppPrefs.accuracy = "";
        // The upload's connectivity check stays on this machine; the phone's battery state is sticky.
        new AppPrefs(app).put(AppPrefs.KEY_PING_HOST, "127.0.0.1");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(adapter).setEnabled(true);
        SbmNrfUartService uart = Robolectric.buildService(SbmNrfUartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SbmNrfUartService.class), uart.onBind(null));
        // As on Android, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Android starts the service the controller asked for; its scan starts half a second later. */
    public SbmService startService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (!SbmService.class.getName().equals(started.getComponent().getClassName())) throw new AssertionError(started);
        service = Robolectric.buildService(SbmService.class, started).create().startCommand(0, 1);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        for (int i = 0; i < 100 && shadowOf(scanner).getActiveScans().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            pause(20);
        }
        return service.get();
    }

    /** The cloud stand-in, which also answers the upload's connectivity check. */
    public void startCloud() throws Exception {
        cloud = CloudStub.start(new File("stubs/cloudstub/sample-data.json"));
        new AppPrefs(app).putInt(AppPrefs.KEY_PING_PORT, cloud.httpPort());
    }

    public void stop() {
        if (service != null) service.destroy();
        if (cloud != null) cloud.stop();
    }

    /**
     * The bike advertises once (flags, the service UUID and an a8 frame whose clock ticks), and
     * the system hands the result to the scan's PendingIntent.
     */
    public void advertise(int rssi) throws Exception {
        byte[] raw = new byte[31];
        byte[] ad = {2, 0x01, 0x06, 3, 0x03, 0x2d, (byte) 0xab, 15, 0x16, 0x03, (byte) 0xa8, 0, 0, 0x01, 0,
                (byte) ++sequence, 0, 0, 0, 100, 0, 0x10, 0x09};
        System.arraycopy(ad, 0, raw, 0, ad.length);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi, SystemClock.elapsedRealtimeNanos()));
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        int scans = shadowOf(scanner).getActiveScans().size();
        shadowOf(scanner).getActiveScans().get(scans - 1).pendingIntent()
                .send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
    }

    /** The controller asks for this bike, which advertises and accepts the connection; connect's result. */
    public BikeError connect(SbmController controller) throws Exception {
        BikeError result = controller.connect("client-1", address, KEY, "");
        idle();
        advertise(-60);
        acceptConnection();
        return result;
    }

    /** The bike accepts the connection the app opened and offers its services. */
    public void acceptConnection() {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        shadowOf(gatt).addDiscoverableService(service(SBM_SERVICE, BIKE_STATUS_CHARACTERISTIC, START_STOP_CHARACTERISTIC,
                LEARN_MODE_CHARACTERISTIC, GEOFENCE_BREACH_CHARACTERISTIC));
        shadowOf(gatt).addDiscoverableService(service(KEYFOB_SERVICE, KEYFOB_CHARACTERISTIC));
        shadowOf(gatt).addDiscoverableService(service(GEOFENCE_SERVICE, GEOFENCE_STATUS_CHARACTERISTIC));
        shadowOf(gatt).addDiscoverableService(service(RSSI_SERVICE, RSSI_THRESHOLD_CHARACTERISTIC));
        BluetoothGattService info = service(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
        info.getCharacteristics().get(0).setValue("1.4.2");
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleFor(3);
    }

    public void disconnect() {
        shadowOf(adapter.getRemoteDevice(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /** The bike notifies its state, as the bike-status characteristic's bytes. */
    public void notifyState(int state) {
        BluetoothGattCharacteristic status = characteristic(SBM_SERVICE, BIKE_STATUS_CHARACTERISTIC);
        status.setValue(new byte[]{(byte) state});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, status);
        idle();
    }

    /** The bytes last written to a characteristic of the bike. */
    public byte[] written(UUID service, UUID characteristic) {
        return characteristic(service, characteristic).getValue();
    }

    public BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        return gatt.getService(service).getCharacteristic(characteristic);
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c, 0x1a, 0x11);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x11));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            pause(25);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
