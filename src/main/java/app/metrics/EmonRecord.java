package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of emonData. The store reads and writes its columns through these accessors: sessionId is
 * the tag (nodeId), deviceModel the time (NdTs), osVersion the signal (NdRssi), networkType,
 * signalLevel and region the current, high peak and low peak readings (ClAmp1, ClAmp2, ClAmp3),
 * and startTime the record key (recKey).
 * Parcelable: writeToParcel and the Parcel constructor must list the same fields in
 * the same order and types. A mismatch at one position misreads every field after it.
 */
public class EmonRecord implements Parcelable {

    public String sessionId;
    public String userName;
    public String deviceModel;
    public String osVersion;
    public String carrier;
    public String networkType;
    public String signalLevel;
    public String region;

    public long startTime;
    public long endTime;
    public long duration;
    public int retryCount;

    public EmonRecord() {}

    /**
     * Reads in writeToParcel order, not declaration order. retryCount comes right after osVersion
     * and before the three longs, and the four network strings come last.
     */
    public EmonRecord(Parcel in) {
        sessionId = in.readString();
        userName = in.readString();
        deviceModel = in.readString();
        osVersion = in.readString();
        retryCount = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        duration = in.readLong();
        carrier = in.readString();
        networkType = in.readString();
        signalLevel = in.readString();
        region = in.readString();
    }


    public String getNetworkType() {
        return networkType;
    }

    public String getSignalLevel() {
        return signalLevel;
    }

    public String getRegion() {
        return region;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }


    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setSignalLevel(String signalLevel) {
        this.signalLevel = signalLevel;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }




    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    // The parser's names for the values emonData holds: the tag (nodeId), time (NdTs), record key
    // (recKey) and the current, high peak and low peak readings (ClAmp1, ClAmp2, ClAmp3).
    public void setDeviceId(String deviceId) {
        this.sessionId = deviceId;
    }

    public void setTimestamp(String timestamp) {
        this.deviceModel = timestamp;
    }

    public void setDeltaTs(long deltaTs) {
        this.startTime = deltaTs;
    }

    public void setTemperature(String temperature) {
        this.networkType = temperature;
    }

    public void setHighPeakTemp(String highPeakTemp) {
        this.signalLevel = highPeakTemp;
    }

    public void setLowPeakTemp(String lowPeakTemp) {
        this.region = lowPeakTemp;
    }

    /**
     * A new field needs its matching read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(userName);
        dest.writeString(deviceModel);
        dest.writeString(osVersion);
        dest.writeInt(retryCount);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(duration);
        dest.writeString(carrier);
        dest.writeString(networkType);
        dest.writeString(signalLevel);
        dest.writeString(region);

    }

    /**
     * The platform rebuilds instances through this; createFromParcel just delegates to the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public EmonRecord createFromParcel(Parcel in) {
            return new EmonRecord(in);
        }

        @Override
        public EmonRecord[] newArray(int size) {
            return new EmonRecord[size];
        }
    };
}
