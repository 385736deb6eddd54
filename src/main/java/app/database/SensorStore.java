/*
 * Stores sensor readings in a local SQLite file and reads back the newest row for a node.
 * SensorDbHelper is a process-wide singleton opened under the name stored in AppPrefs or a
 * default, and it creates the same 19 tables from its constructor and from onCreate, while
 * onUpgrade drops them all and rebuilds them. Each SensorStore takes the helper's writable
 * database, turns on write-ahead logging when it can, and maps record getters to columns with
 * ContentValues on insert and cursor columns back to setters on read. The helper field is static,
 * so every store shares one helper and one database file.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import prefs.AppPrefs;
import app.config.MTagColumns;
import app.metrics.TempRecord;
import app.metrics.LocationData;
import app.metrics.MTagScanData;

public class SensorStore
{
    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(IotDatabase.class);

    /**
     * Writable handle taken in the constructor; the two context-taking inserts reopen it through
     * the helper if it is null, while insertLocation and the read methods use it as it is.
     */
    private SQLiteDatabase db;

    /**
     * Static, so all SensorStore instances share it; getInstance returns the one singleton, so
     * each assignment stores the same object again.
     */
    private static SensorDbHelper helper;

    public SensorStore(Context context){
        // getInstance may build the helper here, and building it already opens the file and
        // creates the tables; the next call then returns the helper's cached writable connection.
        helper = SensorDbHelper.getInstance(context);
        db = helper.getWritableDatabase();

        try {
            // enableWriteAheadLogging throws when a transaction is open on the connection, so the
            // switch is skipped while this thread holds the database lock; any other failure is
            // only logged and the store keeps its current journal mode.
            if (!db.isWriteAheadLoggingEnabled()) {
                if(!db.isDbLockedByCurrentThread()) {
                    db.enableWriteAheadLogging();
                }
            }
        }catch(Exception e) {
            log.error(e.toString());
        }
    }

    /**
     * Adds one locationData row. That table declares Lat, Long and Accu as TEXT, so under SQLite
     * type affinity numeric values put here are stored as text, unlike the REAL Lat and Long of
     * mTagScanData. This method takes no context and does not reopen a null database; the
     * resulting exception is caught and logged like any other.
     */
    public void insertLocation(LocationData sensor) {
        try {
            ContentValues values = new ContentValues();
            values.put("Lat", sensor.getLatitude());
            values.put("Long", sensor.getLongitude());
            values.put("NdTs", sensor.getTimestamp());
            values.put("Accu", sensor.getAccuracy());
            values.put("Prov", sensor.getProvider());
            db.insert("locationData", null, values);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Adds one mTagScanData row; context is used only to rebuild the database handle when db is
     * null. The MTagColumns.COUNTER_COLUMN column gets no value here, so it stays NULL in the new
     * row.
     */
    public void insertMTagScan(MTagScanData sensor, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", sensor.getNodeId());
            values.put("Temp", sensor.getTemp());
            values.put("NdTs", sensor.getTimestamp());
            values.put("NdBat", sensor.getBattery());
            values.put("Lat", sensor.getLatitude());
            values.put("Long", sensor.getLongitude());
            values.put("NdRssi", sensor.getRssi());
            values.put("recKey", Long.valueOf(sensor.getRecKey()));

            // Reopens through the shared helper instead of failing; because the helper is a
            // singleton, this yields a connection to the same file the constructor opened.
            if(db==null)
            {
                log.error("exceptionMtag Recreating DB");
                helper = SensorDbHelper.getInstance(context);
                db = helper.getWritableDatabase();
            }

            db.insert("mTagScanData", null, values);
        }catch (Exception e){
            Log.e("ExceptionMtag", e.toString() + " mtag");
            log.error("exceptionMtag"+ e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Writes one tempData row from a TempRecord, using this getter-to-column mapping.
     * getLatestTemp reads the columns back through the same mapping, so the two must change
     * together.
     */
    public void insertTemp(TempRecord sensor, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", sensor.getTitle());
            values.put("Temp", sensor.getArtist());
            values.put("NdTs", sensor.getAlbum());
            values.put("NdBat", sensor.getGenre());
            values.put("NdRssi", sensor.getPath());
            values.put("Hum", sensor.getChecksum());
            values.put("recKey", Long.valueOf(sensor.getDuration()));
            values.put("NdRssi", sensor.getPath());

            // Same reopen path as insertMTagScan; context serves no other purpose in this method.
            if(db==null)
            {
                log.error("exceptionMtag Recreating DB");
                helper = SensorDbHelper.getInstance(context);
                db = helper.getWritableDatabase();
            }

            db.insert("tempData", null, values);
        }catch (Exception e){
            Log.e("ExceptionMtag", e.toString() + " temp");
            log.error("exceptionMtag"+ e.toString());
        }
    }


    /**
     * Returns the newest mTagScanData row for nodeId, or a new MTagScanData with no setters called
     * when nothing matches, never null. LIMIT 1 means the do-while body runs at most once.
     */
    public MTagScanData getLatestMTagScan(String nodeId )
    {
        MTagScanData tagValue = new MTagScanData();

        // NdTs is a TEXT column, so DESC compares strings: "99" ranks above "100". Only timestamps
        // of equal width come out in numeric order.
        String selectQuery =	"SELECT  * FROM mTagScanData WHERE " +
                                "nodeId = ?" +
                                " ORDER BY NdTs DESC" +
                                " LIMIT  1";
        // String.valueOf turns a null nodeId into the text "null", so the query then matches only
        // rows whose nodeId is that literal text, instead of rawQuery rejecting a null bind
        // argument.
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(nodeId) });

        if (c.moveToFirst())
        {
            do
            {
                tagValue.setNodeId(c.getString(c.getColumnIndex("nodeId")));
                tagValue.setTemp(c.getString(c.getColumnIndex("Temp")));
                tagValue.setTimestamp(c.getString(c.getColumnIndex("NdTs")));
                tagValue.setBattery(c.getString(c.getColumnIndex("NdBat")));
                tagValue.setRssi(c.getString(c.getColumnIndex("NdRssi")));
                tagValue.setRecKey(c.getLong(c.getColumnIndex("recKey")));

                // Lat and Long can be NULL, for example when the inserted record gave no value.
                // What getDouble returns for NULL is implementation-defined, so the setters are
                // skipped and the record keeps its own defaults.
                if(!c.isNull(c.getColumnIndex("Lat")))
                {
                    tagValue.setLatitude(c.getDouble(c.getColumnIndex("Lat")));
                }
                if(!c.isNull(c.getColumnIndex("Long")))
                {
                    tagValue.setLongitude( c.getDouble(c.getColumnIndex("Long")));
                }


            } while (c.moveToNext());
        }
        c.close();

        return tagValue;
    }


    /**
     * Returns the newest tempData row for nodeId, mapped back into TempRecord the way insertTemp
     * wrote it. With no match it returns an empty TempRecord, never null.
     */
    public TempRecord getLatestTemp(String nodeId )
    {
        List<TempRecord> records = new ArrayList<>();
        TempRecord tagValue = new TempRecord();

        String selectQuery =	"SELECT  * FROM tempData WHERE " +
                "nodeId = ?" +
                " ORDER BY NdTs DESC" +
                " LIMIT  1";
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(nodeId) });

        // LIMIT 1 makes the loop run at most once, so tagValue ends up holding that single newest
        // row.
        if (c.moveToFirst())
        {
            do
            {
                tagValue.setTitle(c.getString(c.getColumnIndex("nodeId")));
                tagValue.setArtist(c.getString(c.getColumnIndex("Temp")));
                tagValue.setAlbum(c.getString(c.getColumnIndex("NdTs")));
                tagValue.setGenre(c.getString(c.getColumnIndex("NdBat")));

                tagValue.setChecksum(c.getString(c.getColumnIndex("Hum")));
                tagValue.setPath(c.getString(c.getColumnIndex("NdRssi")));
                tagValue.setDuration(c.getLong(c.getColumnIndex("recKey")));

                records.add(tagValue);
            } while (c.moveToNext());
        }
        c.close();

        return tagValue;
    }




    /**
     * Owns the database file and its schema at version 37. Each create method uses CREATE TABLE IF
     * NOT EXISTS, so running it again on an existing file changes nothing. A new table must be
     * added to the constructor, to onCreate and to the drop list in onUpgrade together, or it will
     * be missing after an upgrade or never created on a new file.
     */
    public static class SensorDbHelper extends SQLiteOpenHelper
    {
        private static SensorDbHelper instance;

        /**
         * getWritableDatabase opens the file before this constructor returns. On a new file that
         * runs onCreate, and when the stored version is older than 37 it runs onUpgrade. The
         * create calls that follow then add any of the 19 tables still missing from an existing
         * file. Objects are meant to come from getInstance, which fixes the file name.
         */
        public SensorDbHelper(Context context, String dbName)
        {
            super(context, dbName, null, 37);
            SQLiteDatabase db = getWritableDatabase();
            createSensorDataTable(db);
            createShockDataTable(db);
            createMXShockDataTable(db);
            createLocationDataTable(db);
            createDoorStatusDataTable(db);
            createPostMessageDataTable(db);
            createTagLogDataTable(db);
            createAccelerometerDataTable(db);
            createInternalTempDataTable(db);
            createEmonDataTable(db);
            createMTagScanDataTable(db);
            createMTagRawDataTable(db);

            createTempDataTable(db);
            createProbeDataTable(db);
            createMxTempDataTable(db);
            createMxBmpDataTable(db);
            createLightDataTable(db);
            createMXExceptionTable(db);
            createRawShockDataTable(db);
        }

        private void createMTagRawDataTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS mTagRawData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "NdTk INTEGER,"
                    + "GwEp INTEGER,"
                    + "TgTp TEXT,"
                    + "NdTs TEXT,"
                    + "NdRw TEXT)");
        }

        private void createMXExceptionTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS MXException("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "NdTs TEXT,"
                    + "recKey INTEGER,"
                    + "Exception INTEGER)");
        }

        private void createMXShockDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS MXShockData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Samples TEXT,"
                    + "isEvt TEXT,"
                    + "StdDev TEXT,"
                    + "StdDevX TEXT,"
                    + "StdDevY TEXT,"
                    + "StdDevZ TEXT,"
                    + "AmpJerkX TEXT,"
                    + "AmpJerkY TEXT,"
                    + "AmpJerkZ TEXT,"
                    + "NdTs TEXT,"
                    + "recKey INTEGER,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT,"
                    + "StAccX TEXT,"
                    + "StAccY TEXT,"
                    + "StAccZ TEXT,"
                    + "EnAccX TEXT,"
                    + "EnAccY TEXT,"
                    + "EnAccZ TEXT)"
            );
        }

        /**
         * probeData and mxTempData declare the same columns in the same order, so a row shape
         * change must be made in both.
         */
        private void createMxTempDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS mxTempData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Hum TEXT,"
                    + "recKey INTEGER,"
                    + "Temp TEXT,"
                    + "NdTs TEXT,"
                    + "NdRssi TEXT)");
        }

        /**
         * hashCode is the primary key without AUTOINCREMENT, so a second message with the same
         * hashCode is rejected instead of stored twice.
         */
        private void createPostMessageDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS postMessageData("
                    + "hashCode INTEGER PRIMARY KEY,"
                    + "postMessage TEXT)");
        }

        private void createAccelerometerDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS accelerometerData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "AccX TEXT,"
                    + "AccY TEXT,"
                    + "AccZ TEXT,"
                    + "NdTs TEXT,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT)");
        }

        private void createProbeDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS probeData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Hum TEXT,"
                    + "recKey INTEGER,"
                    + "Temp TEXT,"
                    + "NdTs TEXT,"
                    + "NdRssi TEXT)");
        }

        private void createRawShockDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS RawShockData("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "nodeId TEXT,"
                + "NdTs TEXT,"
                + "Samples TEXT,"
                + "isEvt TEXT,"
                + "StdDevAccel TEXT,"
                + "AmpAccelX TEXT,"
                + "AmpAccelY TEXT,"
                + "AmpAccelZ TEXT,"
                + "recKey INTEGER,"
                + "StAccX TEXT,"
                + "StAccY TEXT,"
                + "StAccZ TEXT,"
                + "EnAccX TEXT,"
                + "EnAccY TEXT,"
                + "EnAccZ TEXT,"
                + "LnEnc TEXT,"
                + "AccEnc TEXT" + ")"
            );
        }

        private void createSensorDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS sensorData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "recKey INTEGER,"
                    + "Temp TEXT,"
                    + "Hum TEXT,"
                    + "NdTs TEXT,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT)"
            );
        }

        private void createMTagScanDataTable(SQLiteDatabase db)
        {
            // IF NOT EXISTS leaves an existing table untouched. A changed column, such as the name
            // from MTagColumns.COUNTER_COLUMN, reaches existing files only through a version bump.
            db.execSQL("CREATE TABLE IF NOT EXISTS mTagScanData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Temp TEXT,"
                    + "NdTs TEXT,"
                    + "recKey INTEGER,"
                    + MTagColumns.COUNTER_COLUMN + " INTEGER,"
                    + "Long REAL,"
                    + "Lat REAL,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT)"
        );
        }

        /**
         * shockData and MXShockData declare identical column lists; they differ only in table
         * name.
         */
        private void createShockDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS shockData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                            + "Samples TEXT,"
                            + "isEvt TEXT,"
                            + "StdDev TEXT,"
                            + "StdDevX TEXT,"
                            + "StdDevY TEXT,"
                            + "StdDevZ TEXT,"
                            + "AmpJerkX TEXT,"
                            + "AmpJerkY TEXT,"
                            + "AmpJerkZ TEXT,"
                            + "NdTs TEXT,"
                            + "recKey INTEGER,"
                            + "NdBat TEXT,"
                            + "NdRssi TEXT,"
                            + "StAccX TEXT,"
                            + "StAccY TEXT,"
                            + "StAccZ TEXT,"
                            + "EnAccX TEXT,"
                            + "EnAccY TEXT,"
                            + "EnAccZ TEXT" + ")"
            );
        }

        private void createMxBmpDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS mxBMPData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Hum TEXT,"
                    + "recKey INTEGER,"
                    + "Pressure TEXT,"
                    + "Temp TEXT,"
                    + "NdTs TEXT,"
                    + "NdRssi TEXT)");
        }

        private void createTagLogDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tagLogData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "friendlyName TEXT,"
                    + "lastCounter INTEGER,"
                    + "uploadTimestamp INTEGER,"
                    + "tagUploadFlag INTEGER)");
        }

        private void createDoorStatusDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS doorStatusData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "DoorSts TEXT,"
                    + "NdTs TEXT)");
        }

        /**
         * Holds every key insertTemp puts: nodeId, Temp, NdTs, NdBat, NdRssi, Hum and recKey. A
         * ContentValues key missing from this list makes the insert fail and return -1. The column
         * set matches sensorData's, in a different order.
         */
        private void createTempDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS tempData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Hum TEXT,"
                    + "recKey INTEGER,"
                    + "Temp TEXT,"
                    + "NdTs TEXT,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT)"
            );
        }

        /**
         * This is the only table here without a nodeId column, so location rows are not tied to
         * any node.
         */
        private void createLocationDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS locationData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Lat TEXT,"
                    + "Accu TEXT,"
                    + "Prov TEXT,"
                    + "Long TEXT,"
                    + "NdTs TEXT)");
        }


        /*creates the table for emon data */
        private void createEmonDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS emonData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "recKey INTEGER,"
                    + "NdTs TEXT,"
                    + "ClAmp1 TEXT,"
                    + "ClAmp2 TEXT,"
                    + "ClAmp3 TEXT,"
                    + "NdRssi TEXT)");
        }

        private void createInternalTempDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS internalTempData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Temp TEXT,"
                    + "NdTs TEXT,"
                    + "recKey INTEGER,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT)"
            );
        }

        private void createLightDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS lightData("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "range TEXT,"
                    + "NdTs TEXT,"
                    + "recKey INTEGER,"
                    + "Vth TEXT,"
                    + "Intensity TEXT,"
                    + "isEvt TEXT,"
                    + "trigger TEXT,"
                    + "NdBat TEXT,"
                    + "NdRssi TEXT)"
            );

        }

        /**
         * Synchronized so two threads on first use cannot each build a helper. The name is fixed
         * by the first call: with KEY_DB_NAME null or "" the file is "iotAnalyticsData", otherwise
         * it is the stored name. Later changes to that preference do not switch files while the
         * singleton lives. The application context is passed so the singleton does not keep an
         * Activity alive.
         */
        public static synchronized SensorDbHelper getInstance(Context context) {
            if (instance == null) {
                // the database name is read from the preferences, falling back to a default
                new AppPrefs(context);
                final String dbName = AppPrefs.getString(AppPrefs.KEY_DB_NAME);

                if(dbName!=null && !dbName.equals("")) {
                    instance = new SensorDbHelper(context.getApplicationContext(), dbName);
                }else{
                    instance = new SensorDbHelper(context.getApplicationContext(), "iotAnalyticsData");
                }
            }
            return instance;
        }

        /**
         * The framework calls this only when the file has no schema version yet, inside its own
         * transaction. It creates the same 19 tables as the constructor, in a different order,
         * which does not matter because no table references another.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createSensorDataTable(db);
            createShockDataTable(db);
            createMxBmpDataTable(db);
            createMXShockDataTable(db);
            createLocationDataTable(db);
            createDoorStatusDataTable(db);
            createPostMessageDataTable(db);
            createTagLogDataTable(db);
            createMTagScanDataTable(db);
            createMTagRawDataTable(db);
            createAccelerometerDataTable(db);
            createInternalTempDataTable(db);
            createTempDataTable(db);
            createLightDataTable(db);
            createEmonDataTable(db);
            createProbeDataTable(db);
            createMXExceptionTable(db);
            createMxTempDataTable(db);
            createRawShockDataTable(db);
        }

        /**
         * Any upward version change discards every stored reading. All 19 tables are dropped
         * whatever prevVersion was, so going from 36 to 37 loses as much as going from 1 to 37,
         * and onCreate then rebuilds them empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS sensorData");
            db.execSQL("DROP TABLE IF EXISTS shockData");
            db.execSQL("DROP TABLE IF EXISTS MXShockData");
            db.execSQL("DROP TABLE IF EXISTS locationData");
            db.execSQL("DROP TABLE IF EXISTS doorStatusData");
            db.execSQL("DROP TABLE IF EXISTS postMessageData");
            db.execSQL("DROP TABLE IF EXISTS accelerometerData");
            db.execSQL("DROP TABLE IF EXISTS tagLogData");
            db.execSQL("DROP TABLE IF EXISTS lightData");
            db.execSQL("DROP TABLE IF EXISTS tempData");
            db.execSQL("DROP TABLE IF EXISTS internalTempData");
            db.execSQL("DROP TABLE IF EXISTS mTagScanData");
            db.execSQL("DROP TABLE IF EXISTS probeData");
            db.execSQL("DROP TABLE IF EXISTS mxTempData");
            db.execSQL("DROP TABLE IF EXISTS MXException");
            db.execSQL("DROP TABLE IF EXISTS mxBMPData");
            db.execSQL("DROP TABLE IF EXISTS mTagRawData");
            db.execSQL("DROP TABLE IF EXISTS emonData");
            db.execSQL("DROP TABLE IF EXISTS RawShockData");

            onCreate(db);
        }
    }
}
