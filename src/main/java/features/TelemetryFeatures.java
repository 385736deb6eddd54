package features;

import common.ApiFeature;

/** The features of the client telemetry service. */
public final class TelemetryFeatures {
    public static final ApiFeature TELEMETRY_FEATURE = new ApiFeature("client_telemetry_logging", 1L);
    public static final ApiFeature[] ALL_FEATURES = { TELEMETRY_FEATURE };

    private TelemetryFeatures() {
    }
}
