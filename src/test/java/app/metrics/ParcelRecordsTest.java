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
        Parcelable[] records = {new GyroRecord(), new LocRecord(), new EmonRecord(), new OrderRecord(),
                new OrderSummary(), new ReadingSummary(), new UploadRecord()};
        for (Parcelable record : records) {
            assertEquals(record.getClass().getSimpleName(), 0, record.describeContents());
        }
    }

    @Test
    public void locRecordWithoutUploadBytesOrRetryCountParcels() {
        LocRecord record = new LocRecord();
        record.setDeviceName("C1:00:00:00:00:01");
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LocRecord read = new LocRecord(parcel);
        parcel.recycle();
        assertEquals("C1:00:00:00:00:01", read.getDeviceName());
        assertNull(read.getUploadBytes());
        assertNull(read.getRetryCount());
    }
}
