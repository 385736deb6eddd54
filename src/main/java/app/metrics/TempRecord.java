package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of tempData. The store reads and writes its columns through these accessors: title is the
 * tag (nodeId), artist the temperature (Temp), album the time (NdTs), genre the battery (NdBat),
 * checksum the humidity (Hum), path the signal (NdRssi) and duration the record key (recKey).
 * Has a Parcel constructor and CREATOR but does not implement Parcelable and has no writeToParcel
 * of its own.
 */
public class TempRecord {

    public String tagId;
    public String artist;
    public String album;
    public String path;
    public String genre;
    public String checksum;

    public int trackNumber;
    public long duration;
    public long size;
    public long modified;

    public String uri;

    public TempRecord() {}

    /**
     * Any writer must match this order: five strings, an int, three longs, then uri before
     * checksum, although checksum is declared earlier.
     */
    public TempRecord(Parcel in) {
        tagId = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        genre = in.readString();
        trackNumber = in.readInt();
        duration = in.readLong();
        size = in.readLong();
        modified = in.readLong();
        uri = in.readString();
        checksum = in.readString();

    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return tagId;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.tagId = title;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    // The parser's names for the values tempData holds: the tag (nodeId), temperature (Temp),
    // battery (NdBat), time (NdTs) and record key (recKey).
    public void setDeviceId(String deviceId) {
        this.tagId = deviceId;
    }

    public void setTemperature(String temperature) {
        this.artist = temperature;
    }

    public void setBattery(String battery) {
        this.genre = battery;
    }

    public void setTimestamp(String timestamp) {
        this.album = timestamp;
    }

    public void setDeltaTs(long deltaTs) {
        this.duration = deltaTs;
    }

    /**
     * createFromParcel delegates to the Parcel constructor, so that constructor's read order is
     * the whole layout contract.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TempRecord createFromParcel(Parcel in) {
            return new TempRecord(in);
        }

        public TempRecord[] newArray(int size) {
            return new TempRecord[size];
        }
    };

}
