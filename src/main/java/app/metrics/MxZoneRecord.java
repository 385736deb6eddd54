/*
 * Holds one MXZone row as public fields with plain accessors and moves it across a Parcel.
 * writeToParcel emits orderId, customerName, productCode, category, orderTime, shippingCode,
 * trackingNumber, totalAmount and note, and the Parcel constructor reads the same nine values back
 * in the same order. A fresh no-argument instance has every string null and both longs 0 until the
 * store sets them.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of MXZone, parcelable. The store fills it through these accessors: orderId is the tag
 * (nodeId), productCode the scan (ScanId), customerName effRssi, shippingCode minRssi,
 * trackingNumber maxRssi, category the time (NdTs), note StTs and orderTime the record key (recKey).
 * It has the same field layout and parcel format as MxHopRecord, but its CREATOR builds MxZoneRecord
 * instances.
 */
public class MxZoneRecord implements Parcelable {

    public String orderId;
    public String customerName;
    public String productCode;
    public String category;

    public long orderTime;
    public String shippingCode;

    public String trackingNumber;
    /**
     * Has no accessors; it is read and written only through the public field, yet it still travels
     * in the parcel.
     */
    public long totalAmount;
    public String note;


    public MxZoneRecord(){}

    /**
     * Must mirror writeToParcel value for value. Inserting a field in one method but not the other
     * makes, for instance, orderTime consume bytes meant for a string.
     */
    public MxZoneRecord(Parcel in) {
        orderId = in.readString();
        customerName = in.readString();
        productCode = in.readString();
        category = in.readString();
        orderTime = in.readLong();
        shippingCode = in.readString();
        trackingNumber = in.readString();
        totalAmount = in.readLong();
        note = in.readString();
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getShippingCode() {
        return shippingCode;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getCategory() {
        return category;
    }

    public String getNote() {
        return note;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    public void setShippingCode(String shippingCode) {
        this.shippingCode = shippingCode;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }



    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setCategory(String category) {
        this.category = category;
    }


    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(customerName);
        dest.writeString(productCode);
        dest.writeString(category);
        // orderTime is written as a long between the category and shippingCode strings, matching
        // the read side.
        dest.writeLong(orderTime);
        dest.writeString(shippingCode);
        dest.writeString(trackingNumber);
        dest.writeLong(totalAmount);
        dest.writeString(note);

    }

    /**
     * Rebuilds records from a Parcel. Because Creator is raw here, code going through the
     * interface receives Object and must cast to MxZoneRecord.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MxZoneRecord createFromParcel(Parcel in) {
            return new MxZoneRecord(in);
        }

        @Override
        public MxZoneRecord[] newArray(int size) {
            // Allocates an array of nulls for the caller to fill.
            return new MxZoneRecord[size];
        }
    };
}
