/*
 * Turns stored sensor rows into JSON upload messages and queues a tag-log message.
 * buildUploadPayloads reads each IotDatabase table in a fixed order and turns every record into a
 * JSON object with row or shockRow. It passes each table's array to add, which wraps it in a
 * gateway header from the MetricsSnapshot and appends it only when the array holds rows.
 * exportTaglogs looks up the stored tag log of each tag listed in preferences. It saves one
 * message through savePostMessage instead of returning it. Both public methods open their own
 * IotDatabase from the given Context.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.MTagColumns;
import app.database.IotDatabase;
import app.metrics.GyroRecord;
import app.metrics.ActionRecord;
import app.metrics.AlarmEventRecord;
import app.metrics.CounterRecord;
import app.metrics.DoorRecord;
import app.metrics.EventRecord;
import app.metrics.TempRecord;
import app.metrics.TagLog;
import app.metrics.InternalTempRecord;
import app.metrics.IotPacket;
import app.metrics.JsonRecord;
import app.metrics.HopScanRecord;
import app.metrics.LocationData;
import app.metrics.MTagScanData;
import app.metrics.MetricsSnapshot;
import app.metrics.MotionRecord;
import app.metrics.MotionDataRecord;
import app.metrics.MxExceptionRecord;
import app.metrics.MxShockRecord;
import app.metrics.MxZoneRecord;
import app.metrics.MxHopRecord;
import app.metrics.MxHopPwRecord;
import app.metrics.SensorRecord;
import app.metrics.ShockReading;
import app.metrics.EmonRecord;
import app.metrics.ShTagRecord;
import app.metrics.ZmodRecord;
import app.tagbox.AppUtils;
import prefs.AppPrefs;

/**
 * Builds the upload messages from the stored data. Each IotDatabase table that holds rows is
 * drained into one message {GwId, GwTs, GwBat, GwChrg, GwAppVer, GwNetInfo, Data: {table: [rows]}},
 * each row keyed by the table's column names.
 */
public class PayloadBuilder {

    /**
     * Returns the messages in table order, at most one per table. If only sensorData and lightData
     * hold records, the list holds two messages, sensorData first. A table with no records adds
     * nothing, so an empty list means no table had rows or a JSONException came before any message
     * was added.
     */
    public static List<JSONObject> buildUploadPayloads(Context context, MetricsSnapshot metrics) {
        List<JSONObject> payloads = new ArrayList<>();
        IotDatabase db = new IotDatabase(context);
        // One try covers every table, so a JSONException from any row or header skips all
        // remaining tables. The list then keeps only the messages added before it.
        try {
            JSONArray rows = new JSONArray();
            // Each row pairs a column name with a getter. A getter that returns null leaves that
            // column out of the row object rather than writing JSON null.
            for (MTagScanData r : db.getMTagScanRecords())
                rows.put(row("nodeId", r.getNodeId(), "Temp", r.getTemp(), "Intensity", r.getIntensity(), "NdTs", r.getTimestamp(), "NdBat", r.getBattery(),
                        MTagColumns.COUNTER_COLUMN, r.getCounter(), "Lat", r.getLatitude(), "Long", r.getLongitude(), "Accu", r.getAccuracy(), "NdRssi", r.getRssi(), "recKey", r.getRecKey()));
            add(payloads, metrics, "mTagScanData", rows);

            // Each table starts from a fresh array, so no row carries over into the next table's
            // message.
            rows = new JSONArray();
            for (SensorRecord r : db.getSensorRecords())
                rows.put(row("nodeId", r.getNodeId(), "Temp", r.getTemp(), "Hum", r.getHumidity(), "NdTs", r.getTimestamp(), "NdBat", r.getBattery(), "NdRssi", r.getRssi(), "recKey", r.getRecKey()));
            add(payloads, metrics, "sensorData", rows);

            // shockData and MXShockData both go through shockRow, so the two tables always have
            // the same column set.
            rows = new JSONArray();
            for (ShTagRecord r : db.getShockRecords())
                rows.put(shockRow(r));
            add(payloads, metrics, "shockData", rows);

            rows = new JSONArray();
            for (MxShockRecord r : db.getMxShockRecords())
                rows.put(shockRow(r));
            add(payloads, metrics, "MXShockData", rows);

            rows = new JSONArray();
            for (EventRecord r : db.getRawShockRecords())
                rows.put(row("nodeId", r.getNodeId(), "AccEnc", r.getAccEnc(), "NdTs", r.getTimestamp(), "recKey", r.getRecKey(), "Samples", r.getSamples(), "isEvt", r.getIsEvt(),
                        "StdDevAccel", r.getStdDevAccel(), "AmpAccelX", r.getAmpAccelX(), "AmpAccelY", r.getAmpAccelY(), "AmpAccelZ", r.getAmpAccelZ(),
                        "StAccX", r.getStAccX(), "StAccY", r.getStAccY(), "StAccZ", r.getStAccZ(), "EnAccX", r.getEnAccX(), "EnAccY", r.getEnAccY(), "EnAccZ", r.getEnAccZ(), "LnEnc", r.getLnEnc()));
            add(payloads, metrics, "RawShockData", rows);

            rows = new JSONArray();
            // locationData rows have no nodeId or recKey column, unlike the tag tables around it.
            for (LocationData r : db.getLocationRecords())
                rows.put(row("Lat", r.getLatitude(), "Long", r.getLongitude(), "NdTs", r.getTimestamp(), "Accu", r.getAccuracy(), "Prov", r.getProvider(), "Spd", r.getSpeed()));
            add(payloads, metrics, "locationData", rows);

            rows = new JSONArray();
            for (DoorRecord r : db.getLightRecords())
                rows.put(row("nodeId", r.getNodeId(), "Intensity", r.getIntensity(), "Vth", r.getVth(), "trigger", r.getTrigger(), "isEvt", r.getIsEvt(), "NdTs", r.getTimestamp(),
                        "NdBat", r.getBattery(), "NdRssi", r.getRssi(), "range", r.getRange(), "recKey", r.getRecKey()));
            add(payloads, metrics, "lightData", rows);

            rows = new JSONArray();
            for (InternalTempRecord r : db.getInternalTempRecords())
                rows.put(row("nodeId", r.getNodeId(), "Temp", r.getTemp(), "NdTs", r.getTimestamp(), "NdBat", r.getBattery(), "NdRssi", r.getRssi(), "recKey", r.getRecKey()));
            add(payloads, metrics, "internalTempData", rows);

            rows = new JSONArray();
            for (AlarmEventRecord r : db.getBmpRecords())
                rows.put(row("nodeId", r.getNodeId(), "Temp", r.getTemp(), "NdTs", r.getTimestamp(), "Hum", r.getHumidity(), "Pressure", r.getPressure(), "NdRssi", r.getRssi(), "recKey", r.getRecKey()));
            add(payloads, metrics, "mxBMPData", rows);

            rows = new JSONArray();
            for (MotionRecord r : db.getMxTempRecords())
                rows.put(row("nodeId", r.getNodeId(), "Temp", r.getTemp(), "NdTs", r.getTimestamp(), "Hum", r.getHumidity(), "NdRssi", r.getRssi(), "recKey", r.getRecKey()));
            add(payloads, metrics, "mxTempData", rows);

            rows = new JSONArray();
            for (CounterRecord r : db.getProbeRecords())
                rows.put(row("nodeId", r.getNodeId(), "Temp", r.getTemp(), "NdTs", r.getTimestamp(), "Hum", r.getHumidity(), "NdRssi", r.getRssi(), "recKey", r.getRecKey()));
            add(payloads, metrics, "probeData", rows);

            rows = new JSONArray();
            for (TempRecord r : db.getTempRecords())
                rows.put(row("nodeId", r.getTitle(), "Temp", r.getArtist(), "NdTs", r.getAlbum(), "NdBat", r.getGenre(), "Hum", r.getChecksum(), "NdRssi", r.getPath(), "recKey", r.getDuration()));
            add(payloads, metrics, "tempData", rows);

            rows = new JSONArray();
            // MotionData reads the record's public fields directly; the other tables use getters.
            for (MotionDataRecord r : db.getMotionRecords())
                rows.put(row("nodeId", r.nodeId, "NdTs", r.timestamp, MTagColumns.COUNTER_COLUMN, r.counter, "recKey", r.recKey));
            add(payloads, metrics, "MotionData", rows);

            rows = new JSONArray();
            for (MxExceptionRecord r : db.getMxExceptionRecords())
                rows.put(row("nodeId", r.getNodeId(), "Exception", r.getException(), "NdTs", r.getTimestamp(), "recKey", r.getRecKey()));
            add(payloads, metrics, "MXException", rows);

            rows = new JSONArray();
            // MXHop and MXZone rows use the same getters under the same column names, so their
            // messages differ only in the table key.
            for (MxHopRecord r : db.getMxHopRecords())
                rows.put(row("nodeId", r.getOrderId(), "ScanId", r.getProductCode(), "effRssi", r.getCustomerName(), "minRssi", r.getShippingCode(), "maxRssi", r.getTrackingNumber(),
                        "NdTs", r.getCategory(), "StTs", r.getNote(), "recKey", r.getOrderTime()));
            add(payloads, metrics, "MXHop", rows);

            rows = new JSONArray();
            for (MxZoneRecord r : db.getMxZoneRecords())
                rows.put(row("nodeId", r.getOrderId(), "ScanId", r.getProductCode(), "effRssi", r.getCustomerName(), "minRssi", r.getShippingCode(), "maxRssi", r.getTrackingNumber(),
                        "NdTs", r.getCategory(), "StTs", r.getNote(), "recKey", r.getOrderTime()));
            add(payloads, metrics, "MXZone", rows);

            rows = new JSONArray();
            for (MxHopPwRecord r : db.getMxHopPwRecords())
                rows.put(row("nodeId", r.getSensorId(), "ScanId", r.getUnit(), "ExcCount", r.getEndTime(), "effRssi", r.getSensorName(), "NdTs", r.getLabel(),
                        MTagColumns.COUNTER_COLUMN, r.getSampleCount(), "recKey", r.getStartTime()));
            add(payloads, metrics, "MXHopPw", rows);

            rows = new JSONArray();
            for (HopScanRecord r : db.getHopScanRecords())
                rows.put(row("nodeId", r.getDeviceName(), "ExcCount", r.getUploadBytes(), "NdTs", r.getOsName(), "NdBat", r.getAppId(), "Lat", r.getLatitude(), "Long", r.getLongitude(),
                        "Accu", r.getAccuracy(), "NdRssi", r.getBuildId(), "recKey", r.getStartedAt(), MTagColumns.COUNTER_COLUMN, r.getRetryCount()));
            add(payloads, metrics, "hopScanData", rows);

            rows = new JSONArray();
            for (EmonRecord r : db.getEmonRecords())
                rows.put(row("nodeId", r.getSessionId(), "NdTs", r.getDeviceModel(), "ClAmp1", r.getNetworkType(), "ClAmp2", r.getSignalLevel(), "ClAmp3", r.getRegion(), "recKey", r.getStartTime()));
            add(payloads, metrics, "emonData", rows);

            rows = new JSONArray();
            for (GyroRecord r : db.getGyroRecords())
                rows.put(row("nodeId", r.getAccountId(), "NdTs", r.getDisplayName(), "GyroX", r.getPhone(), "GyroY", r.getCountry(), "GyroZ", r.getTimezone(), "recKey", r.getLastLogin()));
            add(payloads, metrics, "gyroData", rows);

            rows = new JSONArray();
            for (ZmodRecord r : db.getZmodRecords())
                rows.put(row("nodeId", r.getUploadId(), "NdTs", r.getFileName(), "zMod", r.getRemoteUrl(), "recKey", r.getCreatedAt()));
            add(payloads, metrics, "zmodData", rows);

            // sbmData rows carry no recKey column.
            rows = new JSONArray();
            for (IotPacket r : db.getSbmRecords())
                rows.put(row("nodeId", r.getNodeId(), "SBMPrevState", r.getSbmPrevState(), "SBMState", r.getSbmState(), "LastParkLoc", r.getLastParkLoc(), "NdTs", r.getTimestamp(),
                        "NdRssi", r.getRssi(), "LocData", r.getLocData()));
            add(payloads, metrics, "sbmData", rows);

            rows = new JSONArray();
            // code is an int, so it is boxed and always present in the row, while the String
            // fields drop out when null.
            for (ActionRecord r : db.getCharFeedRecords())
                rows.put(row("actionName", r.actionName, "actionType", r.actionType, "char_uuid", r.charUuid, "char_value", r.charValue, "NdTs", r.timestamp, "nodeId", r.nodeId,
                        "status", r.status, "code", r.code));
            add(payloads, metrics, "charFeedData", rows);
        } catch (JSONException e) {
            Log.e("payloadBuilder", e.toString());
        }
        return payloads;
    }

    /**
     * Hands the tag logs on: one message with the tagLogData row of every whitelisted tag is
     * queued in postMessageData, which the next upload sends.
     */
    public static void exportTaglogs(Context context) {
        IotDatabase db = new IotDatabase(context);
        try {
            // The tag list is the JSON array stored under TAGS_KEY. Each element must be an object
            // with a deviceId string, or getJSONObject or getString throws and nothing is saved.
            JSONArray tags = new JSONArray(AppPrefs.getString(context, AppPrefs.TAGS_KEY));
            JSONArray rows = new JSONArray();
            for (int i = 0; i < tags.length(); i++) {
                // A tag with no stored log is skipped. Three listed tags with one stored log give
                // a single row.
                TagLog log = db.getTagLog(tags.getJSONObject(i).getString("deviceId"));
                if (log != null)
                    rows.put(row("nodeId", log.nodeId, "lastCounter", log.counter, "uploadTimestamp", log.timestamp, "tagUploadFlag", log.uploadFlag));
            }
            // The message is built only after the loop and only when some tag had a log. An
            // exception partway through leaves no partial message stored.
            if (rows.length() > 0) {
                JSONObject message = new JSONObject();
                // Unlike add's header, this message carries only GwId, GwTs and Data, and the
                // gateway id comes from preferences rather than a MetricsSnapshot.
                message.put("GwId", AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID));
                message.put("GwTs", AppUtils.timestampOrEmpty());
                message.put("Data", new JSONObject().put("tagLogData", rows));
                db.savePostMessage(new JsonRecord(message.toString()), context);
            }
        } catch (JSONException e) {
            // Logged at debug level, so a malformed tag list only means no tag-log message is
            // stored this time.
            Log.d("exportTaglogs", e.toString());
        }
    }

    private static void add(List<JSONObject> payloads, MetricsSnapshot metrics, String table, JSONArray rows) throws JSONException {
        // Empty tables are skipped, so no upload message ever carries an empty row array.
        if (rows.length() == 0) {
            return;
        }
        JSONObject message = new JSONObject();
        message.put("GwId", metrics.getGatewayId());
        message.put("GwTs", AppUtils.timestampOrEmpty());
        message.put("GwBat", metrics.getBatteryLevel());
        message.put("GwChrg", metrics.isCharging());
        // putOpt leaves GwAppVer and GwNetType out when they are null. GwNetInfo is always present
        // and set to JSON null when there are no extras.
        message.putOpt("GwAppVer", metrics.getAppVersion());
        message.putOpt("GwNetType", metrics.getNetworkType());
        message.put("GwNetInfo", metrics.getExtras() == null ? JSONObject.NULL : metrics.getExtras());
        // Data holds a single key, the table name, so each message covers exactly one table.
        message.put("Data", new JSONObject().put(table, rows));
        payloads.add(message);
    }

    /** A row from column/value pairs; null values are left out. */
    private static JSONObject row(Object... columnsAndValues) throws JSONException {
        JSONObject row = new JSONObject();
        // Arguments alternate name and value. Names must be Strings, and an odd count would index
        // past the end of the array. putOpt skips a pair whose value is null, so row("a", 1, "b",
        // null) yields {"a":1}. A later pair with the same name overwrites an earlier one.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.putOpt((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static JSONObject shockRow(ShockReading r) throws JSONException {
        // ShTagRecord and MxShockRecord are both passed here as ShockReading, so a column added to
        // this list appears in both shockData and MXShockData.
        return row("nodeId", r.getNodeId(), "Samples", r.getSamples(), "isEvt", r.getIsEvt(), "StdDev", r.getStdDev(), "StdDevX", r.getStdDevX(),
                "StdDevY", r.getStdDevY(), "StdDevZ", r.getStdDevZ(), "AmpJerkX", r.getAmpJerkX(), "AmpJerkY", r.getAmpJerkY(), "AmpJerkZ", r.getAmpJerkZ(),
                "NdTs", r.getTimestamp(), "NdBat", r.getBattery(), "NdRssi", r.getRssi(), "StAccX", r.getStAccX(), "StAccY", r.getStAccY(),
                "StAccZ", r.getStAccZ(), "EnAccX", r.getEnAccX(), "EnAccY", r.getEnAccY(), "EnAccZ", r.getEnAccZ(), "recKey", r.getRecKey());
    }
}
