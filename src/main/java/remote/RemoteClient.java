package remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import api.ApiConnection;
import api.ServiceApi;

import common.ConnectionSettings;

/** The sign-in client: made from the connection settings and the options bundle taken from them. */
public class RemoteClient implements ServiceApi.Client {
    private final Context context;
    private final Looper looper;
    private final boolean requiresSignIn;
    private final ConnectionSettings settings;
    private final Bundle options;
    private final ApiConnection.Callbacks callbacks;
    private final ApiConnection.FailureListener failedListener;

    public RemoteClient(Context context, Looper looper, boolean requiresSignIn, ConnectionSettings settings, Bundle options, ApiConnection.Callbacks callbacks, ApiConnection.FailureListener failedListener) {
        this.context = context;
        this.looper = looper;
        this.requiresSignIn = requiresSignIn;
        this.settings = settings;
        this.options = options;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** The client's options as taken from the settings: the account it acts for. */
    public static Bundle optionsFrom(ConnectionSettings settings) {
        Bundle options = new Bundle();
        options.putParcelable("clientRequestedAccount", settings.getAccount());
        return options;
    }

    public Bundle getOptions() {
        return options;
    }
}
