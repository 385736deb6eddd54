package service;

import tasks.ResultTask;

/** Sends telemetry records to the telemetry service. */
public interface TelemetrySender {
    ResultTask<Void> sendTelemetry(TelemetryRecord record);
}
