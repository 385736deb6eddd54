package app.backup;

import android.content.Context;

import l1.n;
import l1.o_2;

import m1.r_2;

public class RequestQueueHolder {
    private o_2 requestQueue;
    private static RequestQueueHolder instance;
    private static Context appContext;

    private RequestQueueHolder(Context c) {
        appContext = c;
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueHolder getInstance(Context c) {
        if (instance == null) {
            instance = new RequestQueueHolder(c);
        }
        return instance;
    }

    public <T> void addToRequestQueue(n<T> req) {
        getRequestQueue().a(req);
    }

    public o_2 getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = r_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
