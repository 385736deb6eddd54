package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of zmodData, parcelable. The store fills it through these accessors: uploadId is the tag
 * (nodeId), fileName the time (NdTs), remoteUrl the zMod value and createdAt the record key
 * (recKey). writeToParcel and the Parcel constructor must agree on order and
 * types, or every later field is misread.
 */
public class ZmodRecord implements Parcelable {

    public String uploadId;
    public String fileName;
    public String filePath;
    public String checksum;

    public int status;
    public long createdAt;
    public long updatedAt;
    public long fileSize;

    public String remoteUrl;

    public ZmodRecord() {}

    /**
     * Order is three strings, the status int, three longs, then checksum and remoteUrl. checksum
     * is declared before status but travels near the end.
     */
    public ZmodRecord(Parcel in) {
        uploadId = in.readString();
        fileName = in.readString();
        filePath = in.readString();
        status = in.readInt();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        fileSize = in.readLong();
        checksum = in.readString();
        remoteUrl = in.readString();
    }


    public String getUploadId() {
        return uploadId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }


    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * Adding a field means adding its read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(uploadId);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeInt(status);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeLong(fileSize);
        dest.writeString(checksum);
        dest.writeString(remoteUrl);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ZmodRecord createFromParcel(Parcel in) {
            return new ZmodRecord(in);
        }

        @Override
        public ZmodRecord[] newArray(int size) {
            return new ZmodRecord[size];
        }
    };

}
