/*
 * Checks MainActivity's gateway handling under Robolectric without running the gateway. Binding
 * GatewayService returns the binder from the service's own onBind, and whether it runs is faked
 * through the services ActivityManager reports. The tests go from the permission request (code
 * 87), through the start that follows a grant, to the status row and the switch that starts and
 * stops the service, plus the settings menu item.
 */
package com.cyvitix.tag_sync.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import com.cyvitix.tag_sync.services.GatewayService;

import ui.AppIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Requested and answered in this order; the result arrays passed to onRequestPermissionsResult
     * line up with it.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private ComponentName gateway;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        gateway = new ComponentName(app, GatewayService.class);
        // Binding the gateway hands back the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(gateway,
                Robolectric.buildService(GatewayService.class).get().onBind(null));
    }

    /** What ActivityManager reports as running, as the service would once started. */
    private void gatewayRunning(boolean running) {
        // An empty list, when not running, makes the gateway look stopped to the activity.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = gateway;
            services.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    private String status(MainActivity activity) {
        // The status row is a ViewGroup whose second child holds the value text.
        TextView value = (TextView) ((android.view.ViewGroup) activity.findViewById(AppIds.DEVICE_STATUS)).getChildAt(1);
        return value.getText().toString();
    }

    @Test
    public void startsGatewayOncePermissionsAreGrantedAndSwitchStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.0", activity.getTitle().toString());
        assertEquals(87, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Until the permissions are granted the gateway is only bound (Robolectric lists the
        // binding among started services), not started.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // Cleared so the next started service seen is the start that follows the grant.
        shadowOf(app).clearStartedServices();

        int granted = PackageManager.PERMISSION_GRANTED;
        // With all three granted, the activity starts GatewayService itself.
        activity.onRequestPermissionsResult(87, PERMISSIONS, new int[]{granted, granted, granted});
        assertEquals(gateway, shadowOf(app).getNextStartedService().getComponent());
        gatewayRunning(true);
        // Once the service is listed as running, a second of main-looper time lets the activity
        // show it as Running, and gatewayService is expected to be set by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Running", status(activity));
        assertNotNull(activity.gatewayService);
        assertEquals("1.0", ((Toolbar) activity.findViewById(AppIds.TOOLBAR)).getTitle().toString());

        Switch gatewaySwitch = activity.findViewById(AppIds.GATEWAY_SWITCH);
        // Checked, then unchecked: only turning it off is expected to stop the service.
        gatewaySwitch.setChecked(true);
        gatewaySwitch.setChecked(false);
        assertEquals(gateway, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void gatewayThatDoesNotStartTurnsTheSwitchBackOff() {
        // Granted up front, so the gateway is not held back by a permission request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch gatewaySwitch = activity.findViewById(AppIds.GATEWAY_SWITCH);

        gatewaySwitch.setChecked(true);
        // Nothing reports the service as running, so after a second the activity gives up: status
        // reads Unable to start, and the switch is unchecked and usable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Unable to start", status(activity));
        assertFalse(gatewaySwitch.isChecked());
        assertTrue(gatewaySwitch.isEnabled());
    }

    @Test
    public void permissionsDeniedForGoodAreNotAskedAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object asked = shadowOf(activity).getLastRequestedPermission();

        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(87, PERMISSIONS, new int[]{denied, denied, denied});
        // The same request object as before means no new request followed the denial.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void settingsItemOpensSettingsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(AppIds.ACTION_SETTINGS));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
