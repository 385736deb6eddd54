package app.metrics;

/**
 * Exception record of an MX tag, stored in MXException. The parser names the tag deviceId, the
 * exception exceptionType and the record key deltaTs; each reaches the field the store reads.
 */
public class MxExceptionRecord {

    public String nodeId;
    public long exception;
    public String timestamp;
    public long recKey;

    public MxExceptionRecord() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDeviceId(String deviceId) {
        this.nodeId = deviceId;
    }

    public long getException() {
        return exception;
    }

    public void setException(long exception) {
        this.exception = exception;
    }

    public void setExceptionType(long exceptionType) {
        this.exception = exceptionType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getRecKey() {
        return recKey;
    }

    public void setRecKey(long recKey) {
        this.recKey = recKey;
    }

    public void setDeltaTs(long deltaTs) {
        this.recKey = deltaTs;
    }
}
