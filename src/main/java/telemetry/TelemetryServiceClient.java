/*
 * Binds to the Google Play services telemetry service. The superclass connects using the start
 * action and service descriptor returned here and sends telemetryConfig as a Bundle of hints. It
 * then receives the binder wrapped as a TelemetryService.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import callbacks.ConnectionFailureListener;
import callbacks.ConnectionListener;

import common.ApiFeature;

import features.TelemetryFeatures;

import service.ClientConfig;
import service.ServiceClient;
import service.TelemetryConfig;

public final class TelemetryServiceClient extends ServiceClient {
    private final TelemetryConfig telemetryConfig;

    public TelemetryServiceClient(Context context, Looper looper, ClientConfig clientConfig, TelemetryConfig config, ConnectionListener connectedListener, ConnectionFailureListener failedListener) {
        super(context, looper, 270, clientConfig, connectedListener, failedListener);
        telemetryConfig = config;
    }

    @Override
    protected final Bundle getServiceHints() {
        return telemetryConfig.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean requiresGooglePlayServices() {
        // Returning true makes the connection depend on Google Play services being present.
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder gives a null interface instead of a proxy.
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // queryLocalInterface returns the service object itself when it lives in this process.
        // Otherwise a new TelemetryService is built on the binder and forwards calls through it.
        // The descriptor string must match the one getServiceDescriptor returns.
        return localInterface instanceof TelemetryService ? (TelemetryService) localInterface : new TelemetryService(binder);
    }

    @Override
    public final ApiFeature[] getRequiredFeatures() {
        return TelemetryFeatures.ALL_FEATURES;
    }
}
