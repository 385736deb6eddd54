/*
 * Holds one location fix and carries it across an Android Parcel. writeToParcel and the Parcel
 * constructor walk the same six fields in one order: five strings, then the speed float. CREATOR
 * rebuilds an instance from that stream, and null text fields survive the round trip because
 * writeString and readString carry null.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location fix, stored in locationData. Coordinates and accuracy are kept as text; speed is a
 * number.
 */
public class LocationData implements Parcelable {

    public String latitude;
    public String longitude;
    public String accuracy;
    public String provider;
    public String timestamp;
    /**
     * A primitive float defaults to 0 when no setter runs and, unlike the text fields, cannot be
     * null.
     */
    public float speed;

    public LocationData() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public LocationData(Parcel in) {
        latitude = in.readString();
        longitude = in.readString();
        accuracy = in.readString();
        provider = in.readString();
        timestamp = in.readString();
        speed = in.readFloat();
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Text such as "3.5" becomes 3.5f. A null string or text like "fast" makes Float.parseFloat
     * throw, and speed then keeps its old value because the assignment never runs.
     */
    public void setSpeed(String speed) {
        this.speed = Float.parseFloat(speed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(accuracy);
        dest.writeString(provider);
        dest.writeString(timestamp);
        // Speed goes last as a raw float, so the reader must call readFloat only after the five
        // readString calls.
        dest.writeFloat(speed);
    }

    /**
     * Parcel unmarshalling looks up this static CREATOR to rebuild instances, and newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };
}
