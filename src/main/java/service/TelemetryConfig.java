package service;

import android.os.Bundle;

/** Options of a telemetry client: the API name it logs under, or null. */
public final class TelemetryConfig {
    private final String api;

    public TelemetryConfig(String api) {
        this.api = api;
    }

    /** The options as sent with a connection to the service. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) {
            bundle.putString("api", api);
        }
        return bundle;
    }
}
