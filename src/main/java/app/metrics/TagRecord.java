package app.metrics;

/**
 * First reading seen from a tag that is connected in syncMode 6.
 */
public class TagRecord {

    public String timestamp;
    public String reading;

    public TagRecord() {}

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setReading(String reading) {
        this.reading = reading;
    }
}
