/*
 * Checks IotDatabase round trips: each saved record type is read back with its fields in the
 * expected getters. The scan, sensor, alarm and post-message send reads remove what they return,
 * so a second read is empty. Post messages also have a backup read that only looks, and the send
 * read removes at most 100 rows at a time. A drain removes only the rows it read, even when
 * another thread saves in between.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.metrics.AlarmEventRecord;
import app.metrics.TempRecord;
import app.metrics.InternalTempRecord;
import app.metrics.JsonRecord;
import app.metrics.MTagScanData;
import app.metrics.MxExceptionRecord;
import app.metrics.SensorRecord;
import app.metrics.EmonRecord;
import app.nrf.PacketParser;

@RunWith(RobolectricTestRunner.class)
public class IotDatabaseTest {

    private Context ctx;
    private IotDatabase db;

    @Before
    public void setUp() {
        // Runs before the new IotDatabase is made, so the database opens a new file and not the
        // helper left by the previous test.
        DbTestSupport.freshDatabases();
        ctx = RuntimeEnvironment.getApplication();
        db = new IotDatabase(ctx);
    }

    /** As AdvertisementParser fills a scan, with the fix GatewayService adds when it has one. */
    static MTagScanData scan(String mac, long sequence, String temp, String scanTime, Double lat) {
        MTagScanData tag = new MTagScanData();
        tag.setSequence(sequence);
        tag.setUuid(77L);
        tag.setTagType(4);
        tag.setBattery("3.1");
        tag.setTemperature(temp);
        tag.setAddress(mac);
        tag.setScanTime(scanTime);
        tag.setTimestamp(1767322245L);
        tag.setRssi("-60");
        tag.setDeviceName("tag");
        if (lat != null) {
            tag.setLatitude(lat);
            tag.setLongitude(13.25);
        }
        return tag;
    }

    @Test
    public void scanRowsComeBackWithTheirValuesAndAreDrained() {
        db.saveMTagScanRecord(scan("AA:00:00:00:00:01", 1234, "21.5", "2026-01-02 03:04:05", 52.5), ctx);
        db.saveMTagScanRecord(scan("AA:00:00:00:00:02", 99, "19.0", "2026-01-02 03:05:00", null), ctx);

        // Read through a second instance; both share the static helper, so rows saved through one
        // are visible to the other.
        List<MTagScanData> rows = new IotDatabase(ctx).getMTagScanRecords();

        assertEquals(2, rows.size());
        MTagScanData first = rows.get(0);
        // Rows come back in insertion order; the scan's address is read back as the node id, its
        // scan time as the timestamp and its sequence as the counter.
        assertEquals("AA:00:00:00:00:01", first.getNodeId());
        assertEquals("21.5", first.getTemp());
        assertEquals("3.1", first.getBattery());
        assertEquals("-60", first.getRssi());
        assertEquals("2026-01-02 03:04:05", first.getTimestamp());
        assertEquals(Long.valueOf(1234), first.getCounter());
        assertEquals(52.5, first.getLatitude(), 0);
        // Accuracy was never set, so it stays null.
        assertNull(first.getAccuracy());
        // a scan stored without a fix comes back without one, not at 0,0
        assertNull(rows.get(1).getLatitude());
        // The first read removed the rows, so a second read is empty.
        assertTrue(db.getMTagScanRecords().isEmpty());
    }

    @Test
    public void gattSensorRecordIsStoredUnderItsMacAndRecordKey() {
        // built as GatewayService builds it from a synced block
        SensorRecord rec = new SensorRecord();
        rec.setMacAddress("AA:00:00:00:00:03");
        rec.setTemperature("23.25");
        rec.setHumidity("41.0");
        rec.setAuxValue("1.0");
        rec.setTimestamp("2026-01-02 03:04:05");
        rec.setRecordKey(42);
        db.saveSensorRecord(rec, ctx);

        List<SensorRecord> rows = db.getSensorRecords();

        assertEquals(1, rows.size());
        assertEquals("AA:00:00:00:00:03", rows.get(0).getNodeId());
        // The MAC is read back as the node id and the record key as recKey.
        assertEquals(42, rows.get(0).getRecKey());
        assertEquals("23.25", rows.get(0).getTemp());
        assertEquals("41.0", rows.get(0).getHumidity());
        assertTrue(db.getSensorRecords().isEmpty());
    }

    @Test
    public void postMessagesAreKeyedByPayloadHashAndOnlyTheSendReadRemovesThem() {
        // The same payload saved twice yields a single row, because rows are keyed by the
        // payload's hash; that leaves two rows in all.
        db.savePostMessage(new JsonRecord("{\"a\":1}"), ctx);
        db.savePostMessage(new JsonRecord("{\"a\":1}"), ctx);
        db.savePostMessage(new JsonRecord("{\"b\":2}"), ctx);

        // The backup read is repeated to show that it removes nothing, and each row's stored hash
        // equals the hashCode of its payload string.
        assertEquals(2, db.getBackupPostMessages().size());
        List<JsonRecord> backup = db.getBackupPostMessages();
        assertEquals(2, backup.size());
        for (JsonRecord r : backup) {
            assertEquals(r.getPostMessage().hashCode(), r.getHashCode());
        }

        // The send read returns both rows and deletes them, which leaves nothing for the backup
        // read.
        assertEquals(2, db.getPostMessages().size());
        assertTrue(db.getBackupPostMessages().isEmpty());
    }

    @Test
    public void theSendReadTakesAtMostOneHundredAndKeepsTheRest() {
        for (int i = 0; i < 101; i++) {
            db.savePostMessage(new JsonRecord("{\"n\":" + i + "}"), ctx);
        }

        // 101 rows drain as 100, then 1, then none, so each send read takes at most 100 rows.
        assertEquals(100, db.getPostMessages().size());
        assertEquals(1, db.getPostMessages().size());
        assertTrue(db.getPostMessages().isEmpty());
    }

    @Test
    public void aQueuedMessageThatIsNotJsonDoesNotBlockTheQueue() {
        // The unparsable payload is stored and returned like the others, and the send read takes
        // all three rows, so the bad row is not left behind.
        db.savePostMessage(new JsonRecord("not json"), ctx);
        db.savePostMessage(new JsonRecord("{\"a\":1}"), ctx);
        db.savePostMessage(new JsonRecord("{\"b\":2}"), ctx);

        assertEquals(3, db.getBackupPostMessages().size());
        assertEquals(3, db.getPostMessages().size());
        assertTrue(db.getBackupPostMessages().isEmpty());
    }

    /**
     * An alarm record with only its node id, which is enough to tell the rows apart.
     */
    private static AlarmEventRecord bmp(String mac) {
        AlarmEventRecord rec = new AlarmEventRecord();
        rec.setNodeId(mac);
        return rec;
    }

    @Test
    public void aRowSavedDuringADrainIsKeptForTheNextDrain() throws Exception {
        db.saveBmpRecord(bmp("AA:00:00:00:00:05"), ctx);
        // another thread saves once the drain's SELECT has been read, before its DELETE
        Thread saver = new Thread(() -> db.saveBmpRecord(bmp("AA:00:00:00:00:06"), ctx));
        // Replaces the private cursor factory of the helper's writable database through
        // reflection, so every cursor the drain opens is the subclass below.
        Field factory = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
        factory.setAccessible(true);
        factory.set(IotDatabase.DbHelper.getInstance(ctx).getWritableDatabase(),
                (SQLiteDatabase.CursorFactory) (d, driver, table, query) -> new SQLiteCursor(driver, table, query) {
                    @Override
                    public void close() {
                        super.close();
                        // Only the first close starts the saver, because a thread can be started
                        // once and a second start would throw; join(200) lets the save finish
                        // before the drain's DELETE, or gives up after 200 ms if the save is
                        // blocked.
                        if (saver.getState() == Thread.State.NEW) {
                            saver.start();
                            try {
                                saver.join(200);
                            } catch (InterruptedException e) {
                                // close cannot throw checked exceptions, so an interrupt is turned
                                // into a test failure.
                                throw new AssertionError(e);
                            }
                        }
                    }
                });

        assertEquals("AA:00:00:00:00:05", db.getBmpRecords().get(0).getNodeId());
        // Waits for the save in case join(200) gave up early.
        saver.join();
        List<AlarmEventRecord> next = db.getBmpRecords();
        // Exactly the row saved mid-drain remains, so the drain's delete removed only the rows it
        // had read.
        assertEquals(1, next.size());
        assertEquals("AA:00:00:00:00:06", next.get(0).getNodeId());
    }

    @Test
    public void recordsOfASyncedPacketReachTheirTables() {
        byte[] packet = {
                0, 0x5A, 0x08, (byte) 0x99, 0x00, 0x3C,             // ends at 6: battery 90, 22.01, +60 s
                0x4A, 0x38, 0x59, (byte) 0xD8, 0x52, 0x08, 0x00, 0x3C, // ends at 14: 19.0, 23.0, 21.0, +60 s
                0x00, 0x00, 0x01, 0x02, (byte) 0xFF, (byte) 0xFB};   // ends at 20: exception 258, -5 s
        long base = 1767322200L;
        // Each parse reads from its own offset with a shared base time and its own record key, and
        // the MAC passed here becomes each record's node id.
        PacketParser parser = new PacketParser(packet, new HashMap<>(), "AA:00:00:00:00:04");
        // as GatewayService's save tasks store them
        db.saveInternalTempRecord(parser.parseInternalTempRecord(6, base, 42), ctx);
        db.saveTempRecord(parser.parseTempRecord(6, base, 43), ctx);
        db.saveEmonRecord(parser.parseEmonRecord(14, base, 44), ctx);
        db.saveMxExceptionRecord(parser.parseMxExceptionRecord(20, base, 45), ctx);

        InternalTempRecord temp = db.getInternalTempRecords().get(0);
        assertEquals("AA:00:00:00:00:04", temp.getNodeId());
        assertEquals("22.01", temp.getTemp());
        // The battery comes back as the string 90.0.
        assertEquals("90.0", temp.getBattery());
        assertEquals("2026-01-02 02:51:00", temp.getTimestamp());
        assertEquals(42, temp.getRecKey());
        TempRecord file = db.getTempRecords().get(0);
        // TempRecord's getters as they stand: title holds the node id, artist the temperature and
        // duration the record key.
        assertEquals("AA:00:00:00:00:04", file.getTitle());
        assertEquals("22.01", file.getArtist());
        assertEquals(43, file.getDuration());
        EmonRecord emon = db.getEmonRecords().get(0);
        // In EmonRecord, the session id holds the node id, and region, signal level and network
        // type hold the block's first, second and third values, 19.0, 23.0 and 21.0.
        assertEquals("AA:00:00:00:00:04", emon.getSessionId());
        assertEquals("21.0", emon.getNetworkType());
        assertEquals("23.0", emon.getSignalLevel());
        assertEquals("19.0", emon.getRegion());
        assertEquals(44, emon.getStartTime());
        MxExceptionRecord exc = db.getMxExceptionRecords().get(0);
        assertEquals("AA:00:00:00:00:04", exc.getNodeId());
        assertEquals(258, exc.getException());
        assertEquals("2026-01-02 02:49:55", exc.getTimestamp());
        assertEquals(45, exc.getRecKey());
    }
}
