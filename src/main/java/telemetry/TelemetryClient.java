/*
 * API client that sends telemetry records. It is registered under the "ClientTelemetry.API"
 * descriptor, built once in the static block. sendTelemetry wraps a record in a
 * TelemetryTaskCallback, requires the telemetry feature, and submits it as a write call. The
 * returned ResultTask completes when the callback sets its result.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import features.TelemetryFeatures;

import googleapi.ApiClient;
import googleapi.ApiDescriptor;

import service.TelemetryConfig;
import service.TelemetryRecord;
import service.TelemetrySender;

import tasks.ResultTask;

public final class TelemetryClient extends ApiClient implements
        TelemetrySender {
    public static final int DEFAULT_FLAGS;
    private static final ApiDescriptor.Key clientKey;
    private static final ApiDescriptor.ClientFactory clientFactory;
    private static final ApiDescriptor API;

    static {
        DEFAULT_FLAGS = 0;
        clientKey = new ApiDescriptor.Key<>();
        clientFactory = new TelemetryClientFactory();
        API = new ApiDescriptor("ClientTelemetry.API", clientFactory, clientKey);
    }
    public TelemetryClient(Context context, TelemetryConfig config) {
        super(context, API, config, ApiClient.Settings.DEFAULT);
    }

    @Override
    public final ResultTask<Void> sendTelemetry(TelemetryRecord telemetryData) {
        TaskApiCall.Builder<Void> builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.TELEMETRY_FEATURE);
        // With auto-resolution off, a missing feature is not resolved on the call's behalf.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryTaskCallback(telemetryData));
        return submitWrite(builder.build());
    }
}
