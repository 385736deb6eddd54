/*
 * Tests TelemetryClient's delivery of a TelemetryRecord to a bound service under Robolectric. A
 * package under the Play services name is installed before each test. One test serves the start
 * action with a Binder that unparcels what it receives, and the other serves nothing. Each test
 * idles the main looper so the bind and send finish before the returned ResultTask is read.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.TelemetryConfig;
import service.TelemetryRecord;
import tasks.ResultTask;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    private static final String PLAY_SERVICES = "com.google.android.gms";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLAY_SERVICES;
        info.versionCode = 203400000;
        // Installed with a version code, so the client sees the package as present.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void recordReachesTheServedTelemetryService() {
        List<TelemetryRecord> received = new ArrayList<>();
        // Receiving side of the transaction: after the interface token it reads an int flag and,
        // when the flag is non-zero, a TelemetryRecord from the same parcel.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(TelemetryService.DESCRIPTOR);
                if (data.readInt() != 0) {
                    received.add(TelemetryRecord.CREATOR.createFromParcel(data));
                }
                // Reports every transaction as handled, whatever its code.
                return true;
            }
        };
        Intent start = new Intent("com.google.android.gms.common.telemetry.service.START").setPackage(PLAY_SERVICES);
        // Binding with an intent equal to start gets this binder under the given component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(PLAY_SERVICES, "TelemetryService"), service);

        ResultTask<Void> task = new TelemetryClient(app, new TelemetryConfig("test"))
                .sendTelemetry(new TelemetryRecord(7, Collections.singletonList("scan")));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isSuccessful());
        assertEquals(1, received.size());
        assertEquals(7, received.get(0).getConfigVersion());
        assertEquals(Collections.singletonList("scan"), received.get(0).getInvocations());
    }

    @Test
    public void taskFailsWhenNothingServesTheAction() {
        // No service is registered for the start action here, so the bind fails and the task
        // completes with an exception instead of success.
        ResultTask<Void> task = new TelemetryClient(app, new TelemetryConfig(null))
                .sendTelemetry(new TelemetryRecord(7, Collections.emptyList()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
        assertNotNull(task.getException());
    }
}
