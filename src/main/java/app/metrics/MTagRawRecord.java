package app.metrics;

/**
 * A whole GATT packet kept as hex, stored in mTagRawData. The service names the tag macAddress, the
 * packet payload, its header, the gateway reference time and the tag time; these are the node id,
 * raw data (NdRw), tag type (TgTp), gateway epoch (GwEp) and node tick (NdTk) the store reads.
 */
public class MTagRawRecord {

    public String nodeId;
    public Long nodeTick;
    public Long gatewayEpoch;
    public String nodeRw;
    public String tagType;
    public String timestamp;
    public Integer source;

    public MTagRawRecord() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setMacAddress(String macAddress) {
        this.nodeId = macAddress;
    }

    public Long getNodeTick() {
        return nodeTick;
    }

    public void setTagTime(Long tagTime) {
        this.nodeTick = tagTime;
    }

    public Long getGatewayEpoch() {
        return gatewayEpoch;
    }

    public void setReferenceTime(Long referenceTime) {
        this.gatewayEpoch = referenceTime;
    }

    public String getNodeRw() {
        return nodeRw;
    }

    public void setPayload(String payload) {
        this.nodeRw = payload;
    }

    public String getTagType() {
        return tagType;
    }

    public void setHeader(String header) {
        this.tagType = header;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getSource() {
        return source;
    }
}
