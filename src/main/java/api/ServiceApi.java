package api;

import android.content.Context;
import android.os.Looper;

import common.ConnectionSettings;

/** The parts of a service API: its client, the options it is made with, and their factory. */
public final class ServiceApi {
    private ServiceApi() {
    }

    /** A client of the API's service. */
    public interface Client {
    }

    /** The options an API client is made with. */
    public interface Options {
    }

    /** Builds the API's client from the connection settings and the API's options. */
    public abstract static class ClientFactory {
        public abstract Client buildClient(Context context, Looper looper, ConnectionSettings settings, Object options, ApiConnection.Callbacks callback, ApiConnection.FailureListener failedListener);
    }
}
