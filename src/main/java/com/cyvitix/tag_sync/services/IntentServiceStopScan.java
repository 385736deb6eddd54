/*
 * Turns the stop_scan action into a StopScan intent sent through the app's LocalBroadcast channel,
 * so receivers registered there for that action can react; other actions and null intents are
 * ignored.
 */
package com.cyvitix.tag_sync.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import broadcast.LocalBroadcast;

public class IntentServiceStopScan extends IntentService {

    public IntentServiceStopScan() {
        super("IntentServiceStopScan");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyvitix.intent.stop_scan".equals(action)) {
                Log.d("stoppingScan", "true");
                Intent stopIntent = new Intent("StopScan");
                LocalBroadcast.getInstance(this.getApplicationContext()).sendBroadcast(stopIntent);
            }
        }
    }
}
