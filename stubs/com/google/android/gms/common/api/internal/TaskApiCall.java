// Stand-in for Google Play services' TaskApiCall (an AAR, not served): one call to run on a
// connected client, built with the features it needs and the code that runs it.
package com.google.android.gms.common.api.internal;

import callbacks.RemoteInvocation;
import common.ApiFeature;
import tasks.ResultSource;

public final class TaskApiCall<T> {
    private final RemoteInvocation runner;
    // Kept for the host, which matches them against what the service offers; a direct bind to
    // the service has no such exchange.
    private final ApiFeature[] features;
    private final boolean autoResolveMissingFeatures;

    private TaskApiCall(RemoteInvocation runner, ApiFeature[] features, boolean autoResolveMissingFeatures) {
        this.runner = runner;
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Runs the call on a connected client; the runner completes the source. */
    public void run(Object client, ResultSource<T> source) {
        runner.accept(client, source);
    }

    public static final class Builder<T> {
        private RemoteInvocation runner;
        private ApiFeature[] features;
        private boolean autoResolveMissingFeatures = true;

        public Builder<T> setFeatures(ApiFeature... features) {
            this.features = features;
            return this;
        }

        public Builder<T> setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
            this.autoResolveMissingFeatures = autoResolveMissingFeatures;
            return this;
        }

        public Builder<T> run(RemoteInvocation runner) {
            this.runner = runner;
            return this;
        }

        public TaskApiCall<T> build() {
            return new TaskApiCall<>(runner, features, autoResolveMissingFeatures);
        }
    }
}
