package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has a Parcel constructor and CREATOR but does not implement Parcelable, so it cannot be used
 * where a Parcelable is required.
 */
public class GeoRecord {

    public String cellId;
    public String lac;
    public int rssi;
    public long timestamp;
    public int batteryLevel;
    public int batteryTemp;
    public int batteryHealth;
    public String ssid;
    public String bssid;
    public String ipAddress;
    public String imei;


    public GeoRecord() {}

    /**
     * Whatever produces this parcel must use exactly this order: two strings, int, long, three
     * ints, four strings.
     */
    public GeoRecord(Parcel in) {
        cellId = in.readString();
        lac = in.readString();
        rssi = in.readInt();
        timestamp = in.readLong();
        batteryLevel = in.readInt();
        batteryTemp = in.readInt();
        batteryHealth = in.readInt();
        ssid = in.readString();
        bssid = in.readString();
        ipAddress = in.readString();
        imei = in.readString();
    }


    public int getBatteryLevel() {
        return batteryLevel;
    }


    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }


    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GeoRecord createFromParcel(Parcel in) {
            return new GeoRecord(in);
        }

        public GeoRecord[] newArray(int size) {
            return new GeoRecord[size];
        }
    };
}
