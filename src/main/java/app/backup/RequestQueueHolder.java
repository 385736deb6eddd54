/*
 * Provides one process-wide Volley RequestQueue, created from the application context of the first
 * context passed to getInstance. CloudUploader's sendSync and sendAsync add their requests here.
 */
package app.backup;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {
    private RequestQueue requestQueue;
    private static RequestQueueHolder instance;
    private static Context appContext;

    private RequestQueueHolder(Context c) {
        // Static and set only when the single instance is built, so contexts passed to later
        // getInstance calls are ignored.
        appContext = c;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized RequestQueueHolder getInstance(Context c) {
        if (instance == null) {
            instance = new RequestQueueHolder(c);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Goes through getRequestQueue, so the queue is rebuilt if it is null.
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
