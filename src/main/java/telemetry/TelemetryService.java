package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import service.TelemetryRecord;

/** Proxy of the remote IClientTelemetryService: each record goes over as a one-way call. */
public class TelemetryService implements IInterface {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    static final int TRANSACTION_LOG = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder remote;

    public TelemetryService(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** Sends the record; a dead service throws IllegalStateException. */
    public void logTelemetry(TelemetryRecord record) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // A non-null parcelable: the marker 1, then the record.
            data.writeInt(1);
            record.writeToParcel(data, 0);
            remote.transact(TRANSACTION_LOG, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException("The telemetry service is gone", e);
        } finally {
            data.recycle();
        }
    }
}
