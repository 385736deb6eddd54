/*
 * Carries a node's door status as three strings that can travel through a Parcel. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Door open/close report of a node, stored in doorStatusData.
 */
public class DoorActivityData implements Parcelable {

    public String nodeId;
    public String doorStatus;
    public String timestamp;

    public DoorActivityData() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public DoorActivityData(Parcel in) {
        nodeId = in.readString();
        doorStatus = in.readString();
        timestamp = in.readString();
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getDoorStatus() {
        return doorStatus;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeString(doorStatus);
        dest.writeString(timestamp);
    }

    /**
     * The platform needs this CREATOR to rebuild instances. createFromParcel reads through the
     * Parcel constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Creator<DoorActivityData> CREATOR = new Creator<DoorActivityData>() {
        @Override
        public DoorActivityData createFromParcel(Parcel in) {
            return new DoorActivityData(in);
        }

        @Override
        public DoorActivityData[] newArray(int size) {
            return new DoorActivityData[size];
        }
    };
}
