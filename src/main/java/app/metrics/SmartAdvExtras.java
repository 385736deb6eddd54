/*
 * A Parcelable pair of a bike address and its signal strength. Its only constructor takes a
 * Parcel, so instances come from a Parcel through CREATOR, though the public fields can still be
 * changed afterwards.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Advertisement of a smart bike: its address and signal strength.
 */
public class SmartAdvExtras implements Parcelable {

    public String address;
    /**
     * An int here, unlike the string rssi in the tag records.
     */
    public int rssi;

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public SmartAdvExtras(Parcel in) {
        address = in.readString();
        rssi = in.readInt();
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(rssi);
    }

    public static final Creator<SmartAdvExtras> CREATOR = new Creator<SmartAdvExtras>() {
        @Override
        public SmartAdvExtras createFromParcel(Parcel in) {
            return new SmartAdvExtras(in);
        }

        @Override
        public SmartAdvExtras[] newArray(int size) {
            return new SmartAdvExtras[size];
        }
    };
}
