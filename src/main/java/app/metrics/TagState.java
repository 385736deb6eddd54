package app.metrics;

/**
 * Per-tag connection state. The gateway keeps the sync progress here (syncMode, the clock
 * references of the advertisement, the last record key and its epoch); the smart-bike service keeps
 * its connection state (state, counter, tick, payload).
 */
public class TagState {

    public String address;
    public Long tagId;
    public int syncMode;
    public Long referenceTime;
    public Long tagTime;
    public Integer lastRecordKey;
    public Long lastEpochTime;
    public int retries;

    public Integer state;
    public Integer counter;
    public Integer retryCount;
    public Integer type;
    public String payload;
    public Long tick;
}
