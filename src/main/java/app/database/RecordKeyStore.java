package app.database;

import android.content.Context;

import app.metrics.TagLog;

/**
 * Keeps, per tag, the last record key synced and the epoch time of that record, in IotDatabase's
 * tagLogData (one row per tag address). getRecordKey gives the row back as IotDatabase.getTagLog
 * does: the key in counter, the epoch time in timestamp, the address in nodeId.
 */
public class RecordKeyStore {

    private final IotDatabase database;

    public RecordKeyStore(Context context) {
        database = new IotDatabase(context);
    }

    /**
     * Progress of a GATT sync: the tag's address, its id, the last record key and its epoch time.
     */
    public void saveRecordKey(String address, Long tagId, int recordKey, long epochTime, int uploadFlag) {
        database.saveTagLog(address, String.valueOf(tagId), recordKey, epochTime, uploadFlag);
    }

    /**
     * A record key the server holds for a tag of the whitelist.
     */
    public void insertRecordKey(String deviceId, String clientId, int recordKey, long epochTime, int uploadFlag) {
        database.saveTagLog(deviceId, clientId, recordKey, epochTime, uploadFlag);
    }

    /**
     * A record key the server gives at the gateway's login; clearMdRecordKeys runs first, so the
     * server's list replaces the stored one.
     */
    public void insertMdRecordKey(String deviceId, String clientId, int recordKey, long epochTime, int uploadFlag) {
        database.saveTagLog(deviceId, clientId, recordKey, epochTime, uploadFlag);
    }

    public void clearMdRecordKeys() {
        database.clearTagLogData();
    }

    /**
     * Null when no key is stored for the address.
     */
    public TagLog getRecordKey(String address) {
        return database.getTagLog(address);
    }
}
