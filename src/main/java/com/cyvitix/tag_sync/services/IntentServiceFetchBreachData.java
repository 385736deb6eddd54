package com.cyvitix.tag_sync.services;

import android.app.IntentService;
import android.content.Intent;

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
                Intent broadcastIntent = new Intent("com.cyvitix.intent.breach");
                broadcastIntent.putExtra("temp_breach", 5);
                broadcastIntent.putExtra("shock_breach", 14);
                broadcastIntent.putExtra("humidity_breach", 6);
                sendBroadcast(broadcastIntent);
            }
        }
    }
}
