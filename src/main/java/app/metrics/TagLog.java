package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of tagLogData: the tag (nodeId), its last record key (lastCounter), the epoch time of that
 * record (uploadTimestamp) and its upload flag (tagUploadFlag).
 * Has a Parcel constructor and CREATOR but does not implement Parcelable, so it cannot be used
 * where a Parcelable is required.
 */
public class TagLog {

    public String nodeId;
    public String lac;
    public int counter;
    public long timestamp;
    public int uploadFlag;
    public int batteryTemp;
    public int batteryHealth;
    public String ssid;
    public String bssid;
    public String ipAddress;
    public String imei;


    public TagLog() {}

    /**
     * Whatever produces this parcel must use exactly this order: two strings, int, long, three
     * ints, four strings.
     */
    public TagLog(Parcel in) {
        nodeId = in.readString();
        lac = in.readString();
        counter = in.readInt();
        timestamp = in.readLong();
        uploadFlag = in.readInt();
        batteryTemp = in.readInt();
        batteryHealth = in.readInt();
        ssid = in.readString();
        bssid = in.readString();
        ipAddress = in.readString();
        imei = in.readString();
    }


    public int getUploadFlag() {
        return uploadFlag;
    }


    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }


    public void setUploadFlag(int uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TagLog createFromParcel(Parcel in) {
            return new TagLog(in);
        }

        public TagLog[] newArray(int size) {
            return new TagLog[size];
        }
    };
}
