/*
 * Checks that DeviceMetrics.collectMetrics reads battery and cell values from the Android services
 * of the given context into a MetricsSnapshot. Robolectric shadows supply the battery broadcast,
 * the battery current property and an LTE cell. The test asserts only the temperature and signal
 * fields of the result.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

@RunWith(RobolectricTestRunner.class)
public class DeviceMetricsTest {

    @Test
    public void snapshotHoldsBatteryTemperatureAndCellSignal() {
        Application ctx = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available to anyone who later registers for
        // ACTION_BATTERY_CHANGED, so the collector can read these extras without an event having
        // to arrive during the call.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 215));
        shadowOf((BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -120000);
        // Cell info is granted coarse location first, because the telephony cell list is
        // permission-guarded on Android.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));

        MetricsSnapshot metrics = DeviceMetrics.collectMetrics(ctx);

        // The temperature is expected exactly as put into the broadcast (215), so the snapshot
        // keeps the raw battery value without scaling it.
        assertEquals(215, metrics.getBatteryTemp());
        // The signal comes from the LTE RSRP of the single cell (-95), not from some other
        // strength field.
        assertEquals(-95, metrics.getSignalDbm());
    }
}
