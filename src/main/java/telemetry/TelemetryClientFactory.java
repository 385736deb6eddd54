/*
 * Binds TelemetryServiceClient to an ApiDescriptor. ApiClient calls buildClient when its first
 * call arrives, passing its own runWaiting and failWaiting as the connection listeners and the
 * options it was made with as the config, and connects the client this returns.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import callbacks.ConnectionFailureListener;
import callbacks.ConnectionListener;

import googleapi.ApiDescriptor;

import service.ClientConfig;
import service.TelemetryConfig;

/** Builds the TelemetryServiceClient of "ClientTelemetry.API" for a TelemetryClient's config. */
final class TelemetryClientFactory extends ApiDescriptor.ClientFactory<TelemetryServiceClient, TelemetryConfig> {
    @Override
    public TelemetryServiceClient buildClient(Context context, Looper looper, ClientConfig clientConfig, TelemetryConfig config, ConnectionListener connectedListener, ConnectionFailureListener failedListener) {
        return new TelemetryServiceClient(context, looper, clientConfig, config, connectedListener, failedListener);
    }
}
