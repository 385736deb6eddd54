package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The smart-bike scan: stopped with its own PendingIntent, and started again after a stop. */
@RunWith(RobolectricTestRunner.class)
public class BleScanManagerTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void stopUsesTheScanIntent() {
        BleScanManager manager = new BleScanManager(app);
        assertSame(manager.createScanIntent(), manager.createStopIntent());
    }

    @Test
    public void scanStartsAgainAfterAStop() {
        BleScanManager manager = new BleScanManager(app);
        BleScanManager.applyScanning(manager, true);
        BleScanManager.applyScanning(manager, false);
        BleScanManager.applyScanning(manager, true);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }
}
