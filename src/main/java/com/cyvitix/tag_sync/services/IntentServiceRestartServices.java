/*
 * Handles the restart_services action on the IntentService worker thread by cycling
 * GatewayService. A running gateway gets a stop request followed by a start request, and a stopped
 * one just gets started. Any other action, or a null intent, does nothing.
 */
package com.cyvitix.tag_sync.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.tagbox.AppUtils;

public class IntentServiceRestartServices extends IntentService {

    public IntentServiceRestartServices() {
        super("IntentServiceRestartServices");
    }

    /**
     * Running state comes from AppUtils.isServiceRunning. Both branches end with a start request,
     * so the gateway is asked to run whatever state it was in before.
     */
    private void restartGatewayService () {
        Log.d("IntentReceived", "RestartingGatewayService");
        if (AppUtils.isServiceRunning(this, GatewayService.class)) {
            Log.d("StoppingGateway", "true");
            Intent stopIntent = new Intent(this, GatewayService.class);
            stopService(stopIntent);

            Intent startIntent = new Intent(this.getApplicationContext(), GatewayService.class);
            this.startService(startIntent);
        } else {
            Log.d("startingStoppedGateway", "true");
            Intent startIntent = new Intent(this, GatewayService.class);
            this.startService(startIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyvitix.intent.restart_services".equals(action)) {
                restartGatewayService();
            }
        }
    }
}
