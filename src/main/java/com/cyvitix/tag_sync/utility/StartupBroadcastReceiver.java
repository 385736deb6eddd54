package com.cyvitix.tag_sync.utility;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import ble.ParseScanResultTask;

/**
 * From Android O the scanners deliver their results by PendingIntent to this receiver (extra
 * "o-scan"). Each result is parsed by its own ParseScanResultTask.
 */
public class StartupBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("o-scan", false)) {
            return;
        }
        ArrayList<ScanResult> results =
                intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (results == null) {
            Log.d("oScan", "error " + intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1));
            return;
        }
        for (ScanResult result : results) {
            new ParseScanResultTask(result, context.getApplicationContext()).execute();
        }
    }
}
