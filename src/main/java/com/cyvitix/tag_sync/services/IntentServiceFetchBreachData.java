package com.cyvitix.tag_sync.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.database.IotDatabase;
import app.database.SensorStore;

import org.json.JSONObject;

/**
 * Counts the stored readings between start_time and end_time (inclusive, "yyyy-MM-dd HH:mm:ss"
 * UTC, the form the readings' NdTs holds) that break the limits in breach_params, a JSON object
 * with temp_min, temp_max, humidity_min, humidity_max and shock_max. A missing limit is no limit.
 * Temperature and humidity come from the sensor store's tempData, shock (StdDev) from the
 * shockData where the gateway keeps shock readings (IotDatabase).
 */
public class IntentServiceFetchBreachData extends IntentService {

    public IntentServiceFetchBreachData() {
        super("IntentServiceFetchBreachData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyvitix.intent.fetch_breach_data".equals(action)) {
                String startTime = intent.getStringExtra("start_time");
                String endTime = intent.getStringExtra("end_time");
                JSONObject limits = new JSONObject();
                try {
                    limits = new JSONObject(intent.getStringExtra("breach_params"));
                } catch (Exception e) {
                }
                SQLiteDatabase db = SensorStore.SensorDbHelper.getInstance(this).getReadableDatabase();
                Intent broadcastIntent = new Intent("com.cyvitix.intent.breach");
                broadcastIntent.putExtra("temp_breach", countOutside(db, "tempData", "Temp", startTime, endTime,
                        limits.optDouble("temp_min", -Double.MAX_VALUE), limits.optDouble("temp_max", Double.MAX_VALUE)));
                broadcastIntent.putExtra("shock_breach", countOutside(IotDatabase.DbHelper.getInstance(this).getReadableDatabase(),
                        "shockData", "StdDev", startTime, endTime, -Double.MAX_VALUE, limits.optDouble("shock_max", Double.MAX_VALUE)));
                broadcastIntent.putExtra("humidity_breach", countOutside(db, "tempData", "Hum", startTime, endTime,
                        limits.optDouble("humidity_min", -Double.MAX_VALUE), limits.optDouble("humidity_max", Double.MAX_VALUE)));
                sendBroadcast(broadcastIntent);
            }
        }
    }

    /** Rows of table in [start, end] whose column holds a number below min or above max. */
    private static int countOutside(SQLiteDatabase db, String table, String column, String start, String end,
                            double min, double max) {
        return (int) DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM " + table + " WHERE NdTs BETWEEN ? AND ?"
                        + " AND (CAST(" + column + " AS REAL) < ? OR CAST(" + column + " AS REAL) > ?)",
                new String[] {start, end, String.valueOf(min), String.valueOf(max)});
    }
}
