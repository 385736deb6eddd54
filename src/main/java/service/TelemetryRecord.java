/*
 * Lets one telemetry report cross a Binder as a Parcelable. writeToParcel and CREATOR must handle
 * the fields in the same order, the version int and then the string list.
 */
package service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** One telemetry record: the telemetry config version and the method invocations it reports. */
public final class TelemetryRecord implements Parcelable {
    private final int configVersion;
    private final List<String> invocations;

    public TelemetryRecord(int configVersion, List<String> invocations) {
        this.configVersion = configVersion;
        this.invocations = invocations;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public List<String> getInvocations() {
        return invocations;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: int first, then the list. Changing one side alone
        // misreads every record.
        dest.writeInt(configVersion);
        dest.writeStringList(invocations);
    }

    public static final Creator<TelemetryRecord> CREATOR = new Creator<TelemetryRecord>() {
        @Override
        public TelemetryRecord createFromParcel(Parcel source) {
            int configVersion = source.readInt();
            // readStringList fills the list it is given, so a new empty one is passed in; the
            // record then owns that list.
            List<String> invocations = new ArrayList<>();
            source.readStringList(invocations);
            return new TelemetryRecord(configVersion, invocations);
        }

        @Override
        public TelemetryRecord[] newArray(int size) {
            return new TelemetryRecord[size];
        }
    };
}
