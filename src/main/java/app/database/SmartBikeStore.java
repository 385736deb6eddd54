/*
 * Keeps one row per bike, keyed by its MAC address, in a separate SQLite file named SmartBikeData.
 * SmartBikeDbHelper is a singleton whose getInstance sets the static file name before building it.
 * Each SmartBikeStore takes the helper's writable database and turns on write-ahead logging. A
 * bike is added once with insertBike; after that its state, metrics and last-seen time change only
 * through the update methods. The getters read the row back by MAC into a SasRecord and return one
 * field of it.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.metrics.SasRecord;

public class SmartBikeStore
{
    /**
     * Static and shared by all stores; getInstance returns the same singleton every time.
     */
    private static SmartBikeDbHelper helper;

    private SQLiteDatabase db;
    /**
     * Kept only so insertBike can reopen the database through the helper when db is null.
     */
    private Context context;

    public SmartBikeStore(Context context)
    {
        helper = SmartBikeDbHelper.getInstance(context);
        db = helper.getWritableDatabase();
		// A failure to switch to write-ahead logging, such as one thrown while a transaction is
		// open on this connection, is logged, and the store keeps the current journal mode.
		try {
            if (!db.isWriteAheadLoggingEnabled()) {
                db.enableWriteAheadLogging();
            }
        }catch(Exception e)
		{
			Log.e("dberror",e.toString());
		}
        this.context = context;
    }

    /**
     * mac is the table's primary key, so inserting a MAC that already has a row is rejected and
     * the stored row stays as it was; isBikeStored tells whether a row exists. geofenceMetrics,
     * rssiMetrics and validityInMins are not written here and start as NULL.
     */
    public void insertBike(SasRecord sensor) {
        try {
            ContentValues values = new ContentValues();
            values.put("name", sensor.getName());
            values.put("mac", sensor.getMac());
            // preferred goes into a BOOLEAN column, which SQLite stores as the integer it is
            // given.
            values.put("preferred", Integer.valueOf(sensor.getPreferred()));
            values.put("bikeLastState", Integer.valueOf(sensor.getLastState()));
            values.put("lastSeen", sensor.getLastSeen());
            values.put("metrics", sensor.getMetrics());
            if(db==null)
            {
                Log.e("error","recreating db");
                helper = SmartBikeStore.SmartBikeDbHelper.getInstance(context);
                db = helper.getWritableDatabase();
            }
            db.insert("smartBikeData", null, values);
        }

        catch (Exception e) {
            // insert failures are ignored
        }
    }

    /**
     * Returns 1 when a row with this MAC exists and 0 otherwise; with mac as the primary key, at
     * most one row can match a non-null MAC.
     */
    public int isBikeStored(String bikeMac) {
        String selectQuery = "SELECT  * FROM smartBikeData WHERE mac=?";
        String[] where = new String[] { bikeMac };

        Cursor c = db.rawQuery(selectQuery, where);

        int len = c.getCount();

        c.close();

        if (len > 0) {
            return 1;
        } else return 0;
    }

    /**
     * Reads the whole row into a SasRecord and returns only its last state. With no matching row,
     * the result is the last state a new SasRecord starts with.
     */
    public int getBikeLastState(String bikeMac) {
        String selectQuery = "SELECT  * FROM smartBikeData WHERE mac =?";
        String[] where = new String[] { bikeMac };

        Cursor c = db.rawQuery(selectQuery,where);
        SasRecord bike = new SasRecord();
        try {
            if (c.moveToFirst()) {
                do {
                    bike.setName(c.getString(c.getColumnIndex("name")));
                    bike.setMac(c.getString(c.getColumnIndex("mac")));
                    bike.setPreferred(c.getInt(c.getColumnIndex("preferred")));
                    bike.setLastState(c.getInt(c.getColumnIndex("bikeLastState")));
                    bike.setLastSeen(c.getString(c.getColumnIndex("lastSeen")));
                    bike.setMetrics(c.getString(c.getColumnIndex("metrics")));
                    bike.setGeofenceMetrics(c.getString(c.getColumnIndex("geofenceMetrics")));
                    bike.setRssiMetrics(c.getString(c.getColumnIndex("rssiMetrics")));

                } while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
            // read failures leave the record at its defaults
        }
        finally{
            c.close();
        }
        return bike.getLastState();
    }
    /**
     * Returns the metrics text from the bike's row. When no row matches, it returns the metrics
     * value a new SasRecord starts with.
     */
    public String getBikeMetrics(String bikeMac) {
        String selectQuery = "SELECT  * FROM smartBikeData WHERE mac =?";
        String[] where = new String[] { bikeMac };

        Cursor c = db.rawQuery(selectQuery,where);
        SasRecord bike = new SasRecord();
        try {
            if (c.moveToFirst()) {
                do {
                    bike.setName(c.getString(c.getColumnIndex("name")));
                    bike.setMac(c.getString(c.getColumnIndex("mac")));
                    bike.setPreferred(c.getInt(c.getColumnIndex("preferred")));
                    bike.setLastState(c.getInt(c.getColumnIndex("bikeLastState")));
                    bike.setLastSeen(c.getString(c.getColumnIndex("lastSeen")));
                    bike.setMetrics(c.getString(c.getColumnIndex("metrics")));


                } while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
            // read failures leave the record at its defaults
        }
        finally{
            c.close();
        }
        return bike.getMetrics();
    }
    /**
     * validityInMins is not written by any method in this class, so rows created by insertBike
     * hold NULL there, and the returned value is whatever some other writer stored.
     */
    public String getBikeValidityInMins(String bikeMac) {
        String selectQuery = "SELECT  * FROM smartBikeData WHERE mac =?";
        String[] where = new String[] { bikeMac };

        Cursor c = db.rawQuery(selectQuery,where);
        SasRecord bike = new SasRecord();
        try {
            if (c.moveToFirst()) {
                do {
                    bike.setName(c.getString(c.getColumnIndex("name")));
                    bike.setMac(c.getString(c.getColumnIndex("mac")));
                    bike.setPreferred(c.getInt(c.getColumnIndex("preferred")));
                    bike.setLastState(c.getInt(c.getColumnIndex("bikeLastState")));
                    bike.setLastSeen(c.getString(c.getColumnIndex("lastSeen")));
                    bike.setMetrics(c.getString(c.getColumnIndex("metrics")));
                    bike.setGeofenceMetrics(c.getString(c.getColumnIndex("geofenceMetrics")));
                    bike.setRssiMetrics(c.getString(c.getColumnIndex("rssiMetrics")));
                    bike.setValidityInMins(c.getString(c.getColumnIndex("validityInMins")));

                } while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
            // read failures leave the record at its defaults
        }
        finally{
            c.close();
        }
        return bike.getValidityInMins();
    }

    /**
     * Changes only bikeLastState. An unknown MAC matches no row and changes nothing, without any
     * error.
     */
    public void updateBikeLastState(String bikeMac, int newLastState) {
        try {
            ContentValues values = new ContentValues();
            values.put("bikeLastState", Integer.valueOf(newLastState));
            db.update("smartBikeData", values, "mac= ?", new String[]{bikeMac});
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Sets the metrics and stamps lastSeen with the current Unix time in whole seconds; for
     * example, 1234567 ms gives "1234". The INTEGER affinity of lastSeen stores that numeric text
     * as an integer.
     */
    public void updateBikeMetrics(String bikeMac, String metrics) {
        try {
            ContentValues values = new ContentValues();
            values.put("metrics", metrics);
            values.put("lastSeen", String.valueOf(System.currentTimeMillis()/1000L));
            db.update("smartBikeData", values, "mac= ?", new String[]{bikeMac});
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Same seconds stamp as updateBikeMetrics, with the metrics left unchanged.
     */
    public void updateBikeLastSeen(String bikeMac) {
        try {
            ContentValues values = new ContentValues();
            values.put("lastSeen", String.valueOf(System.currentTimeMillis()/1000L));
            db.update("smartBikeData", values, "mac= ?", new String[]{bikeMac});
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Schema version 4. getWritableDatabase in the constructor runs onCreate or onUpgrade first,
     * and the table is then created again with IF NOT EXISTS, which changes nothing once it
     * exists.
     */
    static class SmartBikeDbHelper extends SQLiteOpenHelper
    {
        private static SmartBikeDbHelper instance;
        /**
         * Static because super(...) must be the constructor's first statement and needs the name;
         * getInstance sets it before calling the constructor, so build the helper through
         * getInstance.
         */
        private static String databaseName;
        public SmartBikeDbHelper(Context context)
        {
            super(context, databaseName, null, 4);
            Log.d("databaseName", databaseName);
            SQLiteDatabase db = getWritableDatabase();
            db.enableWriteAheadLogging();
            createSmartBikeDataTable(db);
        }

        private void createSmartBikeDataTable(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS smartBikeData("
                    + "name TEXT,"
                    + "mac TEXT PRIMARY KEY,"
                    + "preferred BOOLEAN,"
                    + "bikeLastState INTEGER,"
                    + "lastSeen INTEGER,"
                    + "geofenceMetrics TEXT,"
                    + "rssiMetrics TEXT,"
                    + "validityInMins TEXT,"
                    + "metrics TEXT)");
        }

        /**
         * Synchronized so only one helper is built. The name is assigned on every call, but only
         * the first construction reads it.
         */
        public static synchronized SmartBikeDbHelper getInstance(Context context)
        {
            databaseName = "SmartBikeData";
            if (instance == null) {
                instance = new SmartBikeDbHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createSmartBikeDataTable(db);
        }

        /**
         * Dropping smartBikeData loses every stored bike on any version increase; onCreate then
         * recreates the table empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS smartBikeData");
            onCreate(db);
        }
    }
}
