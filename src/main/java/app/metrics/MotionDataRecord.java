/*
 * Holder for one MotionData row with four public fields and setters only, so callers read the
 * fields directly. counter and recKey default to 0 and the strings to null.
 */
package app.metrics;

/**
 * Row of MotionData as getMotionRecords reads it.
 */
public class MotionDataRecord {

    public String nodeId;
    public String timestamp;
    public long counter;
    public long recKey;

    public MotionDataRecord() {}

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }
}
