/*
 * Checks on a background thread whether a TCP connection to the host and port stored in AppPrefs
 * opens within 20 seconds, then logs the result.
 */
package app.tagbox;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import prefs.AppPrefs;

public class PingTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    public Boolean doInBackground(Void... params) {
        String ipAddress = AppPrefs.getString(AppPrefs.KEY_PING_HOST);
        int port = AppPrefs.getInt(AppPrefs.KEY_PING_PORT);
        try {
            Socket sock = new Socket();
            // The connect is bounded by 20000 ms; an unresolvable host also ends up in the
            // IOException branch.
            sock.connect(new InetSocketAddress(ipAddress, port), 20000);
            sock.close();
            return true;
        } catch (IOException e) {
            //either connection timed out or the IP address does not reach a host.
            Log.d("ping", e.toString());
            return false;
        }
    }
    @Override
    protected void onPostExecute(Boolean response) {
        Log.d("fetchedValue", response+"");
    }
}
