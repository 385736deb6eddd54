package app.metrics;

/**
 * One message queued in postMessageData until it is posted. The hash of the message is the row's
 * key, so a message built from a payload carries that payload's own hash.
 */
public class JsonRecord {

    public String postMessage;
    public int hashCode;

    public JsonRecord() {}

    public JsonRecord(String postMessage) {
        this.postMessage = postMessage;
        this.hashCode = postMessage.hashCode();
    }

    public String getPostMessage() {
        return postMessage;
    }

    public void setPostMessage(String postMessage) {
        this.postMessage = postMessage;
    }

    public String getPayload() {
        return postMessage;
    }

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }
}
