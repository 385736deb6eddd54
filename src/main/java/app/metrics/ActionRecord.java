package app.metrics;

/**
 * Row of charFeedData: a characteristic value written to or read from a node.
 */
public class ActionRecord {

    public String actionName;
    public String actionType;
    public String charUuid;
    public String charValue;
    public String timestamp;
    public String nodeId;
    public String status;
    public int code;

    public ActionRecord() {}
}
