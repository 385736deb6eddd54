/*
 * Holds one MXHop row as public fields with plain accessors and moves it across a Parcel.
 * writeToParcel writes four strings, orderTime, two strings, totalAmount, then note, and the
 * Parcel constructor reads them back in exactly that order. The no-argument constructor leaves
 * every field null or 0 until the store fills it.
 */
package app.metrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of MXHop, parcelable, filled through the same accessors and columns as MxZoneRecord. Its
 * field layout and parcel format match MxZoneRecord, but its CREATOR builds MxHopRecord instances.
 */
public class MxHopRecord implements Parcelable {

    public String orderId;
    public String customerName;
    public String productCode;
    public String category;

    public long orderTime;
    public String shippingCode;

    public String trackingNumber;
    /**
     * Like MxZoneRecord, totalAmount has no accessors; it is only read and written through the
     * public field.
     */
    public long totalAmount;
    public String note;


    public MxHopRecord(){}

    /**
     * Reads in the same order and with the same types that writeToParcel writes. A change at any
     * one position shifts every later field, for example reading totalAmount's long as a string.
     */
    public MxHopRecord(Parcel in) {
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
        dest.writeLong(orderTime);
        dest.writeString(shippingCode);
        dest.writeString(trackingNumber);
        // totalAmount is parcelled even without accessors, so a value set on the public field
        // survives the round trip.
        dest.writeLong(totalAmount);
        dest.writeString(note);

    }

    /**
     * Rebuilds records from a Parcel. Because Creator is used as a raw type, code going through
     * the interface gets Object back and must cast.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MxHopRecord createFromParcel(Parcel in) {
            return new MxHopRecord(in);
        }

        @Override
        public MxHopRecord[] newArray(int size) {
            // Allocates an array of nulls; the caller fills its elements.
            return new MxHopRecord[size];
        }
    };
}
