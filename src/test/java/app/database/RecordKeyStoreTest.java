/*
 * Checks that RecordKeyStore writes sync progress into the tag-log row that IotDatabase keeps for
 * each tag, and reads it back from there.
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

import app.metrics.TagLog;

@RunWith(RobolectricTestRunner.class)
public class RecordKeyStoreTest {

    private Context ctx;

    @Before
    public void setUp() {
        DbTestSupport.freshDatabases();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncProgressUpdatesTheOneRowOfItsTag() {
        // the login saves the server's key; a later GATT sync moves it on
        new IotDatabase(ctx).saveTagLog("AA:00:00:00:00:01", "asset-1", 7, 1767000000L, 0);
        RecordKeyStore store = new RecordKeyStore(ctx);
        // Moves the counter from 7 to 41 and replaces the timestamp and upload flag in the row
        // that the login saved.
        store.saveRecordKey("AA:00:00:00:00:01", 77L, 41, 1767322245L, 1);

        TagLog log = new IotDatabase(ctx).getTagLog("AA:00:00:00:00:01");
        assertEquals("AA:00:00:00:00:01", log.nodeId);
        assertEquals(41, log.counter);
        assertEquals(1767322245L, log.timestamp);
        assertEquals(1, log.uploadFlag);
        // getRecordKey reads the same row, so it sees the new counter.
        assertEquals(41, store.getRecordKey("AA:00:00:00:00:01").counter);
        // A tag with no row gives null instead of an empty log.
        assertNull(store.getRecordKey("AA:00:00:00:00:02"));
    }
}
