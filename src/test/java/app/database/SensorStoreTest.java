/*
 * Checks SensorStore's per-tag lookup of the newest scan, reusing IotDatabaseTest's scan builder.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.metrics.MTagScanData;

@RunWith(RobolectricTestRunner.class)
public class SensorStoreTest {

    private Context ctx;

    @Before
    public void setUp() {
        DbTestSupport.freshDatabases();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void latestReadingIsTheNewestScanOfThatTag() {
        SensorStore store = new SensorStore(ctx);
        // Inserted out of order: the second insert has the latest scan time and the highest
        // sequence, while the last insert is the oldest, so the last write does not decide which
        // scan is newest.
        store.insertMTagScan(IotDatabaseTest.scan("AA:00:00:00:00:01", 5, "20.0", "2026-01-02 03:09:00", 52.5), ctx);
        store.insertMTagScan(IotDatabaseTest.scan("AA:00:00:00:00:01", 6, "22.0", "2026-01-02 03:14:00", null), ctx);
        store.insertMTagScan(IotDatabaseTest.scan("AA:00:00:00:00:01", 4, "18.0", "2026-01-02 03:04:00", 52.5), ctx);
        // A later scan of another tag must not be picked for the first tag.
        store.insertMTagScan(IotDatabaseTest.scan("AA:00:00:00:00:02", 9, "30.0", "2026-01-02 04:00:00", null), ctx);

        MTagScanData latest = new SensorStore(ctx).getLatestMTagScan("AA:00:00:00:00:01");

        assertEquals("AA:00:00:00:00:01", latest.getNodeId());
        assertEquals("22.0", latest.getTemperature());
        assertEquals("2026-01-02 03:14:00", latest.getUtcTimestamp());
        assertEquals("3.1", latest.getBattery());
        // The newest scan had no fix, and its null latitude is not filled in from the older scans
        // that had one.
        assertNull(latest.getLatitude());
    }

    @Test
    public void aTagWithoutScansHasNoTemperature() {
        new SensorStore(ctx).insertMTagScan(IotDatabaseTest.scan("AA:00:00:00:00:01", 5, "20.0", "2026-01-02 03:09:00", null), ctx);

        // CommandReceiver reports "no data" on a null temperature
        assertNull(new SensorStore(ctx).getLatestMTagScan("AA:00:00:00:00:09").getTemperature());
    }
}
