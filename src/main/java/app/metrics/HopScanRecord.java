package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of hopScanData, parcelable. The store fills it through these accessors: deviceName is the
 * tag (nodeId), uploadBytes ExcCount, osName the time (NdTs), appId the battery (NdBat), buildId
 * the signal (NdRssi), startedAt the record key (recKey), and latitude, longitude and accuracy the
 * position (Lat, Long, Accu). After unparcelling, latitude, longitude and accuracy are always
 * null, while uploadBytes and retryCount come back as written, null included.
 */
public class HopScanRecord implements Parcelable {


    public String deviceName;

    public String buildId;

    public String osName;

    public Double latitude;
    public Double longitude;
    public Double accuracy;

    public String appId;

    public int priority;

    public long startedAt;
    public long stoppedAt;
    public long lastSeen;

    public String carrier;
    public String ssid;

    public Long uploadBytes;

    public Integer retryCount;

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public Long getUploadBytes() {
        return uploadBytes;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public String getAppId() {
        return appId;
    }

    public String getOsName() {
        return osName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getBuildId() {
        return buildId;
    }


    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public void setUploadBytes(Long uploadBytes) {
        this.uploadBytes = uploadBytes;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public HopScanRecord() {}

    /**
     * osName is read before buildId, unlike the declaration order, to mirror writeToParcel.
     */
    public HopScanRecord(Parcel in) {

        deviceName = in.readString();
        osName = in.readString();
        buildId = in.readString();
        appId = in.readString();
        priority = in.readInt();
        startedAt = in.readLong();
        stoppedAt = in.readLong();
        lastSeen = in.readLong();
        carrier = in.readString();
        ssid = in.readString();

        // readValue gives back the boxed fields as written, null included.
        uploadBytes = (Long) in.readValue(Long.class.getClassLoader());
        retryCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // latitude, longitude and accuracy are not parcelled
        dest.writeString(deviceName);
        dest.writeString(osName);
        dest.writeString(buildId);
        dest.writeString(appId);
        dest.writeInt(priority);
        dest.writeLong(startedAt);
        dest.writeLong(stoppedAt);
        dest.writeLong(lastSeen);
        dest.writeString(carrier);
        dest.writeString(ssid);
        // uploadBytes and retryCount stay boxed, so a record that has neither set is written too.
        dest.writeValue(uploadBytes);
        dest.writeValue(retryCount);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HopScanRecord createFromParcel(Parcel in) {
            return new HopScanRecord(in);
        }

        @Override
        public HopScanRecord[] newArray(int size) {
            return new HopScanRecord[size];
        }
    };
}
