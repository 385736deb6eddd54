/*
 * Runs Nordic DFU transfers as a service. It reports debug mode as on, and its notification opens
 * RootRedirectActivity.
 */
package com.cyvitix.tag_sync.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

import app.ble.RootRedirectActivity;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return RootRedirectActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
