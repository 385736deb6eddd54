/*
 * Runs one scan result through a fresh AdvertisementParser on an AsyncTask background thread. It
 * returns nothing and logs any exception instead of passing it on.
 */
package ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class ParseScanResultTask extends AsyncTask<Void, Void, Void> {

    // ScanResult
    public ScanResult scanResult;
    public Context context;

    // Constructor
    public ParseScanResultTask(ScanResult scanResult, Context context) {
        this.scanResult = scanResult;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            // A new parser for each result, so no parser state carries over between results.
            new AdvertisementParser(this.context).handleScanResult(this.scanResult);
        } catch (Exception dbE) {
            Log.d("db exception", dbE.toString());
        }
        return null;
    }
}
