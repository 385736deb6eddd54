/*
 * Mutable holder for one smart-bike state report, in which every field is a String that stays null
 * until a setter assigns it. Several pairs of setters write the same field under two names, so
 * whichever of the pair runs last decides the stored value. Getters return fields as stored, with
 * no conversion.
 */
package app.metrics;

/**
 * Smart-bike state report, stored in sbmData. The service names the bike address, its state
 * bikeState, the parking location location and the phone location locationDetail; these are the
 * node id, SBMState, LastParkLoc and LocData the store reads.
 */
public class IotPacket {

    public String nodeId;
    public String sbmPrevState;
    public String sbmState;
    public String lastParkLoc;
    public String locData;
    public String timestamp;
    public String rssi;
    public String smoothedRssi;

    public IotPacket() {}

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Writes the same field as setNodeId, so if both are called, only the later value is kept.
     */
    public void setAddress(String address) {
        this.nodeId = address;
    }

    public String getSbmPrevState() {
        return sbmPrevState;
    }

    public void setSbmPrevState(String sbmPrevState) {
        this.sbmPrevState = sbmPrevState;
    }

    public String getSbmState() {
        return sbmState;
    }

    public void setSbmState(String sbmState) {
        this.sbmState = sbmState;
    }

    /**
     * Changes sbmState only and leaves sbmPrevState as it was, so recording a transition needs a
     * separate setSbmPrevState call.
     */
    public void setBikeState(String bikeState) {
        this.sbmState = bikeState;
    }

    public String getLastParkLoc() {
        return lastParkLoc;
    }

    public void setLastParkLoc(String lastParkLoc) {
        this.lastParkLoc = lastParkLoc;
    }

    /**
     * setLocation fills lastParkLoc while setLocationDetail fills locData, so swapping the two
     * would store the phone fix as the parking place.
     */
    public void setLocation(String location) {
        this.lastParkLoc = location;
    }

    public String getLocData() {
        return locData;
    }

    public void setLocData(String locData) {
        this.locData = locData;
    }

    public void setLocationDetail(String locationDetail) {
        this.locData = locationDetail;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    /**
     * Kept apart from rssi, so the raw and smoothed readings can be held side by side.
     */
    public void setSmoothedRssi(String smoothedRssi) {
        this.smoothedRssi = smoothedRssi;
    }
}
