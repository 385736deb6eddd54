package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of mxHopPw, parcelable. The store fills it through these accessors: sensorId is the tag
 * (nodeId), unit the scan (ScanId), endTime ExcCount, sensorName effRssi, label the time (NdTs),
 * sampleCount the counter and startTime the record key (recKey). writeToParcel and the Parcel constructor share one
 * field order, which differs from declaration order.
 */
public class MxHopPwRecord implements Parcelable {


    public String sensorName;
    public String unit;
    public String sensorId;

    public String label;

    public long startTime;
    public long endTime;
    public long sampleCount;

    public MxHopPwRecord() {}

    /**
     * sensorId is read first, although sensorName and unit are declared before it. Then come label
     * and three longs.
     */
    public MxHopPwRecord(Parcel in) {
        sensorId = in.readString();
        sensorName = in.readString();
        unit = in.readString();
        label = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        sampleCount = in.readLong();
    }

    public String getSensorId() {
        return sensorId;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getSampleCount() {
        return sampleCount;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSensorName() {
        return sensorName;
    }

    public String getUnit() {
        return unit;
    }

    public String getLabel() {
        return label;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }


    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSampleCount(long sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Any change here must be mirrored in the Parcel constructor; the four strings precede the
     * three longs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(sensorId);
        dest.writeString(sensorName);
        dest.writeString(unit);
        dest.writeString(label);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(sampleCount);

    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MxHopPwRecord createFromParcel(Parcel in) {
            return new MxHopPwRecord(in);
        }

        @Override
        public MxHopPwRecord[] newArray(int size) {
            return new MxHopPwRecord[size];
        }
    };

}
