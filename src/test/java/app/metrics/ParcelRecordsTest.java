/*
 * Checks the Parcelable contract of the metrics record classes. One test asserts that none of them
 * reports special contents. The other test writes a HopScanRecord with only a device name set to a
 * Parcel and reads it back, to prove that unset nullable fields survive the round trip.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRecordsTest {

    @Test
    public void recordsClaimNoFileDescriptors() {
        Parcelable[] records = {new GyroRecord(), new HopScanRecord(), new EmonRecord(), new MxZoneRecord(),
                new MxHopRecord(), new MxHopPwRecord(), new ZmodRecord()};
        for (Parcelable record : records) {
            // The simple class name is the failure message, so a failing record is named in the
            // report.
            assertEquals(record.getClass().getSimpleName(), 0, record.describeContents());
        }
    }

    @Test
    public void locRecordWithoutUploadBytesOrRetryCountParcels() {
        HopScanRecord record = new HopScanRecord();
        record.setDeviceName("C1:00:00:00:00:01");
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        // The position must be rewound to zero before reading, or the constructor would start
        // reading after the written data.
        parcel.setDataPosition(0);
        HopScanRecord read = new HopScanRecord(parcel);
        parcel.recycle();
        assertEquals("C1:00:00:00:00:01", read.getDeviceName());
        // Both fields were never set, so the read-back record must give null and not a default
        // such as 0.
        assertNull(read.getUploadBytes());
        assertNull(read.getRetryCount());
    }
}
