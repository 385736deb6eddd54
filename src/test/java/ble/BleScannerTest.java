/*
 * Exercises BleScanner and BleScanManager against the Robolectric Bluetooth shadows. Each test
 * enables the adapter, drives the scanners and advances virtual time with runFor. It then counts
 * the scans the LE scanner shadow reports as active. Adapter state changes go through
 * switchBluetooth, which updates the shadow and sends the system state broadcast the scanners
 * listen for.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanner's start is delayed; a stop cancels it, and Bluetooth switched (back) on starts it.
 * The smart-bike scan is stopped with its own PendingIntent, and starts again after a stop.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter starts enabled in every test. adapterSlowToTurnOnStartsTheScanWhenItIsOn
        // turns it off again itself.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void stopRightAfterStartCancelsThePendingStart() {
        BleScanner scanner = new BleScanner(app);
        scanner.startScan();
        scanner.stopScan();
        // Two seconds covers the delayed start. An empty list then proves the stop removed it, not
        // just that it had not run yet.
        runFor(2000);
        assertTrue(activeScans().isEmpty());
    }

    @Test
    public void bluetoothBackOnStartsTheScanAgain() {
        BleScanner scanner = new BleScanner(app);
        scanner.startScan();
        runFor(1000);
        // One second is enough for the delayed start to register one active scan.
        assertEquals(1, activeScans().size());

        switchBluetooth(BluetoothAdapter.STATE_OFF);
        switchBluetooth(BluetoothAdapter.STATE_ON);
        runFor(1000);
        // After off and back on, the test expects a second scan entry alongside the first one.
        assertEquals(2, activeScans().size());
    }

    @Test
    public void adapterSlowToTurnOnStartsTheScanWhenItIsOn() {
        shadowOf(adapter).setEnabled(false);
        BleScanner scanner = new BleScanner(app);
        scanner.startScan();
        // The adapter is turning on but not yet on, so the start must wait. Only the STATE_ON
        // broadcast leads to the one scan.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        runFor(1000);
        switchBluetooth(BluetoothAdapter.STATE_ON);
        runFor(1000);
        assertEquals(1, activeScans().size());
    }

    @Test
    public void stopUsesTheStartScanIntent() {
        BleScanner scanner = new BleScanner(app);
        // Both create methods must return the very same object, so the stop matches the scan that
        // was started with that intent.
        assertSame(scanner.createStartScanIntent(), scanner.createStopScanIntent());
    }

    @Test
    public void scanManagerStopUsesTheScanIntent() {
        BleScanManager manager = new BleScanManager(app);
        assertSame(manager.createScanIntent(), manager.createStopIntent());
    }

    @Test
    public void scanManagerScanStartsAgainAfterAStop() {
        BleScanManager manager = new BleScanManager(app);
        // Start, stop, start through applyScanning must end with exactly one active scan.
        BleScanManager.applyScanning(manager, true);
        BleScanManager.applyScanning(manager, false);
        BleScanManager.applyScanning(manager, true);
        assertEquals(1, activeScans().size());
    }

    private void switchBluetooth(int state) {
        shadowOf(adapter).setState(state);
        // Enabled is true only for STATE_ON. Intermediate states leave the adapter disabled, as
        // the broadcast's receivers would see on a device.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // runFor(0) delivers the state broadcast and anything posted without delay, without
        // advancing the clock.
        runFor(0);
    }

    private List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    private void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Unlike the gateway test in CommandReceiverTest, every looper is idled without checking
        // whether its thread is still alive.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}
