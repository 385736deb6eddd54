/*
 * Subclasses supply the action, binder descriptor, hints and minimum Play services version, and
 * this class runs the bind. connect checks the Play services version when required, then binds;
 * onServiceConnected wraps the binder and posts onConnected, and any failure path goes through
 * fail, which clears the service, unbinds once and posts onConnectionFailed. Both listeners
 * therefore run on the looper passed in, never inside connect or a binder callback. isConnected
 * and getService read the one field that onServiceConnected sets and fail clears.
 */
package service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import callbacks.ConnectionFailureListener;
import callbacks.ConnectionListener;

import common.ApiFeature;

/**
 * A client of one bound service: binds to the service that getStartServiceAction() names (in
 * Google Play services when requiresGooglePlayServices()), turns the binder into the service
 * interface, and tells the listeners on its looper whether that worked.
 */
public abstract class ServiceClient {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final Handler handler;
    private final int serviceId;
    private final ClientConfig clientConfig;
    private final ConnectionListener connectedListener;
    private final ConnectionFailureListener failedListener;
    private IInterface service;
    /**
     * True from the bind attempt until fail unbinds; it keeps unbindService to a single call per
     * bind.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null wrapper is treated as a failed connection, so the fresh binding is undone by
            // fail.
            IInterface connected = createServiceInterface(binder);
            if (connected == null) {
                fail(new IllegalStateException("No service behind " + getStartServiceAction()));
                return;
            }
            service = connected;
            // The listener is posted rather than called, so it runs on the client's looper after
            // this callback returns.
            handler.post(connectedListener::onConnected);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A dropped connection fails the client; the waiting side then sees a
            // DeadObjectException cause.
            fail(new DeadObjectException());
        }
    };

    protected ServiceClient(Context context, Looper looper, int serviceId, ClientConfig clientConfig, ConnectionListener connectedListener, ConnectionFailureListener failedListener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.serviceId = serviceId;
        this.clientConfig = clientConfig;
        this.connectedListener = connectedListener;
        this.failedListener = failedListener;
    }

    /** Extras sent with the bind request. */
    protected abstract Bundle getServiceHints();

    /** The interface descriptor of the service's binder. */
    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract boolean requiresGooglePlayServices();

    /** The oldest Google Play services version that serves this client. */
    public abstract int getMinApkVersion();

    /** Wraps the service's binder; null when there is nothing to talk to. */
    protected abstract IInterface createServiceInterface(IBinder binder);

    public abstract ApiFeature[] getRequiredFeatures();

    public final void connect() {
        // The subclass's hints travel as extras on the bind intent.
        Intent intent = new Intent(getStartServiceAction()).putExtras(getServiceHints());
        if (requiresGooglePlayServices()) {
            int version;
            try {
                version = context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package reads as version -1, which fails the check below for any
                // non-negative minimum.
                version = -1;
            }
            if (version < getMinApkVersion()) {
                // Fails before any bind, so bound stays false and nothing needs unbinding.
                handler.post(() -> failedListener.onConnectionFailed(new IllegalStateException("Google Play services " + getMinApkVersion() + " or newer is needed")));
                return;
            }
            // Pins the intent to the Play services package so no other app can answer the action.
            intent.setPackage(PLAY_SERVICES_PACKAGE);
        }
        // Set before bindService so that fail unbinds even when bindService returns false.
        bound = true;
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            fail(new IllegalStateException("Nothing serves " + getStartServiceAction()));
        }
    }

    public final boolean isConnected() {
        // True only between a successful onServiceConnected and the next fail.
        return service != null;
    }

    public final IInterface getService() {
        return service;
    }

    private void fail(Exception cause) {
        service = null;
        // Guards against a second unbindService for the same connection, which Android rejects
        // with IllegalArgumentException.
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        handler.post(() -> failedListener.onConnectionFailed(cause));
    }
}
