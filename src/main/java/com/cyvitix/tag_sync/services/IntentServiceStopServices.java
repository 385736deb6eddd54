/*
 * Turns the stop_services action into a StopServices intent on the app's LocalBroadcast channel
 * for the receivers registered there; it stops nothing itself and ignores other actions and null
 * intents.
 */
package com.cyvitix.tag_sync.services;

import android.app.IntentService;
import android.content.Intent;

import broadcast.LocalBroadcast;

public class IntentServiceStopServices extends IntentService {

    public IntentServiceStopServices() {
        super("IntentServiceStopServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyvitix.intent.stop_services".equals(action)) {
                Intent stopIntent = new Intent("StopServices");
                LocalBroadcast.getInstance(this.getApplicationContext()).sendBroadcast(stopIntent);
            }
        }
    }
}
