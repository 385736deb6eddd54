package app.metrics;

/**
 * Row of MotionData as getMotionRecords reads it.
 */
public class MotionRecord2 {

    public String nodeId;
    public String timestamp;
    public long counter;
    public long recKey;

    public MotionRecord2() {}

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
