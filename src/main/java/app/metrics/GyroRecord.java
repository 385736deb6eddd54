package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of gyroData. The store reads its columns through these accessors: accountId is the tag
 * (nodeId), displayName the time (NdTs), phone, country and timezone the gyroscope's x, y and z
 * (GyroX, GyroY, GyroZ), and lastLogin the record key (recKey).
 * Parcelable; write and read cover the same eleven fields in one order: three
 * strings, loginCount, three longs, then four strings.
 */
public class GyroRecord implements Parcelable {

    public String accountId;
    public String displayName;
    public String email;
    public int loginCount;
    public long lastLogin;
    public long createdAt;
    public long updatedAt;
    public String avatarUrl;
    public String phone;
    public String country;
    public String timezone;

    public GyroRecord() {}

    /**
     * Must mirror writeToParcel exactly. Inserting a field in only one of the two shifts every
     * field after it.
     */
    public GyroRecord(Parcel in) {
        accountId = in.readString();
        displayName = in.readString();
        email = in.readString();
        loginCount = in.readInt();
        lastLogin = in.readLong();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        avatarUrl = in.readString();
        phone = in.readString();
        country = in.readString();
        timezone = in.readString();

    }

    public String getAccountId() {
        return accountId;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }


    @Override
    public int describeContents() {
        return 0;
    }



    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }



    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * writeString and readString accept null, so string fields may be null both before and after
     * parcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(accountId);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeInt(loginCount);
        dest.writeLong(lastLogin);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(avatarUrl);
        dest.writeString(phone);
        dest.writeString(country);
        dest.writeString(timezone);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public GyroRecord createFromParcel(Parcel in) {
            return new GyroRecord(in);
        }

        @Override
        public GyroRecord[] newArray(int size) {
            return new GyroRecord[size];
        }
    };

}
