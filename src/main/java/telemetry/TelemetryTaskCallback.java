/*
 * Remote call body for one telemetry record. Given the connected client and a result source, it
 * logs the record through the client's TelemetryService, then completes the source with null.
 */
package telemetry;

import callbacks.RemoteInvocation;

import service.TelemetryRecord;

import tasks.ResultSource;

public final class TelemetryTaskCallback implements RemoteInvocation {
    public final TelemetryRecord record;

    public TelemetryTaskCallback(TelemetryRecord record) {
        this.record = record;
    }

    @Override
    public final void accept(Object client, Object source) {
        // reading the field makes sure TelemetryClient's static state is initialized
        int flags = TelemetryClient.DEFAULT_FLAGS;
        // Casts assume a TelemetryServiceClient whose service is a TelemetryService; any other
        // type throws ClassCastException.
        TelemetryService telemetryService = (TelemetryService) ((TelemetryServiceClient) client).getService();
        telemetryService.logTelemetry(record);
        ((ResultSource) source).setResult(null);
    }
}
