/*
 * Keeps sensor readings, outgoing messages and per-tag upload state in an on-device SQLite
 * database and hands the readings back in batches. Save methods turn one record into one row.
 * Where db is null, the save methods that take a Context reopen the connection through the shared
 * DbHelper. The get methods for reading tables copy every row into record objects and then empty
 * the table inside one transaction. Queued post messages are read at most 100 at a time and
 * deleted by hash code, and tag logs are updated in place by node id. DbHelper is a process-wide
 * singleton that picks the file name from preferences and creates any missing table when it opens;
 * a schema upgrade drops and recreates all tables.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.metrics.ActionRecord;
import app.metrics.AlarmEventRecord;
import app.metrics.SensorRecord;
import app.metrics.ShTagRecord;
import app.metrics.TempRecord;
import app.metrics.TagLog;
import app.metrics.ZmodRecord;
import app.metrics.GyroRecord;
import app.metrics.MxZoneRecord;
import app.metrics.MxHopRecord;
import app.metrics.MxHopPwRecord;
import app.metrics.HopScanRecord;
import app.metrics.InternalTempRecord;
import app.metrics.DoorRecord;
import app.metrics.DoorActivityData;
import app.metrics.EmonRecord;
import app.metrics.LocationData;
import app.metrics.MTagScanData;
import app.metrics.MTagRawRecord;
import app.metrics.MxExceptionRecord;
import app.metrics.MxShockRecord;
import app.metrics.MotionRecord;
import app.metrics.MotionDataRecord;
import app.metrics.JsonRecord;
import app.metrics.CounterRecord;
import app.metrics.EventRecord;
import app.metrics.IotPacket;

import prefs.AppPrefs;
import app.config.MTagColumns;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every instance shares the static dbHelper but holds its own db handle. No method is
 * synchronized, so work across threads is ordered only by SQLite's own locking and by the
 * transactions that the drain methods open.
 */
public class IotDatabase {
    /**
     * This field is static, so each constructor call, each lazy reopen and close() act on one
     * helper seen by all instances. Once close() sets it to null, the next reopen restores it from
     * DbHelper.getInstance, which still returns the same singleton object.
     */
    private static DbHelper dbHelper;

    /**
     * Errors go to this slf4j logger as well as to logcat. DbHelper is a static nested class and
     * logs through getLog() to the same logger.
     */
    private static final Logger log = LoggerFactory.getLogger(IotDatabase.class);
    /**
     * Holds this instance's connection. It is null when the constructor could not open the file
     * and after close(). While it is null, the save methods that take a Context reopen it. Other
     * methods hit a NullPointerException, which some catch and log and others pass on to the
     * caller.
     */
    private SQLiteDatabase db;

    /**
     * Never throws on a failed open. It leaves db null, so later calls decide whether to reopen or
     * fail.
     */
    public IotDatabase(final Context context) {
        // The first getInstance call in the process builds the helper, and building it opens the
        // file and creates any missing tables before control returns here.
        dbHelper = DbHelper.getInstance(context);
        try {
            db = dbHelper.getWritableDatabase();
            // Write-ahead logging is switched on only when this thread holds no database lock,
            // because the platform refuses to change the journal mode while a transaction is open.
            // With WAL on, reads on other connections can go ahead while a drain transaction holds
            // the writer.
            if (db != null && !db.isWriteAheadLoggingEnabled() && !db.isDbLockedByCurrentThread()) {
                db.enableWriteAheadLogging();
            }
        } catch (SQLiteCantOpenDatabaseException mSQLiteCantOpenDB) {
            Log.d("database exc init", mSQLiteCantOpenDB.toString());

            Intent intent = new Intent("com.cyvitix.intent.gateway_restart");
            intent.putExtra("Type", "GwDbClear");
            context.sendBroadcast(intent);

            log.error("database exc init" + mSQLiteCantOpenDB.toString());

        } catch (Exception mException) {
            Log.d("database exception245", mException.toString());
            Log.d("database exception246", "creating");

        }
    }

    /**
     * Package-level access so that DbHelper's constructor and onUpgrade, which run outside any
     * IotDatabase instance, can log to the shared logger.
     */
    static Logger getLog() {
        return log;
    }

    /**
     * Deletes every hopScanData row and is the clear step of getHopScanRecords, so it normally
     * runs inside that drain's transaction. A failure, including a null db, is caught and logged.
     * endDrain then still commits, and the rows stay in the table.
     */
    public void clearHopScanData() {

        try {
            db.delete("hopScanData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties internalTempData for getInternalTempRecords. Errors are logged and not rethrown,
     * like the other clears that have a catch block.
     */
    public void clearInternalTempData() {
        try {
            db.delete("internalTempData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties lightData after getLightRecords has copied it. A failed delete is logged, so the
     * drain still commits and the unread rows remain for the next call.
     */
    public void clearLightData() {
        try {
            db.delete("lightData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties locationData for getLocationRecords. A null db produces a NullPointerException,
     * which is caught here rather than passed to the drain's caller.
     */
    public void clearLocationData() {
        try {
            db.delete("locationData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties mTagScanData after getMTagScanRecords. Errors are swallowed after logging.
     */
    public void clearMTagScanData() {
        try {
            db.delete("mTagScanData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * The drain clear for mxBMPData. It catches its own exceptions, so getBmpRecords always
     * reaches its return even when the delete fails.
     */
    public void clearMxBmpData() {
        try {
            db.delete("mxBMPData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Has no catch block. A failed delete, or a null db, throws. Called through endDrain, that
     * skips the commit, so the transaction is rolled back and the exception reaches the caller of
     * getMxExceptionRecords.
     */
    public void clearMxException() {

        db.delete("MXException", null, null);
    }


    /**
     * Throws on failure like clearMxException. Inside getMxHopRecords, the rows read are then not
     * deleted and the exception leaves that method.
     */
    public void clearMxHop() {

        db.delete("MXHop", null, null);
    }

    /**
     * Has no catch block. Errors from the delete propagate through endDrain to the caller of
     * getMxHopPwRecords after the transaction is rolled back.
     */
    public void clearMxHopPw() {

        db.delete("MXHopPw", null, null);
    }

    /**
     * A failure propagates. Through getMxShockRecords, it rolls back the drain's delete and
     * discards the list that was already built.
     */
    public void clearMxShockData() {

        db.delete("MXShockData", null, null);
    }

    /**
     * Empties mxTempData for getMxTempRecords. Errors are caught and only logged.
     */
    public void clearMxTempData() {
        try {
            db.delete("mxTempData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }


    /**
     * Has no catch block, so a failed delete of MXZone rolls back getMxZoneRecords' transaction
     * and throws to its caller.
     */
    public void clearMxZone() {

        db.delete("MXZone", null, null);
    }

    /**
     * Throws on failure. Through getMotionRecords, the MotionData rows then stay in place for the
     * next drain.
     */
    public void clearMotionData() {

        db.delete("MotionData", null, null);
    }

    /**
     * Wipes the whole post message queue, unlike getPostMessages, which deletes only the hashes it
     * read. Errors are logged.
     */
    public void clearPostMessageData() {

        try {

            db.delete("postMessageData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties probeData for getProbeRecords. Failures are caught and logged.
     */
    public void clearProbeData() {

        try {
            db.delete("probeData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Has no catch block, so errors reach getRawShockRecords' caller after endDrain rolls the
     * delete back.
     */
    public void clearRawShockData() {

        db.delete("RawShockData", null, null);
    }

    /**
     * Empties sbmData for getSbmRecords. Errors are logged and swallowed.
     */
    public void clearSbmData() {

        try {
            db.delete("sbmData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties sensorData after getSensorRecords has read it. Failures are only logged.
     */
    public void clearSensorData() {

        try {

            db.delete("sensorData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Throws on failure. Inside getShockRecords that means a rollback, and the exception replaces
     * the returned list.
     */
    public void clearShockData() {

        db.delete("shockData", null, null);
    }


    /**
     * Empties tempData for getTempRecords. Errors are logged.
     */
    public void clearTempData() {

        try {
            db.delete("tempData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Removes every tag log row, so no tag has a stored record key until one is saved again.
     */
    public void clearTagLogData() {

        try {
            db.delete("tagLogData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties zmodData for getZmodRecords. Failures are caught and logged.
     */
    public void clearZmodData() {

        try {
            db.delete("zmodData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }


    /**
     * hashValues is pasted into the SQL text, so it must be a comma-separated list of integer
     * literals such as "17,-4", the form getPostMessages builds. A failed statement is only
     * logged, and the messages stay queued to be read again.
     */
    public void deletePostMessagesByHash(String hashValues) {
        try {
            String deleteQuery = "DELETE FROM postMessageData WHERE hashCode IN (" + hashValues + ")";

            db.execSQL(deleteQuery);
        } catch (Exception mExceptions) {
            Log.d("Exception", mExceptions.toString());
        }
    }

    /**
     * Starts the transaction that holds a drain's SELECT and its DELETE together: a save from
     * another thread waits for the connection until endDrain, so its row is not deleted unread.
     * Skipped while db is null or closed, which each drain handles as before.
     */
    private void beginDrain() {
        if (isOpen()) {
            db.beginTransaction();
        }
    }

    /**
     * Runs the drain's clear, then commits and ends the transaction of beginDrain, also when the
     * clear throws.
     */
    private void endDrain(Runnable clear) {
        try {
            clear.run();
            // setTransactionSuccessful is reached only when clear returns normally. If clear
            // throws, endTransaction in the finally block rolls the transaction back, the DELETE
            // is undone, and the exception continues to the get method's caller. Clears that catch
            // their own errors always return normally, so their transaction is committed even when
            // nothing was deleted.
            if (isOpen() && db.inTransaction()) {
                db.setTransactionSuccessful();
            }
        } finally {
            // inTransaction is false when beginDrain skipped the begin because db was closed. In
            // that case nothing is ended.
            if (isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Drains mxBMPData into AlarmEventRecord objects. The empty catch means any read error yields
     * whatever rows were copied before it, and an empty list if none were.
     */
    public List<AlarmEventRecord> getBmpRecords() {
        List<AlarmEventRecord> bmpRecords = new ArrayList<AlarmEventRecord>();

        Cursor mCursor = null;
        try {
            String bmpQuery = "SELECT  * FROM mxBMPData";

            // The transaction starts before the SELECT, so the rows read and the rows deleted by
            // endDrain belong to the same locked snapshot.
            beginDrain();
            mCursor = db.rawQuery(bmpQuery, null);

            // moveToFirst is false for an empty table. The loop is skipped and an empty list is
            // returned, and the clear still runs.
            if (mCursor.moveToFirst()) {
                do {
                    AlarmEventRecord mBmpRecord = new AlarmEventRecord();
                    mBmpRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mBmpRecord.setTemp(mCursor.getString(mCursor.getColumnIndex("Temp")));
                    mBmpRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mBmpRecord.setHumidity(mCursor.getString(mCursor.getColumnIndex("Hum")));
                    mBmpRecord.setPressure(mCursor.getString(mCursor.getColumnIndex("Pressure")));
                    mBmpRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    // recKey is an INTEGER column and is read whole as a long.
                    mBmpRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));

                    bmpRecords.add(mBmpRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        // Runs after the finally block whether or not the loop finished, so rows not yet copied
        // before a failure are deleted too. The SELECT and the DELETE run in one transaction, so a
        // row saved from another thread waits for the delete and is kept for the next call.
        endDrain(this::clearMxBmpData);
        return bmpRecords;

    }

    /**
     * Drains charFeedData into ActionRecord objects. It reads fields directly rather than through
     * setters, and its catch logs how many actions were copied before a failure.
     */
    public List<ActionRecord> getCharFeedRecords() {
        List<ActionRecord> charFeedrecords = new ArrayList<ActionRecord>();
        Cursor mCursor = null;

        try {
            String charFeedQuery = "SELECT  * FROM charFeedData";

            beginDrain();
            mCursor = db.rawQuery(charFeedQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    ActionRecord mActionRecord = new ActionRecord();
                    mActionRecord.actionName = (mCursor.getString(mCursor.getColumnIndex("actionName")));
                    mActionRecord.actionType = (mCursor.getString(mCursor.getColumnIndex("actionType")));
                    // saveCharFeedRecord writes neither actionType nor char_uuid and puts its UUID
                    // argument under actionName. Rows it saved therefore come back with actionName
                    // holding that UUID and with these two columns NULL.
                    mActionRecord.charUuid = (mCursor.getString(mCursor.getColumnIndex("char_uuid")));
                    mActionRecord.charValue = (mCursor.getString(mCursor.getColumnIndex("char_value")));
                    mActionRecord.timestamp = (mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mActionRecord.nodeId = (mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mActionRecord.status = (mCursor.getString(mCursor.getColumnIndex("status")));
                    // code is the INTEGER status code that saveCharFeedRecord stores, read back
                    // with getInt.
                    mActionRecord.code = (mCursor.getInt(mCursor.getColumnIndex("code")));
                    charFeedrecords.add(mActionRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("charFeedEx", "" + charFeedrecords.size());
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        // clearCharFeedData has no catch block, so a failed delete rolls back this drain and
        // throws out of this method.
        endDrain(this::clearCharFeedData);
        return charFeedrecords;
    }

    /**
     * Drains emonData. Each column goes to the EmonRecord setter that saveEmonRecord read it from:
     * nodeId to setSessionId, NdTs to setDeviceModel, ClAmp1 to ClAmp3 to setNetworkType,
     * setSignalLevel and setRegion, and recKey to setStartTime.
     */
    public List<EmonRecord> getEmonRecords() {
        List<EmonRecord> emonRecords = new ArrayList<EmonRecord>();
        Cursor mCursor = null;
        try {
            String emonRecordsQuery = "SELECT  * FROM emonData";

            beginDrain();
            mCursor = db.rawQuery(emonRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    EmonRecord mEmonRecord = new EmonRecord();
                    // NdRssi is stored by saveEmonRecord but not read back here.
                    mEmonRecord.setSessionId((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mEmonRecord.setDeviceModel((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mEmonRecord.setNetworkType((mCursor.getString(mCursor.getColumnIndex("ClAmp1"))));
                    mEmonRecord.setSignalLevel((mCursor.getString(mCursor.getColumnIndex("ClAmp2"))));
                    mEmonRecord.setRegion((mCursor.getString(mCursor.getColumnIndex("ClAmp3"))));
                    mEmonRecord.setStartTime((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    emonRecords.add(mEmonRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearEmonData);
        return emonRecords;

    }

    /**
     * Drains gyroData: nodeId goes to setAccountId, NdTs to setDisplayName, GyroX, GyroY and GyroZ
     * to setPhone, setCountry and setTimezone, and recKey to setLastLogin.
     */
    public List<GyroRecord> getGyroRecords() {
        List<GyroRecord> gyroRecords = new ArrayList<GyroRecord>();

        Cursor mCursor = null;
        try {
            String gyroRecordsQuery = "SELECT  * FROM gyroData";
            beginDrain();
            mCursor = db.rawQuery(gyroRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    GyroRecord mGyroRecord = new GyroRecord();
                    mGyroRecord.setAccountId((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mGyroRecord.setDisplayName((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mGyroRecord.setPhone((mCursor.getString(mCursor.getColumnIndex("GyroX"))));
                    mGyroRecord.setCountry((mCursor.getString(mCursor.getColumnIndex("GyroY"))));
                    mGyroRecord.setTimezone((mCursor.getString(mCursor.getColumnIndex("GyroZ"))));
                    mGyroRecord.setLastLogin((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    gyroRecords.add(mGyroRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearGyroData);

        return gyroRecords;
    }

    /**
     * Drains hopScanData. The numeric columns that may be NULL are checked first, so a NULL leaves
     * that field of HopScanRecord unset instead of passing a converted value.
     */
    public List<HopScanRecord> getHopScanRecords() {
        List<HopScanRecord> hopScanRecords = new ArrayList<HopScanRecord>();
        Cursor mCursor = null;
        try {
            String hopScanRecordsQuery = "SELECT  * FROM hopScanData";

            beginDrain();
            mCursor = db.rawQuery(hopScanRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    HopScanRecord mHopScanRecord = new HopScanRecord();
                    mHopScanRecord.setDeviceName((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    // ExcCount is an INTEGER column that may be NULL. When it is NULL,
                    // setUploadBytes is not called.
                    if (!mCursor.isNull(mCursor.getColumnIndex("ExcCount"))) {
                        mHopScanRecord.setUploadBytes((mCursor.getLong(mCursor.getColumnIndex("ExcCount"))));
                    }
                    mHopScanRecord.setOsName((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mHopScanRecord.setAppId((mCursor.getString(mCursor.getColumnIndex("NdBat"))));
                    // Only Lat is tested, and that test gates all three location setters. A row
                    // whose Lat is NULL sets none of Lat, Long and Accu, even if Long holds a
                    // value.
                    if (!mCursor.isNull(mCursor.getColumnIndex("Lat"))) {
                        mHopScanRecord.setLatitude((mCursor.getDouble(mCursor.getColumnIndex("Lat"))));
                        mHopScanRecord.setLongitude((mCursor.getDouble(mCursor.getColumnIndex("Long"))));
                        mHopScanRecord.setAccuracy((mCursor.getDouble(mCursor.getColumnIndex("Accu"))));
                    }
                    mHopScanRecord.setBuildId((mCursor.getString(mCursor.getColumnIndex("NdRssi"))));
                    mHopScanRecord.setStartedAt((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    // The counter column's name comes from MTagColumns.COUNTER_COLUMN, the same
                    // constant the table definition uses, so the lookup matches the schema.
                    if (!mCursor.isNull(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN))) {
                        mHopScanRecord.setRetryCount((mCursor.getInt(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN))));
                    }
                    hopScanRecords.add(mHopScanRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearHopScanData);

        return hopScanRecords;

    }

    /**
     * Drains internalTempData. The columns match those written by saveInternalTempRecord: nodeId,
     * Temp, NdTs, NdBat, NdRssi and recKey.
     */
    public List<InternalTempRecord> getInternalTempRecords() {
        List<InternalTempRecord> internalTempRecords = new ArrayList<InternalTempRecord>();

        Cursor mCursor = null;
        try {
            String internalTempRecordsQuery = "SELECT  * FROM internalTempData";

            beginDrain();
            mCursor = db.rawQuery(internalTempRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    InternalTempRecord mInternalTempRecord = new InternalTempRecord();
                    mInternalTempRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mInternalTempRecord.setTemp(mCursor.getString(mCursor.getColumnIndex("Temp")));
                    mInternalTempRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mInternalTempRecord.setBattery(mCursor.getString(mCursor.getColumnIndex("NdBat")));
                    mInternalTempRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mInternalTempRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    internalTempRecords.add(mInternalTempRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearInternalTempData);
        return internalTempRecords;

    }

    /**
     * Queues one reading in mxBMPData for the next getBmpRecords drain. All failures are logged
     * rather than thrown.
     */
    public void saveBmpRecord(AlarmEventRecord bmpRecord, Context context) {

        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", bmpRecord.getNodeId());
            values.put("Temp", bmpRecord.getTemp());
            values.put("NdTs", bmpRecord.getTimestamp());
            values.put("NdRssi", bmpRecord.getRssi());
            values.put("Hum", bmpRecord.getHumidity());
            values.put("Pressure", bmpRecord.getPressure());

            values.put("recKey", bmpRecord.getRecKey());
            values.put("NdRssi", bmpRecord.getRssi());

            // db is null when the constructor failed or close() ran. The shared helper is fetched
            // again with this context and a fresh writable connection is opened before the insert.
            // This also replaces the static dbHelper for every instance.
            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            // SQLiteDatabase.insert logs and returns -1 on a SQL error instead of throwing, so the
            // catch below mainly sees failures such as a reopen that could not open the file.
            db.insert("mxBMPData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " bmp");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Drains lightData into DoorRecord objects. The columns read match those saveLightRecord
     * writes, including Vth, trigger, isEvt and range.
     */
    public List<DoorRecord> getLightRecords() {
        List<DoorRecord> lightRecords = new ArrayList<DoorRecord>();
        Cursor mCursor = null;
        try {
            String lightRecordsQuery = "SELECT  * FROM lightData";

            beginDrain();
            mCursor = db.rawQuery(lightRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    DoorRecord mLightRecord = new DoorRecord();
                    mLightRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mLightRecord.setIntensity(mCursor.getString(mCursor.getColumnIndex("Intensity")));
                    mLightRecord.setVth(mCursor.getString(mCursor.getColumnIndex("Vth")));
                    mLightRecord.setTrigger(mCursor.getString(mCursor.getColumnIndex("trigger")));
                    mLightRecord.setIsEvt(mCursor.getString(mCursor.getColumnIndex("isEvt")));
                    mLightRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mLightRecord.setBattery(mCursor.getString(mCursor.getColumnIndex("NdBat")));
                    mLightRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mLightRecord.setRange(mCursor.getString(mCursor.getColumnIndex("Vth")));
                    mLightRecord.setRange(mCursor.getString(mCursor.getColumnIndex("range")));
                    mLightRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    lightRecords.add(mLightRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearLightData);
        return lightRecords;
    }

    /**
     * Stores one characteristic result for getCharFeedRecords. The charUUid argument goes into the
     * actionName column, and actionType and char_uuid are left NULL.
     */
    public void saveCharFeedRecord(String nodeId, String charUUid,  String charValue, String timestamp, String status, int code, Context context) {

        try {
            ContentValues values = new ContentValues();
            values.put("NdTs", timestamp);
            values.put("status", status);
            // code is stored as INTEGER and read back with getInt.
            values.put("code", code);
            values.put("char_value", charValue);
            values.put("actionName", charUUid);
            values.put("nodeId", nodeId);

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("charFeedData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mxException");
        } finally {

        }
    }
    /**
     * Drains locationData. Unlike most drains, the query runs before beginDrain and outside the
     * try block, so a null db or a failed query throws to the caller and no transaction is
     * started.
     */
    public List<LocationData> getLocationRecords() {
        List<LocationData> locationDataList = new ArrayList<LocationData>();
        Cursor mCursor = null;

        String locationRecordsQuery = "SELECT  * FROM locationData";

        mCursor = db.rawQuery(locationRecordsQuery, null);
        beginDrain();
        try {
            if (mCursor.moveToFirst()) {
                do {
                    LocationData mLocationData = new LocationData();
                    mLocationData.setLatitude(mCursor.getString(mCursor.getColumnIndex("Lat")));
                    mLocationData.setLongitude(mCursor.getString(mCursor.getColumnIndex("Long")));
                    mLocationData.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mLocationData.setAccuracy(mCursor.getString(mCursor.getColumnIndex("Accu")));
                    mLocationData.setProvider(mCursor.getString(mCursor.getColumnIndex("Prov")));
                    // Spd is the only REAL column in locationData. The other location fields are
                    // TEXT and are read as strings.
                    mLocationData.setSpeed(mCursor.getFloat(mCursor.getColumnIndex("Spd")));
                    locationDataList.add(mLocationData);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearLocationData);
        return locationDataList;
    }

    /**
     * Writes one door state row. It has no try block and no reopen, so a null db throws a
     * NullPointerException to the caller.
     */
    public void saveDoorStatusRecord(DoorActivityData mDoorActivityData) {

        ContentValues values = new ContentValues();
        values.put("nodeId", mDoorActivityData.getNodeId());
        values.put("DoorSts", mDoorActivityData.getDoorStatus());
        values.put("NdTs", mDoorActivityData.getTimestamp());
        db.insert("doorStatusData", null, values);
    }

    /**
     * Drains mTagScanData. Counter, Lat, Long and Accu are each tested for NULL separately, so any
     * one of them can be absent without affecting the others.
     */
    public List<MTagScanData> getMTagScanRecords() {
        List<MTagScanData> mTagScanRecords = new ArrayList<MTagScanData>();
        Cursor mCursor = null;


        try {
            String mTagScanRecordsQuery = "SELECT  * FROM mTagScanData";

            beginDrain();
            mCursor = db.rawQuery(mTagScanRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {

                    MTagScanData mMTagScanRecord = new MTagScanData();
                    mMTagScanRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mMTagScanRecord.setTemp(mCursor.getString(mCursor.getColumnIndex("Temp")));
                    mMTagScanRecord.setIntensity(mCursor.getString(mCursor.getColumnIndex("Intensity")));
                    mMTagScanRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mMTagScanRecord.setBattery(mCursor.getString(mCursor.getColumnIndex("NdBat")));
                    if (!mCursor.isNull(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN))) {
                        // The counter is read as a long. The schema declares it INTEGER, which
                        // SQLite stores in up to 64 bits.
                        mMTagScanRecord.setCounter(mCursor.getLong(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN)));
                    }
                    if (!mCursor.isNull(mCursor.getColumnIndex("Lat"))) {
                        mMTagScanRecord.setLatitude(mCursor.getDouble(mCursor.getColumnIndex("Lat")));
                    }
                    if (!mCursor.isNull(mCursor.getColumnIndex("Long"))) {
                        mMTagScanRecord.setLongitude(mCursor.getDouble(mCursor.getColumnIndex("Long")));
                    }
                    if (!mCursor.isNull(mCursor.getColumnIndex("Accu"))) {
                        mMTagScanRecord.setAccuracy(mCursor.getDouble(mCursor.getColumnIndex("Accu")));
                    }
                    mMTagScanRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mMTagScanRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    mTagScanRecords.add(mMTagScanRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMTagScanData);
        return mTagScanRecords;


    }

    /**
     * Stores one emonData row for getEmonRecords. EmonRecord getters map to columns as follows:
     * getSessionId to nodeId, getDeviceModel to NdTs, getOsVersion to NdRssi, and getStartTime to
     * recKey.
     */
    public void saveEmonRecord(EmonRecord mSessionRecord, Context context) {


        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", mSessionRecord.getSessionId());
            values.put("NdTs", mSessionRecord.getDeviceModel());
            values.put("NdRssi", mSessionRecord.getOsVersion());
            values.put("ClAmp1", mSessionRecord.getNetworkType());
            values.put("ClAmp2", mSessionRecord.getSignalLevel());
            values.put("ClAmp3", mSessionRecord.getRegion());
            values.put("recKey", mSessionRecord.getStartTime());
            values.put("NdRssi", mSessionRecord.getOsVersion());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }
            db.insert("emonData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " bmp");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Drains MXException. The Exception column is INTEGER and is read whole as a long.
     */
    public List<MxExceptionRecord> getMxExceptionRecords() {
        List<MxExceptionRecord> mxRecords = new ArrayList<MxExceptionRecord>();

        Cursor mCursor = null;
        try {
            String mxRecordsQuery = "SELECT  * FROM MXException";

            beginDrain();
            mCursor = db.rawQuery(mxRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MxExceptionRecord mMxRecord = new MxExceptionRecord();
                    mMxRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mMxRecord.setException((mCursor.getLong(mCursor.getColumnIndex("Exception"))));
                    mMxRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mMxRecord.setRecKey((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    mxRecords.add(mMxRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMxException);
        return mxRecords;
    }

    /**
     * Stores one internal temperature reading for getInternalTempRecords. It reopens db when null
     * and logs any failure.
     */
    public void saveInternalTempRecord(InternalTempRecord mInternalTempData, Context context) {

        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mInternalTempData.getNodeId());
            values.put("Temp", mInternalTempData.getTemp());
            values.put("NdTs", mInternalTempData.getTimestamp());
            values.put("NdBat", mInternalTempData.getBattery());
            values.put("NdRssi", mInternalTempData.getRssi());
            values.put("recKey", mInternalTempData.getRecKey());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("internalTempData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " internalTemp");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Drains MXHop. minRssi, maxRssi and effRssi are INTEGER columns read with getString, which
     * gives their decimal text: a stored -70 becomes "-70".
     */
    public List<MxHopRecord> getMxHopRecords() {
        List<MxHopRecord> mxRecords = new ArrayList<MxHopRecord>();
        Cursor mCursor = null;
        try {
            String mxHopRecordsQuery = "SELECT  * FROM MXHop";

            beginDrain();
            mCursor = db.rawQuery(mxHopRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MxHopRecord mMxRecord = new MxHopRecord();
                    // The columns map to MxHopRecord setters as they stand: nodeId to setOrderId,
                    // ScanId to setProductCode, effRssi, minRssi and maxRssi to setCustomerName,
                    // setShippingCode and setTrackingNumber, NdTs to setCategory, StTs to setNote,
                    // and recKey to setOrderTime.
                    mMxRecord.setOrderId((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mMxRecord.setProductCode((mCursor.getString(mCursor.getColumnIndex("ScanId"))));
                    mMxRecord.setCustomerName((mCursor.getString(mCursor.getColumnIndex("effRssi"))));
                    mMxRecord.setShippingCode((mCursor.getString(mCursor.getColumnIndex("minRssi"))));
                    mMxRecord.setTrackingNumber((mCursor.getString(mCursor.getColumnIndex("maxRssi"))));
                    mMxRecord.setCategory((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mMxRecord.setCategory((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mMxRecord.setNote((mCursor.getString(mCursor.getColumnIndex("StTs"))));
                    mMxRecord.setOrderTime((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    mxRecords.add(mMxRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMxHop);
        return mxRecords;
    }

    /**
     * Stores one lightData row for getLightRecords. It reopens db when null and logs failures.
     */
    public void saveLightRecord(DoorRecord mLightRecord, Context context) {

        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", mLightRecord.getNodeId());
            values.put("isEvt", mLightRecord.getIsEvt());
            values.put("trigger", mLightRecord.getTrigger());
            values.put("Intensity", mLightRecord.getIntensity());
            values.put("Vth", mLightRecord.getVth());
            values.put("NdTs", mLightRecord.getTimestamp());
            values.put("NdBat", mLightRecord.getBattery());
            values.put("NdRssi", mLightRecord.getRssi());
            values.put("range", mLightRecord.getRange());
            values.put("recKey", mLightRecord.getRecKey());
            values.put("recKey", mLightRecord.getRecKey());
            values.put("NdRssi", mLightRecord.getRssi());


            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("lightData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " light");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Drains MXHopPw. ExcCount is read without a NULL check, while the counter column is checked
     * and left unset when NULL.
     */
    public List<MxHopPwRecord> getMxHopPwRecords() {
        List<MxHopPwRecord> mxHopPwRecords = new ArrayList<MxHopPwRecord>();
        Cursor mCursor = null;
        try {
            String mxHopPwRecordsQuery = "SELECT  * FROM MXHopPw";

            beginDrain();
            mCursor = db.rawQuery(mxHopPwRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MxHopPwRecord mMxHopPwRecord = new MxHopPwRecord();
                    mMxHopPwRecord.setSensorId((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mMxHopPwRecord.setUnit((mCursor.getString(mCursor.getColumnIndex("ScanId"))));
                    mMxHopPwRecord.setEndTime((mCursor.getLong(mCursor.getColumnIndex("ExcCount"))));
                    mMxHopPwRecord.setSensorName((mCursor.getString(mCursor.getColumnIndex("effRssi"))));
                    mMxHopPwRecord.setLabel((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    if (!mCursor.isNull(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN))) {
                        mMxHopPwRecord.setSampleCount((mCursor.getLong(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN))));
                    }
                    mMxHopPwRecord.setStartTime((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    mxHopPwRecords.add(mMxHopPwRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMxHopPw);
        return mxHopPwRecords;

    }

    /**
     * Stores one location fix. It never reopens db, so while db is null the NullPointerException
     * is caught and the fix is dropped after a log line.
     */
    public void saveLocationRecord(LocationData mLocationData) {
        try {

            ContentValues values = new ContentValues();
            values.put("Lat", mLocationData.getLatitude());
            values.put("Long", mLocationData.getLongitude());
            values.put("NdTs", mLocationData.getTimestamp());
            values.put("Accu", mLocationData.getAccuracy());
            values.put("Prov", mLocationData.getProvider());
            values.put("Spd", mLocationData.getSpeed());

            db.insert("locationData", null, values);
        } catch (Exception mExceptions) {
            Log.d("Exception", mExceptions.toString());
        }
    }

    /**
     * Drains MXShockData into MxShockRecord objects, reading the same columns that
     * saveMxShockRecord writes. clearMxShockData has no catch block, so a failed delete rolls back
     * and throws from here.
     */
    public List<MxShockRecord> getMxShockRecords() {
        List<MxShockRecord> mxShockRecords = new ArrayList<MxShockRecord>();
        Cursor mCursor = null;
        try {
            String mxRecordsQuery = "SELECT  * FROM MXShockData";

            beginDrain();
            mCursor = db.rawQuery(mxRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MxShockRecord mShockRecord = new MxShockRecord();
                    mShockRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mShockRecord.setSamples(mCursor.getString(mCursor.getColumnIndex("Samples")));
                    mShockRecord.setIsEvt(mCursor.getString(mCursor.getColumnIndex("isEvt")));
                    mShockRecord.setStdDev(mCursor.getString(mCursor.getColumnIndex("StdDev")));
                    mShockRecord.setStdDevX(mCursor.getString(mCursor.getColumnIndex("StdDevX")));
                    mShockRecord.setStdDevY(mCursor.getString(mCursor.getColumnIndex("StdDevY")));
                    mShockRecord.setStdDevZ(mCursor.getString(mCursor.getColumnIndex("StdDevZ")));
                    mShockRecord.setAmpJerkX(mCursor.getString(mCursor.getColumnIndex("AmpJerkX")));
                    mShockRecord.setAmpJerkY(mCursor.getString(mCursor.getColumnIndex("AmpJerkY")));
                    mShockRecord.setAmpJerkZ(mCursor.getString(mCursor.getColumnIndex("AmpJerkZ")));
                    mShockRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mShockRecord.setBattery(mCursor.getString(mCursor.getColumnIndex("NdBat")));
                    mShockRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mShockRecord.setStAccX(mCursor.getString(mCursor.getColumnIndex("StAccX")));
                    mShockRecord.setStAccY(mCursor.getString(mCursor.getColumnIndex("StAccY")));
                    mShockRecord.setStAccZ(mCursor.getString(mCursor.getColumnIndex("StAccZ")));
                    mShockRecord.setEnAccX(mCursor.getString(mCursor.getColumnIndex("EnAccX")));
                    mShockRecord.setEnAccY(mCursor.getString(mCursor.getColumnIndex("EnAccY")));
                    mShockRecord.setEnAccZ(mCursor.getString(mCursor.getColumnIndex("EnAccZ")));
                    mShockRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    mxShockRecords.add(mShockRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMxShockData);
        return mxShockRecords;
    }

    /**
     * Stores one mTag scan row for getMTagScanRecords. Besides the usual two log lines, a failure
     * also prints its stack trace.
     */
    public void saveMTagScanRecord(MTagScanData mMtagData, Context context) {


        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", mMtagData.getNodeId());
            values.put("Temp", mMtagData.getTemp());
            values.put("Intensity", mMtagData.getIntensity());
            values.put("NdTs", mMtagData.getTimestamp());
            values.put("NdBat", mMtagData.getBattery());
            values.put("Lat", mMtagData.getLatitude());
            values.put("Long", mMtagData.getLongitude());
            values.put("Accu", mMtagData.getAccuracy());
            // The counter uses the MTagColumns.COUNTER_COLUMN constant so it matches the column
            // defined in createMTagScanTable.
            values.put(MTagColumns.COUNTER_COLUMN, mMtagData.getCounter());
            values.put("NdRssi", mMtagData.getRssi());

            values.put("recKey", mMtagData.getRecKey());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("mTagScanData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mtag");
            log.error("exceptionMtag" + mException.toString());
            mException.printStackTrace();

        } finally {

        }

    }

    /**
     * Drains mxTempData into MotionRecord objects. The columns read are those written by
     * saveMxTempRecord: nodeId, Temp, NdTs, Hum, NdRssi and recKey.
     */
    public List<MotionRecord> getMxTempRecords() {
        List<MotionRecord> mxTempRecords = new ArrayList<MotionRecord>();
        Cursor mCursor = null;

        try {

            String mxTempRecordsQuery = "SELECT  * FROM mxTempData";

            beginDrain();
            mCursor = db.rawQuery(mxTempRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MotionRecord mTempRecord = new MotionRecord();
                    mTempRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mTempRecord.setTemp(mCursor.getString(mCursor.getColumnIndex("Temp")));
                    mTempRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mTempRecord.setHumidity(mCursor.getString(mCursor.getColumnIndex("Hum")));
                    mTempRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mTempRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    mxTempRecords.add(mTempRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        endDrain(this::clearMxTempData);

        return mxTempRecords;
    }

    /**
     * Appends one row to mTagRawData. The Long, Lat and Accu columns in that table's definition
     * are not set here and stay NULL.
     */
    public void saveMTagRawRecord(MTagRawRecord mMtagRawData, Context context) {

        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", mMtagRawData.getNodeId());
            values.put("NdTk", mMtagRawData.getNodeTick());
            values.put("GwEp", mMtagRawData.getGatewayEpoch());
            values.put("NdRw", mMtagRawData.getNodeRw());
            values.put("TgTp", mMtagRawData.getTagType());
            values.put("NdTs", mMtagRawData.getTimestamp());
            values.put("Src", mMtagRawData.getSource());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("mTagRawData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mtag");
            log.error("exceptionMtag" + mException.toString());
            mException.printStackTrace();

        } finally {

        }


    }

    /**
     * Drains MXZone. The table has the same column layout as MXHop and is read onto MxZoneRecord
     * with the same setter mapping as getMxHopRecords.
     */
    public List<MxZoneRecord> getMxZoneRecords() {
        List<MxZoneRecord> mxRecords = new ArrayList<MxZoneRecord>();
        Cursor mCursor = null;
        try {
            String mxZoneRecordsQuery = "SELECT  * FROM MXZone";

            beginDrain();
            mCursor = db.rawQuery(mxZoneRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MxZoneRecord mMxRecord = new MxZoneRecord();
                    mMxRecord.setOrderId((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mMxRecord.setProductCode((mCursor.getString(mCursor.getColumnIndex("ScanId"))));
                    mMxRecord.setCustomerName((mCursor.getString(mCursor.getColumnIndex("effRssi"))));
                    mMxRecord.setShippingCode((mCursor.getString(mCursor.getColumnIndex("minRssi"))));
                    mMxRecord.setTrackingNumber((mCursor.getString(mCursor.getColumnIndex("maxRssi"))));
                    mMxRecord.setCategory((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mMxRecord.setCategory((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mMxRecord.setNote((mCursor.getString(mCursor.getColumnIndex("StTs"))));
                    mMxRecord.setOrderTime((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    mxRecords.add(mMxRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMxZone);
        return mxRecords;
    }



    /**
     * Stores one device exception code in MXException for getMxExceptionRecords.
     */
    public void saveMxExceptionRecord(MxExceptionRecord mMxRecord, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("NdTs", mMxRecord.getTimestamp());
            values.put("Exception", mMxRecord.getException());
            values.put("recKey", mMxRecord.getRecKey());
            values.put("nodeId", mMxRecord.getNodeId());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("MXException", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mxException");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Drains MotionData. Only the counter may be NULL and is skipped when it is.
     */
    public List<MotionDataRecord> getMotionRecords() {
        List<MotionDataRecord> motionRecords = new ArrayList<MotionDataRecord>();
        Cursor mCursor = null;
        try {
            String motionRecordsQuery = "SELECT  * FROM MotionData";

            beginDrain();
            mCursor = db.rawQuery(motionRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    MotionDataRecord mMotionRecord = new MotionDataRecord();
                    mMotionRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mMotionRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    if (!mCursor.isNull(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN))) {
                        mMotionRecord.setCounter(mCursor.getLong(mCursor.getColumnIndex(MTagColumns.COUNTER_COLUMN)));
                    }
                    mMotionRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    motionRecords.add(mMotionRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearMotionData);
        return motionRecords;
    }

    /**
     * Stores one shock summary in MXShockData. The 19 TEXT and INTEGER columns match those read
     * back in getMxShockRecords.
     */
    public void saveMxShockRecord(MxShockRecord mMxRecord, Context context) {

        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mMxRecord.getNodeId());
            values.put("Samples", mMxRecord.getSamples());
            values.put("isEvt", mMxRecord.getIsEvt());
            values.put("StdDev", mMxRecord.getStdDev());
            values.put("StdDevX", mMxRecord.getStdDevX());
            values.put("StdDevY", mMxRecord.getStdDevY());
            values.put("StdDevZ", mMxRecord.getStdDevZ());
            values.put("AmpJerkX", mMxRecord.getAmpJerkX());
            values.put("AmpJerkY", mMxRecord.getAmpJerkY());
            values.put("AmpJerkZ", mMxRecord.getAmpJerkZ());
            values.put("NdTs", mMxRecord.getTimestamp());
            values.put("NdBat", mMxRecord.getBattery());
            values.put("NdRssi", mMxRecord.getRssi());
            values.put("StAccX", mMxRecord.getStAccX());
            values.put("StAccY", mMxRecord.getStAccY());
            values.put("StAccZ", mMxRecord.getStAccZ());
            values.put("EnAccX", mMxRecord.getEnAccX());
            values.put("EnAccY", mMxRecord.getEnAccY());
            values.put("EnAccZ", mMxRecord.getEnAccZ());
            values.put("recKey", mMxRecord.getRecKey());
            values.put("NdRssi", mMxRecord.getRssi());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("MXShockData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mxshock");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Reads one batch of queued messages and then deletes exactly those messages by hash. It does
     * not use beginDrain. Messages beyond the limit stay queued for later calls.
     */
    public List<JsonRecord> getPostMessages() {
        List<JsonRecord> postMessages = new ArrayList<JsonRecord>();
        Cursor mCursor = null;
        String hashValues = "";
        try {
            // At most 100 messages are returned per call. With 250 queued messages, three calls
            // return 100, 100 and 50, and a fourth returns an empty list.
            int limit = 100;
            // No ORDER BY is given, so the query does not fix which rows form the batch.
            String postMessagesQuery = "SELECT  * FROM postMessageData" + " LIMIT " + limit + "";

            mCursor = db.rawQuery(postMessagesQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    JsonRecord mJsonMessage = new JsonRecord();
                    mJsonMessage.setPostMessage(mCursor.getString(mCursor.getColumnIndex("postMessage")));
                    mJsonMessage.setHashCode(mCursor.getInt(mCursor.getColumnIndex("hashCode")));
                    postMessages.add(mJsonMessage);

                    // parsing checks the stored message; an invalid one is only logged, its hash is still
                    // queued for deletion, and the caller skips it
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(mJsonMessage.getPostMessage());
                    } catch (Exception invalid) {
                        Log.e("backUpRead", invalid.toString());
                    }

                    // A comma goes in front of every hash except the first. Rows with hashes 17
                    // and -4 build "17", then "17,", then "17,-4".
                    if (!hashValues.trim().equals("")) {
                        hashValues = hashValues + ",";
                    }

                    // The int from getInt is widened to long before conversion, which gives the
                    // same decimal text, minus sign included.
                    hashValues =
                            hashValues + Long.toString(mCursor.getInt(mCursor.getColumnIndex("hashCode")));
                } while (mCursor.moveToNext());
            }
        } catch (Exception mException) {
            // After a failure the returned list holds every message read so far. The rows not yet
            // listed for the delete stay in the table and are read again on the next call.
            Log.e("backUpRead", mException.toString());

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        // Runs after the cursor is closed and outside any transaction. Only hashes read above are
        // named, so a message saved in between stays queued. When no row was read, the list is
        // empty, and any SQL error from that DELETE is caught in deletePostMessagesByHash.
        deletePostMessagesByHash(hashValues);

        return postMessages;

    }

    /**
     * Stores one reading in mxTempData for getMxTempRecords. It reopens db when null and logs
     * failures.
     */
    public void saveMxTempRecord(MotionRecord mTempRecord, Context context) {
        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mTempRecord.getNodeId());
            values.put("Temp", mTempRecord.getTemp());
            values.put("NdTs", mTempRecord.getTimestamp());
            values.put("NdRssi", mTempRecord.getRssi());
            values.put("Hum", mTempRecord.getHumidity());
            values.put("recKey", mTempRecord.getRecKey());
            values.put("NdRssi", mTempRecord.getRssi());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("mxTempData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mxTemp");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Reads every queued message and removes none, so repeated calls return the same rows. A
     * message that is not valid JSON is logged and returned with the others.
     */
    public List<JsonRecord> getBackupPostMessages() {
        List<JsonRecord> postMessages = new ArrayList<JsonRecord>();
        Cursor mCursor = null;
        try {
            String postMessagesQuery = "SELECT  * FROM postMessageData";

            mCursor = db.rawQuery(postMessagesQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    JsonRecord mJsonMessage = new JsonRecord();
                    mJsonMessage.setPostMessage((mCursor.getString(mCursor.getColumnIndex("postMessage"))));
                    mJsonMessage.setHashCode((mCursor.getInt(mCursor.getColumnIndex("hashCode"))));
                    postMessages.add(mJsonMessage);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(mJsonMessage.getPostMessage());
                        Log.d("jsonStop", "" + jsonObject);
                    } catch (Exception invalid) {
                        Log.e("backUpRead", invalid.toString());
                    }
                } while (mCursor.moveToNext());
            }
        } catch (Exception mException) {
            Log.e("backUpRead", mException.toString());

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        return postMessages;

    }

    /**
     * Queues one outgoing message keyed by its hash code. hashCode is the table's INTEGER PRIMARY
     * KEY, so CONFLICT_IGNORE drops a second message with the same hash and keeps the first.
     * Saving hash 17 twice leaves one row holding the first text.
     */
    public void savePostMessage(JsonRecord mJsonRecord, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("postMessage", mJsonRecord.getPostMessage());
            values.put("hashCode", mJsonRecord.getHashCode());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insertWithOnConflict("postMessageData", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception mExceptions) {
            Log.d("Exception", mExceptions.toString());
        }
    }

    /**
     * Drains probeData into CounterRecord objects, reading the columns saveProbeRecord writes:
     * nodeId, Temp, NdTs, Hum, NdRssi and recKey.
     */
    public List<CounterRecord> getProbeRecords() {
        List<CounterRecord> probeRecords = new ArrayList<CounterRecord>();
        Cursor mCursor = null;
        try {
            String probeRecordsQuery = "SELECT  * FROM probeData";

            beginDrain();
            mCursor = db.rawQuery(probeRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    CounterRecord mProbeRecord = new CounterRecord();
                    mProbeRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mProbeRecord.setTemp(mCursor.getString(mCursor.getColumnIndex("Temp")));
                    mProbeRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mProbeRecord.setHumidity(mCursor.getString(mCursor.getColumnIndex("Hum")));
                    mProbeRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mProbeRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    probeRecords.add(mProbeRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearProbeData);
        return probeRecords;
    }

    /**
     * Stores one probe reading for getProbeRecords. probeData has no NdBat column, and none is
     * written here.
     */
    public void saveProbeRecord(CounterRecord mProbeData, Context context) {
        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mProbeData.getNodeId());
            values.put("Temp", mProbeData.getTemp());
            values.put("NdTs", mProbeData.getTimestamp());
            values.put("NdRssi", mProbeData.getRssi());
            values.put("Hum", mProbeData.getHumidity());
            values.put("recKey", mProbeData.getRecKey());
            values.put("NdRssi", mProbeData.getRssi());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("probeData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " probe");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }


    /**
     * Drains RawShockData. Unlike most drains, its catch logs the exception under rawExc before
     * the partial list is returned and the table is cleared.
     */
    public List<EventRecord> getRawShockRecords() {
        List<EventRecord> rawShockRecords = new ArrayList<EventRecord>();
        Cursor mCursor = null;
        try {
            String rawShockRecordsQuery = "SELECT  * FROM RawShockData";

            beginDrain();
            mCursor = db.rawQuery(rawShockRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    EventRecord mRawShockRecord = new EventRecord();
                    mRawShockRecord.setNodeId((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mRawShockRecord.setAccEnc((mCursor.getString(mCursor.getColumnIndex("AccEnc"))));
                    mRawShockRecord.setTimestamp((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mRawShockRecord.setRecKey((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    mRawShockRecord.setSamples((mCursor.getString(mCursor.getColumnIndex("Samples"))));
                    mRawShockRecord.setIsEvt((mCursor.getString(mCursor.getColumnIndex("isEvt"))));
                    mRawShockRecord.setStdDevAccel((mCursor.getString(mCursor.getColumnIndex("StdDevAccel"))));
                    mRawShockRecord.setAmpAccelX((mCursor.getString(mCursor.getColumnIndex("AmpAccelX"))));
                    mRawShockRecord.setAmpAccelY((mCursor.getString(mCursor.getColumnIndex("AmpAccelY"))));
                    mRawShockRecord.setAmpAccelZ((mCursor.getString(mCursor.getColumnIndex("AmpAccelZ"))));
                    mRawShockRecord.setStAccX((mCursor.getString(mCursor.getColumnIndex("StAccX"))));
                    mRawShockRecord.setStAccY((mCursor.getString(mCursor.getColumnIndex("StAccY"))));
                    mRawShockRecord.setStAccZ((mCursor.getString(mCursor.getColumnIndex("StAccZ"))));
                    mRawShockRecord.setEnAccX((mCursor.getString(mCursor.getColumnIndex("EnAccX"))));
                    mRawShockRecord.setEnAccY((mCursor.getString(mCursor.getColumnIndex("EnAccY"))));
                    mRawShockRecord.setEnAccZ((mCursor.getString(mCursor.getColumnIndex("EnAccZ"))));
                    mRawShockRecord.setLnEnc((mCursor.getString(mCursor.getColumnIndex("LnEnc"))));

                    rawShockRecords.add(mRawShockRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("rawExc", e.toString());

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearRawShockData);
        return rawShockRecords;

    }

    /**
     * Stores one raw shock row, including the AccEnc and LnEnc columns. The clear step of
     * getRawShockRecords removes it after reading.
     */
    public void saveRawShockRecord(EventRecord mRawShockRecord, Context context) {

        try {
            ContentValues values = new ContentValues();
            values.put("NdTs", mRawShockRecord.getTimestamp());
            values.put("AccEnc", mRawShockRecord.getAccEnc());
            values.put("recKey", mRawShockRecord.getRecKey());
            values.put("nodeId", mRawShockRecord.getNodeId());
            values.put("Samples", mRawShockRecord.getSamples());
            values.put("isEvt", mRawShockRecord.getIsEvt());
            values.put("StdDevAccel", mRawShockRecord.getStdDevAccel());
            values.put("AmpAccelX", mRawShockRecord.getAmpAccelX());
            values.put("AmpAccelY", mRawShockRecord.getAmpAccelY());
            values.put("AmpAccelZ", mRawShockRecord.getAmpAccelZ());
            values.put("NdTs", mRawShockRecord.getTimestamp());
            values.put("LnEnc", mRawShockRecord.getLnEnc());
            values.put("StAccX", mRawShockRecord.getStAccX());
            values.put("StAccY", mRawShockRecord.getStAccY());
            values.put("StAccZ", mRawShockRecord.getStAccZ());
            values.put("EnAccX", mRawShockRecord.getEnAccX());
            values.put("EnAccY", mRawShockRecord.getEnAccY());
            values.put("EnAccZ", mRawShockRecord.getEnAccZ());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("RawShockData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " mxException");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }


    /**
     * The query runs before beginDrain and outside the try block, so a null db or a failed query
     * throws to the caller without starting a transaction.
     */
    public List<IotPacket> getSbmRecords() {
        List<IotPacket> sbmRecords = new ArrayList<IotPacket>();
        Cursor mCursor = db.rawQuery("SELECT  * FROM sbmData", null);
        beginDrain();
        try {
            if (mCursor.moveToFirst()) {
                do {
                    IotPacket mSbmRecord = new IotPacket();
                    mSbmRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mSbmRecord.setSbmPrevState(mCursor.getString(mCursor.getColumnIndex("SBMPrevState")));
                    mSbmRecord.setSbmState(mCursor.getString(mCursor.getColumnIndex("SBMState")));
                    mSbmRecord.setLastParkLoc(mCursor.getString(mCursor.getColumnIndex("LastParkLoc")));
                    mSbmRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mSbmRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mSbmRecord.setLocData(mCursor.getString(mCursor.getColumnIndex("LocData")));
                    sbmRecords.add(mSbmRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearSbmData);
        return sbmRecords;
    }

    /**
     * Stores one sbmData row. It has no reopen, so while db is null the row is dropped after a log
     * line.
     */
    public void saveSbmRecord(IotPacket mSbmData) {
        try {
            ContentValues values = new ContentValues();
            values.put("nodeId", mSbmData.getNodeId());
            values.put("SBMPrevState", mSbmData.getSbmPrevState());
            values.put("SBMState", mSbmData.getSbmState());
            values.put("LastParkLoc", mSbmData.getLastParkLoc());
            values.put("NdTs", mSbmData.getTimestamp());
            values.put("NdRssi", mSbmData.getRssi());
            values.put("LocData", mSbmData.getLocData());

            db.insert("sbmData", null, values);
        } catch (Exception mExceptions) {
            Log.d("Exception", mExceptions.toString());
        }
    }

    /**
     * Drains sensorData into SensorRecord objects: nodeId, Temp, Hum, NdTs, NdBat, NdRssi and
     * recKey.
     */
    public List<SensorRecord> getSensorRecords() {
        List<SensorRecord> sensorRecords = new ArrayList<SensorRecord>();
        Cursor mCursor = null;
        try {
            String sensorRecordsQuery = "SELECT  * FROM sensorData";

            beginDrain();
            mCursor = db.rawQuery(sensorRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    SensorRecord mSensorRecord = new SensorRecord();
                    mSensorRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mSensorRecord.setTemp(mCursor.getString(mCursor.getColumnIndex("Temp")));
                    mSensorRecord.setHumidity(mCursor.getString(mCursor.getColumnIndex("Hum")));
                    mSensorRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mSensorRecord.setBattery(mCursor.getString(mCursor.getColumnIndex("NdBat")));
                    mSensorRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mSensorRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    sensorRecords.add(mSensorRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearSensorData);
        return sensorRecords;
    }

    /**
     * Stores one sensor reading for getSensorRecords. It reopens db when null and logs failures.
     */
    public void saveSensorRecord(SensorRecord mSensorData, Context context) {
        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mSensorData.getNodeId());
            values.put("Temp", mSensorData.getTemp());
            values.put("Hum", mSensorData.getHumidity());
            values.put("NdTs", mSensorData.getTimestamp());
            values.put("NdBat", mSensorData.getBattery());
            values.put("NdRssi", mSensorData.getRssi());
            values.put("recKey", mSensorData.getRecKey());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("sensorData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " sensor");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }

    /**
     * Drains shockData, which has the same columns as MXShockData, into ShTagRecord objects. A
     * failing clearShockData rolls back and throws from here.
     */
    public List<ShTagRecord> getShockRecords() {

        List<ShTagRecord> shockRecords = new ArrayList<ShTagRecord>();
        Cursor mCursor = null;

        try {
            String shockRecordsQuery = "SELECT  * FROM shockData";

            beginDrain();
            mCursor = db.rawQuery(shockRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    ShTagRecord mShockRecord = new ShTagRecord();
                    mShockRecord.setNodeId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mShockRecord.setSamples(mCursor.getString(mCursor.getColumnIndex("Samples")));
                    mShockRecord.setIsEvt(mCursor.getString(mCursor.getColumnIndex("isEvt")));
                    mShockRecord.setStdDev(mCursor.getString(mCursor.getColumnIndex("StdDev")));
                    mShockRecord.setStdDevX(mCursor.getString(mCursor.getColumnIndex("StdDevX")));
                    mShockRecord.setStdDevY(mCursor.getString(mCursor.getColumnIndex("StdDevY")));
                    mShockRecord.setStdDevZ(mCursor.getString(mCursor.getColumnIndex("StdDevZ")));
                    mShockRecord.setAmpJerkX(mCursor.getString(mCursor.getColumnIndex("AmpJerkX")));
                    mShockRecord.setAmpJerkY(mCursor.getString(mCursor.getColumnIndex("AmpJerkY")));
                    mShockRecord.setAmpJerkZ(mCursor.getString(mCursor.getColumnIndex("AmpJerkZ")));
                    mShockRecord.setTimestamp(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mShockRecord.setBattery(mCursor.getString(mCursor.getColumnIndex("NdBat")));
                    mShockRecord.setRssi(mCursor.getString(mCursor.getColumnIndex("NdRssi")));
                    mShockRecord.setStAccX(mCursor.getString(mCursor.getColumnIndex("StAccX")));
                    mShockRecord.setStAccY(mCursor.getString(mCursor.getColumnIndex("StAccY")));
                    mShockRecord.setStAccZ(mCursor.getString(mCursor.getColumnIndex("StAccZ")));
                    mShockRecord.setEnAccX(mCursor.getString(mCursor.getColumnIndex("EnAccX")));
                    mShockRecord.setEnAccY(mCursor.getString(mCursor.getColumnIndex("EnAccY")));
                    mShockRecord.setEnAccZ(mCursor.getString(mCursor.getColumnIndex("EnAccZ")));
                    mShockRecord.setRecKey(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    shockRecords.add(mShockRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearShockData);
        return shockRecords;
    }

    /**
     * Stores one shock summary in shockData for getShockRecords. It reopens db when null and logs
     * failures.
     */
    public void saveShockRecord(ShTagRecord mShTagData, Context context) {

        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mShTagData.getNodeId());
            values.put("Samples", mShTagData.getSamples());
            values.put("isEvt", mShTagData.getIsEvt());
            values.put("StdDev", mShTagData.getStdDev());
            values.put("StdDevX", mShTagData.getStdDevX());
            values.put("StdDevY", mShTagData.getStdDevY());
            values.put("StdDevZ", mShTagData.getStdDevZ());
            values.put("AmpJerkX", mShTagData.getAmpJerkX());
            values.put("AmpJerkY", mShTagData.getAmpJerkY());
            values.put("AmpJerkZ", mShTagData.getAmpJerkZ());
            values.put("NdTs", mShTagData.getTimestamp());
            values.put("NdBat", mShTagData.getBattery());
            values.put("NdRssi", mShTagData.getRssi());
            values.put("StAccX", mShTagData.getStAccX());
            values.put("StAccY", mShTagData.getStAccY());
            values.put("StAccZ", mShTagData.getStAccZ());
            values.put("EnAccX", mShTagData.getEnAccX());
            values.put("EnAccY", mShTagData.getEnAccY());
            values.put("EnAccZ", mShTagData.getEnAccZ());
            values.put("recKey", mShTagData.getRecKey());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("shockData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " shock");
            log.error("exceptionMtag" + mException.toString());
        } finally {

        }
    }


    /**
     * Drains tempData into TempRecord objects using the same pairing as saveTempRecord: nodeId
     * with setTitle, Temp with setArtist, NdTs with setAlbum, NdBat with setGenre, Hum with
     * setChecksum, NdRssi with setPath and recKey with setDuration.
     */
    public List<TempRecord> getTempRecords() {
        List<TempRecord> tempsRecords = new ArrayList<TempRecord>();
        Cursor mCursor = null;
        try {
            String tempsRecordQuery = "SELECT  * FROM tempData";

            beginDrain();
            mCursor = db.rawQuery(tempsRecordQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    TempRecord mTempSongRecord = new TempRecord();
                    mTempSongRecord.setTitle((mCursor.getString(mCursor.getColumnIndex("nodeId"))));
                    mTempSongRecord.setArtist((mCursor.getString(mCursor.getColumnIndex("Temp"))));
                    mTempSongRecord.setAlbum((mCursor.getString(mCursor.getColumnIndex("NdTs"))));
                    mTempSongRecord.setGenre((mCursor.getString(mCursor.getColumnIndex("NdBat"))));
                    mTempSongRecord.setChecksum((mCursor.getString(mCursor.getColumnIndex("Hum"))));
                    mTempSongRecord.setPath((mCursor.getString(mCursor.getColumnIndex("NdRssi"))));
                    mTempSongRecord.setDuration((mCursor.getLong(mCursor.getColumnIndex("recKey"))));
                    tempsRecords.add(mTempSongRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearTempData);
        return tempsRecords;
    }

    /**
     * Upserts the upload state of one tag, keyed by nodeId. The query runs outside the try block,
     * so a null db or a query failure throws to the caller, and only SQLException is caught around
     * the write.
     */
    public void saveTagLog(String tagId, String friendlyName, long lastCounter, long timestamp, int uploadFlag) {
        Cursor cursor = null;

        // LIMIT 1 picks a single row. The table puts no uniqueness constraint on nodeId, and this
        // lookup is what keeps one row per tag.
        String tagLogQuery = "SELECT * FROM tagLogData WHERE nodeId = ? LIMIT 1";

        // String.valueOf turns a null tagId into the text "null", and that text is what gets bound
        // to the lookup.
        cursor = db.rawQuery(tagLogQuery, new String[]{String.valueOf(tagId)});

        try {
            if (cursor.moveToFirst()) { //record exists - update
                // The row is updated through its id, so only the first match changes even if
                // several rows share the nodeId.
                long id = cursor.getLong(cursor.getColumnIndex("id"));

                // friendlyName is not in the update, so a tag keeps the name from its first
                // insert.
                ContentValues values = new ContentValues();
                values.put("lastCounter", lastCounter);
                values.put("uploadTimestamp", timestamp);
                values.put("tagUploadFlag", uploadFlag);

                db.update("tagLogData", values, "id=" + id, null);
            } else { //no record exists - insert new one

                ContentValues values = new ContentValues();
                values.put("nodeId", tagId);
                values.put("friendlyName", friendlyName);
                values.put("lastCounter", lastCounter);
                values.put("uploadTimestamp", timestamp);
                values.put("tagUploadFlag", uploadFlag);
                db.insert("tagLogData", null, values);
            }

        } catch (SQLException e) {
            Log.d("db exception", e.toString());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<ZmodRecord> getZmodRecords() {
        List<ZmodRecord> zmodRecords = new ArrayList<ZmodRecord>();
        Cursor mCursor = null;
        try {
            String zmodRecordsQuery = "SELECT  * FROM zmodData";

            beginDrain();
            mCursor = db.rawQuery(zmodRecordsQuery, null);

            if (mCursor.moveToFirst()) {
                do {
                    ZmodRecord mZmodRecord = new ZmodRecord();
                    mZmodRecord.setUploadId(mCursor.getString(mCursor.getColumnIndex("nodeId")));
                    mZmodRecord.setFileName(mCursor.getString(mCursor.getColumnIndex("NdTs")));
                    mZmodRecord.setRemoteUrl(mCursor.getString(mCursor.getColumnIndex("zMod")));
                    mZmodRecord.setCreatedAt(mCursor.getLong(mCursor.getColumnIndex("recKey")));
                    zmodRecords.add(mZmodRecord);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


        endDrain(this::clearZmodData);
        return zmodRecords;
    }

    public void saveTempRecord(TempRecord mTempSong, Context context) {
        try {

            ContentValues values = new ContentValues();
            values.put("nodeId", mTempSong.getTitle());
            values.put("Temp", mTempSong.getArtist());
            values.put("NdTs", mTempSong.getAlbum());
            values.put("NdBat", mTempSong.getGenre());
            values.put("NdRssi", mTempSong.getPath());
            values.put("Hum", mTempSong.getChecksum());
            values.put("recKey", mTempSong.getDuration());
            values.put("NdRssi", mTempSong.getPath());

            if (db == null) {
                log.error("exceptionMtag Recreating DB");
                dbHelper = DbHelper.getInstance(context);
                db = dbHelper.getWritableDatabase();
            }

            db.insert("tempData", null, values);
        } catch (Exception mException) {
            Log.e("ExceptionMtag", mException.toString() + " temp");
            log.error("exceptionMtag" + mException.toString());

        } finally {

        }
    }

    /**
     * Returns the stored state of one tag, or null when no row has this nodeId. When several rows
     * match, the first one is used.
     */
    public TagLog getTagLog(String tagId) {
        TagLog tagLog = null;
        Cursor cursor = null;

        String tagLogQuery = "SELECT * FROM tagLogData WHERE nodeId = ?";

        try {
            cursor = db.rawQuery(tagLogQuery, new String[]{String.valueOf(tagId)});

            if (cursor.moveToFirst()) { //record exists
                tagLog = new TagLog();
                tagLog.nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
                // lastCounter is read with getInt into the counter field.
                tagLog.counter = cursor.getInt(cursor.getColumnIndex("lastCounter"));
                tagLog.timestamp = cursor.getLong(cursor.getColumnIndex("uploadTimestamp"));
                tagLog.uploadFlag = cursor.getInt(cursor.getColumnIndex("tagUploadFlag"));

            }

        } catch (SQLException e) {
            Log.d("db exception", e.toString());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return tagLog;
    }

    /**
     * Has no catch block. Through getCharFeedRecords a failure rolls back the drain and throws to
     * that method's caller.
     */
    public void clearCharFeedData() {

        db.delete("charFeedData", null, null);
    }

    /**
     * Empties emonData for getEmonRecords. Errors are logged.
     */
    public void clearEmonData() {
        try {
            db.delete("emonData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Empties gyroData for getGyroRecords. Errors are logged.
     */
    public void clearGyroData() {
        try {
            db.delete("gyroData", null, null);
        } catch (Exception mException) {
            Log.d("Exception", mException.toString());
        }
    }

    /**
     * Closes this connection and the shared helper, leaving db and the static dbHelper null. Other
     * instances keep their own db references, and a later save with a Context reopens through
     * DbHelper.getInstance. Nothing happens when db is already null or closed.
     */
    public void close() {
        if (isOpen()) {
            db.close();
            db = null;
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    /**
     * False when db is null or closed. beginDrain, endDrain and close rely on this to avoid
     * touching a missing connection.
     */
    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Owns the database file and schema. Version changes run onCreate or onUpgrade, and the
     * constructor also creates any table that is still missing.
     */
    static public class DbHelper extends SQLiteOpenHelper {

        /**
         * The process-wide helper set by getInstance. close() in IotDatabase clears only the outer
         * static field, not this one.
         */
        private static DbHelper instance;

        /**
         * Opens the file at once instead of waiting for first use. Every exception is caught,
         * logged and reported by broadcasting the gateway restart intent with Type GwDbClear, and
         * the helper object is still returned.
         */
        public DbHelper(final Context context, final String databaseName) {
            // 70 is the schema version. Raising it makes the next open run onUpgrade, which drops
            // every table and all its data. An existing file with a higher version makes the
            // default downgrade handling throw a SQLiteException, which lands in the catch below.
            super(context, databaseName, null, 70);
            try {
                // Opening here runs onCreate for a new file or onUpgrade for an older version
                // before the create calls below.
                SQLiteDatabase db = getWritableDatabase();
                // The IF NOT EXISTS creates cover a file already at this version that lacks a
                // table, because onCreate runs only when the file is new.
                createSensorTable(db);
                createShockTable(db);
                createMxShockTable(db);
                createLocationTable(db);
                createSbmTable(db);
                createDoorStatusTable(db);
                createPostMessageTable(db);
                createTagLogTable(db);
                createAccelerometerTable(db);
                createInternalTempTable(db);
                createEmonTable(db);
                createMTagScanTable(db);
                createMTagRawTable(db);
                createTempTable(db);
                createProbeTable(db);
                createMxTempTable(db);
                createBmpTable(db);
                createLightTable(db);
                createMxExceptionTable(db);
                createRawShockTable(db);
                createGyroTable(db);
                createZmodTable(db);
                createMxHopTable(db);
                createHopScanTable(db);
                createMxHopPwTable(db);
                createMotionTable(db);
                createCharFeedTable(db);
                createMxZoneTable(db);

            } catch (SQLiteCantOpenDatabaseException mSQLiteCantOpenDB) {
                Log.e("database exception", mSQLiteCantOpenDB.toString());
                IotDatabase.getLog().error("database exception1:" + mSQLiteCantOpenDB.toString());
                Intent intent = new Intent("com.cyvitix.intent.gateway_restart");
                intent.putExtra("Type", "GwDbClear");
                context.sendBroadcast(intent);
            } catch (SQLiteException mSQLiteException) {
                Log.e("database exception", mSQLiteException.toString());
                Intent intent = new Intent("com.cyvitix.intent.gateway_restart");
                intent.putExtra("Type", "GwDbClear");
                context.sendBroadcast(intent);
                IotDatabase.getLog().error("database exception1:" + mSQLiteException.toString());
            } catch (RuntimeException mRunTimeException) {
                Log.e("database exception12", mRunTimeException.toString());
                Intent intent = new Intent("com.cyvitix.intent.gateway_restart");
                intent.putExtra("Type", "GwDbClear");
                context.sendBroadcast(intent);
                IotDatabase.getLog().error("database exception2:" + mRunTimeException.toString());
                Log.e("database exception13", mRunTimeException.toString());
            } catch (Exception mException) {
                Log.e("database exception2", "2" + mException.toString());
                Intent intent = new Intent("com.cyvitix.intent.gateway_restart");
                intent.putExtra("Type", "GwDbClear");
                context.sendBroadcast(intent);
                IotDatabase.getLog().error("database exception4:" + mException.toString());
                Log.e("database exception3", "2" + mException.toString());
            }
        }

        /**
         * accelerometerData is created and dropped with the others, and no method here reads or
         * writes it.
         */
        private void createAccelerometerTable(SQLiteDatabase accelerometerDb) {

            accelerometerDb.execSQL("CREATE TABLE IF NOT EXISTS accelerometerData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "AccX TEXT,AccY TEXT,AccZ TEXT,NdTs TEXT,NdBat TEXT,NdRssi TEXT"
                    + ")");
        }

        /**
         * recKey is the only INTEGER column. The readings are TEXT and are read back as strings.
         */
        private void createBmpTable(SQLiteDatabase bmpDb) {
            bmpDb.execSQL("CREATE TABLE IF NOT EXISTS mxBMPData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "Hum TEXT,recKey INTEGER,Pressure TEXT,Temp TEXT,NdTs TEXT,NdRssi TEXT"
                    + ")");
        }

        /**
         * code is INTEGER. All other action fields are TEXT.
         */
        private void createCharFeedTable(SQLiteDatabase charFeedDb) {
            charFeedDb.execSQL("CREATE TABLE IF NOT EXISTS charFeedData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,actionName TEXT,actionType TEXT,char_uuid TEXT,char_value TEXT,status TEXT,code INTEGER,NdTs TEXT"
                    + ")");
        }

        private void createDoorStatusTable(SQLiteDatabase doorStatusDb) {
            doorStatusDb.execSQL("CREATE TABLE IF NOT EXISTS doorStatusData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,DoorSts TEXT,NdTs TEXT" + ")");
        }

        /**
         * Besides nodeId, recKey and NdTs, it holds the three ClAmp columns and NdRssi.
         */
        private void createEmonTable(SQLiteDatabase emonDb) {
            emonDb.execSQL("CREATE TABLE IF NOT EXISTS emonData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,recKey INTEGER,NdTs TEXT,ClAmp1 TEXT,ClAmp2 TEXT,ClAmp3 TEXT,NdRssi TEXT" + ")");
        }

        private void createGyroTable(SQLiteDatabase gyroDb) {
            gyroDb.execSQL("CREATE TABLE IF NOT EXISTS gyroData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,recKey INTEGER,NdTs TEXT,GyroX TEXT,GyroY TEXT,GyroZ TEXT,NdRssi TEXT" + ")");
        }

        /**
         * ExcCount, counter, Long, Lat and Accu are numeric and may be NULL, which is why
         * getHopScanRecords checks them before reading.
         */
        private void createHopScanTable(SQLiteDatabase hopScanDb) {
            hopScanDb.execSQL("CREATE TABLE IF NOT EXISTS hopScanData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,ExcCount INTEGER,NdTs TEXT,recKey INTEGER," + MTagColumns.COUNTER_COLUMN + " INTEGER,Long REAL,Lat REAL,Accu REAL,"
                    + "NdBat TEXT,NdRssi TEXT" + ")");
        }

        private void createInternalTempTable(SQLiteDatabase internalTempDb) {
            internalTempDb.execSQL("CREATE TABLE IF NOT EXISTS internalTempData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "Temp TEXT,NdTs TEXT,recKey INTEGER,NdBat TEXT,NdRssi TEXT" + ")");
        }

        private void createLightTable(SQLiteDatabase lightDb) {
            lightDb.execSQL("CREATE TABLE IF NOT EXISTS lightData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,range TEXT,NdTs TEXT,recKey INTEGER,Vth TEXT,Intensity TEXT,isEvt TEXT,trigger TEXT,NdBat TEXT,NdRssi TEXT"
                    + ")");
        }

        /**
         * Lat, Long and Accu are TEXT here, unlike the REAL location columns in mTagScanData and
         * hopScanData. Spd is REAL.
         */
        private void createLocationTable(SQLiteDatabase locationDb) {
            locationDb.execSQL("CREATE TABLE IF NOT EXISTS locationData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Lat TEXT,Accu TEXT,Prov TEXT,Spd REAL,Long TEXT,NdTs TEXT" + ")");
        }

        /**
         * NdTk, GwEp and Src are INTEGER, and TgTp and NdRw are TEXT.
         */
        private void createMTagRawTable(SQLiteDatabase mtagRawDb) {
            mtagRawDb.execSQL("CREATE TABLE IF NOT EXISTS mTagRawData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "NdTk INTEGER,GwEp INTEGER,TgTp TEXT,NdTs TEXT,Src INTEGER,Long REAL,Lat REAL,Accu REAL,NdRw TEXT"
                    + ")");
        }

        /**
         * The counter and location columns may be NULL and are checked one by one in
         * getMTagScanRecords.
         */
        private void createMTagScanTable(SQLiteDatabase mtagScanDb) {
            mtagScanDb.execSQL("CREATE TABLE IF NOT EXISTS mTagScanData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,Temp TEXT,NdTs TEXT,Intensity TEXT,recKey INTEGER," + MTagColumns.COUNTER_COLUMN + " INTEGER,Long REAL,Lat REAL,Accu REAL,"
                    + "NdBat TEXT,NdRssi TEXT" + ")");
        }

        private void createMxExceptionTable(SQLiteDatabase mxExceptionDb) {
            mxExceptionDb.execSQL("CREATE TABLE IF NOT EXISTS MXException(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "NdTs TEXT,recKey INTEGER,Exception INTEGER" + ")");
        }

        private void createMxHopPwTable(SQLiteDatabase mxExceptionDb) {
            mxExceptionDb.execSQL("CREATE TABLE IF NOT EXISTS MXHopPw(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "NdTs TEXT,recKey INTEGER,ExcCount INTEGER," + MTagColumns.COUNTER_COLUMN + " INTEGER,ScanId TEXT,effRssi INTEGER"
                    + ")");
        }

        /**
         * MXHop and MXZone have identical columns. minRssi, maxRssi and effRssi are INTEGER.
         */
        private void createMxHopTable(SQLiteDatabase mxExceptionDb) {
            mxExceptionDb.execSQL("CREATE TABLE IF NOT EXISTS MXHop(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "NdTs TEXT,StTs TEXT,recKey INTEGER,ScanId TEXT,minRssi INTEGER,maxRssi INTEGER,effRssi INTEGER"
                    + ")");

        }

        private void createMxShockTable(SQLiteDatabase mxShockTagDb) {
            mxShockTagDb.execSQL("CREATE TABLE IF NOT EXISTS MXShockData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,"
                    + "Samples TEXT,isEvt TEXT,"
                    + "StdDev TEXT,"
                    + "StdDevX TEXT,StdDevY TEXT,StdDevZ TEXT,AmpJerkX TEXT,AmpJerkY TEXT,AmpJerkZ TEXT,NdTs TEXT,recKey INTEGER,NdBat TEXT,NdRssi TEXT,"
                    + "StAccX TEXT,StAccY TEXT,StAccZ TEXT,EnAccX TEXT,EnAccY TEXT,EnAccZ TEXT" + ")");
        }

        private void createMxTempTable(SQLiteDatabase mxTempDb) {
            mxTempDb.execSQL("CREATE TABLE IF NOT EXISTS mxTempData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "Hum TEXT,recKey INTEGER,Temp TEXT,NdTs TEXT,NdRssi TEXT" + ")");
        }

        private void createMxZoneTable(SQLiteDatabase mxExceptionDb) {
            mxExceptionDb.execSQL("CREATE TABLE IF NOT EXISTS MXZone(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "NdTs TEXT,StTs TEXT,recKey INTEGER,ScanId TEXT,minRssi INTEGER,maxRssi INTEGER,effRssi INTEGER"
                    + ")");

        }

        private void createMotionTable(SQLiteDatabase motionDb) {
            motionDb.execSQL("CREATE TABLE IF NOT EXISTS MotionData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,NdTs TEXT,recKey INTEGER," + MTagColumns.COUNTER_COLUMN + " INTEGER"
                    + ")");
        }

        /**
         * hashCode is INTEGER PRIMARY KEY, which makes it the rowid. That is why savePostMessage
         * can skip duplicate hashes and getPostMessages can delete by hash.
         */
        private void createPostMessageTable(SQLiteDatabase postMessageDb) {
            postMessageDb.execSQL("CREATE TABLE IF NOT EXISTS postMessageData(hashCode INTEGER PRIMARY KEY,"
                    + "postMessage TEXT" + ")");
        }

        private void createProbeTable(SQLiteDatabase probeDb) {
            probeDb.execSQL("CREATE TABLE IF NOT EXISTS probeData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "Hum TEXT,recKey INTEGER,Temp TEXT,NdTs TEXT,NdRssi TEXT" + ")");
        }

        private void createRawShockTable(SQLiteDatabase rawShockDb) {
            rawShockDb.execSQL("CREATE TABLE IF NOT EXISTS RawShockData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "NdTs TEXT,Samples TEXT,isEvt TEXT,StdDevAccel TEXT,AmpAccelX TEXT,AmpAccelY " +
                    "TEXT,AmpAccelZ TEXT,recKey INTEGER,StAccX TEXT,StAccY TEXT,StAccZ TEXT,EnAccX TEXT,EnAccY TEXT,EnAccZ TEXT,LnEnc TEXT,AccEnc TEXT" + ")");
        }

        private void createSbmTable(SQLiteDatabase sbmDb) {
            sbmDb.execSQL("CREATE TABLE IF NOT EXISTS sbmData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,SBMPrevState TEXT,SBMState TEXT,LastParkLoc TEXT,LocData TEXT,NdTs TEXT," +
                    "NdRssi TEXT" + ")");
        }

        private void createSensorTable(SQLiteDatabase sensorDb) {
            sensorDb.execSQL("CREATE TABLE IF NOT EXISTS sensorData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,recKey INTEGER," + "Temp TEXT,Hum TEXT,NdTs TEXT,NdBat TEXT,NdRssi TEXT" + ")");
        }

        private void createShockTable(SQLiteDatabase shockDb) {
            shockDb.execSQL("CREATE TABLE IF NOT EXISTS shockData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "Samples TEXT,"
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
                    + "EnAccZ TEXT" + ")");
        }

        /**
         * nodeId has no unique constraint. One row per tag is kept only by the lookup in
         * saveTagLog.
         */
        private void createTagLogTable(SQLiteDatabase tagLogDb) {
            tagLogDb.execSQL("CREATE TABLE IF NOT EXISTS tagLogData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,friendlyName TEXT,lastCounter INTEGER,uploadTimestamp INTEGER,tagUploadFlag " +
                    "INTEGER" + ")");
        }

        private void createTempTable(SQLiteDatabase tempDb) {
            tempDb.execSQL("CREATE TABLE IF NOT EXISTS tempData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT," + "Hum TEXT,recKey INTEGER,Temp TEXT,NdTs TEXT,NdBat TEXT,NdRssi TEXT" + ")");
        }

        private void createZmodTable(SQLiteDatabase zmodDb) {
            zmodDb.execSQL("CREATE TABLE IF NOT EXISTS zmodData(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nodeId TEXT,recKey INTEGER,NdTs TEXT,zMod TEXT,NdRssi TEXT" + ")");
        }

        /**
         * Synchronized, so two threads calling it first cannot build two helpers. Only the first
         * call reads the file name, and later preference changes do not take effect until the
         * process restarts.
         */
        public static synchronized DbHelper getInstance(final Context context) {

            if (instance == null) {
                AppPrefs mAppPrefs = new AppPrefs(context);
                String fileName = AppPrefs.getString(AppPrefs.DB_NAME_KEY);
                // A missing or empty stored name falls back to iotNetworkData.
                if (fileName == null || fileName.equals("")) {
                    instance = new DbHelper(context.getApplicationContext(), "iotNetworkData");
                } else {
                    // The helper keeps the application context, not the caller's own Context, so
                    // the helper's lifetime is not tied to the component that asked for it.
                    instance = new DbHelper(context.getApplicationContext(), fileName);

                }
            }

            return instance;
        }

        /**
         * Called by SQLiteOpenHelper inside its own transaction, and only when the file has no
         * version yet. The constructor's create calls then find every table already present.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            createSensorTable(db);
            createShockTable(db);
            createBmpTable(db);
            createMxShockTable(db);
            createLocationTable(db);
            createSbmTable(db);
            createDoorStatusTable(db);
            createPostMessageTable(db);
            createTagLogTable(db);
            createMTagScanTable(db);
            createMTagRawTable(db);
            createAccelerometerTable(db);
            createInternalTempTable(db);
            createTempTable(db);
            createLightTable(db);
            createEmonTable(db);
            createProbeTable(db);
            createMxExceptionTable(db);
            createMxTempTable(db);
            createRawShockTable(db);
            createGyroTable(db);
            createZmodTable(db);
            createMxHopTable(db);
            createMxHopPwTable(db);
            createHopScanTable(db);
            createMotionTable(db);
            createCharFeedTable(db);
            createMxZoneTable(db);

        }

        /**
         * Runs inside SQLiteOpenHelper's version transaction when the stored version is lower than
         * 70. Every data table is dropped, including queued post messages and tag logs.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            try {
                // The drop is skipped when the integrity check fails, and the tables are left as
                // they were.
                if (db != null && db.isDatabaseIntegrityOk()) {
                    db.execSQL("DROP TABLE IF EXISTS sensorData");
                    db.execSQL("DROP TABLE IF EXISTS shockData");
                    db.execSQL("DROP TABLE IF EXISTS MXShockData");
                    db.execSQL("DROP TABLE IF EXISTS locationData");
                    db.execSQL("DROP TABLE IF EXISTS sbmData");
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
                    db.execSQL("DROP TABLE IF EXISTS gyroData");
                    db.execSQL("DROP TABLE IF EXISTS zmodData");
                    db.execSQL("DROP TABLE IF EXISTS MXHop");
                    db.execSQL("DROP TABLE IF EXISTS MXHopPw");
                    db.execSQL("DROP TABLE IF EXISTS MotionData");
                    db.execSQL("DROP TABLE IF EXISTS hopScanData");
                    db.execSQL("DROP TABLE IF EXISTS charFeedData");
                    db.execSQL("DROP TABLE IF EXISTS MXZone");


                    onCreate(db);
                } else {
                    Log.d("dbUpgrade", "null");
                }
            } catch (SQLiteCantOpenDatabaseException mSQLiteCantOpenDB) {
                Log.e("database exception82", mSQLiteCantOpenDB.toString());
                IotDatabase.getLog().error("database exception1:" + mSQLiteCantOpenDB.toString());
            } catch (SQLiteException mSQLiteException) {
                Log.e("database exception82", mSQLiteException.toString());
                IotDatabase.getLog().error("database exception1:" + mSQLiteException.toString());
            } catch (RuntimeException mRunTimeException) {
                Log.e("database exception82", mRunTimeException.toString());
                IotDatabase.getLog().error("database exception2:" + mRunTimeException.toString());
                Log.e("database exception13", mRunTimeException.toString());
            } catch (Exception mException) {
                Log.e("database exception82", "2" + mException.toString());
                IotDatabase.getLog().error("database exception4:" + mException.toString());
                Log.e("database exception3", "2" + mException.toString());
            }
        }
    }

}
