/*
 * Drives LoginActivity under Robolectric against a CloudStub started in setUp from a JSON file of
 * customers and users. The stub's address is saved as the customer registry host before the screen
 * is created. Each test fills the three fields, submits by button or keyboard, then runs the main
 * looper so the posted login result is handled before anything is asserted. A success is checked
 * from the request the stub received through to IotDatabase, AppPrefs, the hub host file and the
 * refilled fields; most failures are checked as a password-field error with no screen started.
 */
package com.cyvitix.tag_sync.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.database.IotDatabase;
import cloudstub.CloudStub;
import prefs.AppPrefs;
import ui.AppIds;
import ui.AppStrings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The login screen against the cloud stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The first customer's address is written as {server}, which the valid-login test expects to
     * be saved as cloud.address(). The second customer sits at port 1 on the loopback address,
     * which the tests expect to be unreachable. The second tag gives "null" strings for its record
     * key and timestamp.
     */
    private static final String DATA = "{\"customers\": ["
            + "{\"name\": \"acme\", \"virtualAddress\": \"{server}\"},"
            + "{\"name\": \"offline\", \"virtualAddress\": \"127.0.0.1:1\"}],"
            + "\"users\": [{\"user\": \"alice\", \"pwd\": \"s3cret\", \"qtags\": ["
            + "{\"deviceId\": \"C1:00:00:00:00:01\", \"clientId\": \"crate-1\", \"recordKey\": \"42\", \"unixTimestamp\": \"1700000000\"},"
            + "{\"deviceId\": \"C1:00:00:00:00:02\", \"clientId\": \"crate-2\", \"recordKey\": \"null\", \"unixTimestamp\": \"null\"}],"
            + "\"iothubCredentials\": {\"iothub_host\": \"127.0.0.1:8443\", \"gateway_id\": \"gw-acme-1\", \"iothub_sas_key\": \"a2V5\"}}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private CloudStub cloud;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File data = folder.newFile("cloud.json");
        Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        cloud = CloudStub.start(data);
        // Saved before the activity is built, so whatever the screen reads from this key names the
        // CloudStub.
        new AppPrefs(context).putString(AppPrefs.KEY_CUSTOMER_REGISTRY_HOST, cloud.address());
        // The login task's background work runs in the test's thread; its result is posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Undoes the executor override so later tests get the normal AsyncTask behaviour back.
        ShadowPausedAsyncTask.reset();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * The background work has already run inline by the time of the click; idling the main looper
     * delivers its posted result.
     */
    private void login(String username, String password, String customer) {
        field(AppIds.USERNAME).setText(username);
        field(AppIds.PASSWORD).setText(password);
        field(AppIds.CUSTOMER).setText(customer);
        activity.findViewById(AppIds.LOGIN_BUTTON).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPasswordError(int message) {
        assertEquals(activity.getString(message), String.valueOf(field(AppIds.PASSWORD).getError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validLoginSavesTagsAndSettingsAndOpensMainScreen() throws Exception {
        login("alice", "s3cret", "acme");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The first request CloudStub lists under "login" must have hit the gateway-login path
        // with the password in its JSON body.
        CloudStub.Received posted = cloud.received("login").get(0);
        assertEquals("/restservice/v1/d2c/gwlogin", posted.path);
        assertTrue(posted.body.contains("\"pwd\":\"s3cret\""));

        IotDatabase db = new IotDatabase(context);
        assertEquals(42, db.getTagLog("C1:00:00:00:00:01").counter);
        assertEquals(1700000000L, db.getTagLog("C1:00:00:00:00:01").timestamp);
        // The "null" record key gives counter 0 rather than failing the login.
        assertEquals(0, db.getTagLog("C1:00:00:00:00:02").counter);

        assertEquals(cloud.address(), AppPrefs.getString(AppPrefs.CUSTOMER_ADDRESS_KEY));
        assertEquals("alice", AppPrefs.getString(AppPrefs.USERNAME_KEY));
        assertEquals("acme", AppPrefs.getString(AppPrefs.CUSTOMER_KEY));
        assertEquals("gw-acme-1", AppPrefs.getString(AppPrefs.GATEWAY_ID_KEY));
        assertEquals("a2V5", AppPrefs.getString(AppPrefs.IOTHUB_SAS_KEY));
        assertTrue(AppPrefs.getString(AppPrefs.TAGS_KEY).contains("crate-1"));
        // The IoT hub host is checked not as a preference but as a file named after its key plus
        // .txt in the app's files folder, holding just the host.
        assertEquals("127.0.0.1:8443", new String(Files.readAllBytes(
                new File(context.getFilesDir(), AppPrefs.IOTHUB_HOST_KEY + ".txt").toPath()), StandardCharsets.UTF_8));

        // The next start of the screen is filled from the saved settings.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", field(AppIds.USERNAME).getText().toString());
        assertEquals("s3cret", field(AppIds.PASSWORD).getText().toString());
        assertEquals("acme", field(AppIds.CUSTOMER).getText().toString());
    }

    @Test
    public void wrongPasswordFromKeyboardShowsInvalidLogin() {
        field(AppIds.USERNAME).setText("alice");
        field(AppIds.PASSWORD).setText("wrong");
        field(AppIds.CUSTOMER).setText("acme");
        // The keyboard's done action on the password field submits the same way the button does;
        // the looper is idled for the same reason as in login.
        field(AppIds.PASSWORD).onEditorAction(AppIds.DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertPasswordError(AppStrings.ERROR_INVALID_LOGIN);
        // No username is saved on a failed login; the key reads as an empty string, not null.
        assertEquals("", AppPrefs.getString(AppPrefs.USERNAME_KEY));
    }

    @Test
    public void unknownCustomerShowsCustomerNotFound() {
        login("alice", "s3cret", "nobody");

        assertPasswordError(AppStrings.ERROR_CUSTOMER_NOT_FOUND);
        // An unknown customer ends the attempt before any login request reaches the stub.
        assertTrue(cloud.received("login").isEmpty());
    }

    @Test
    public void unreachableLoginServiceShowsNetworkError() {
        login("alice", "s3cret", "offline");

        assertPasswordError(AppStrings.ERROR_NETWORK);
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() {
        login("", "s3cret", "acme");

        assertEquals(activity.getString(AppStrings.ERROR_FIELD_REQUIRED), String.valueOf(field(AppIds.USERNAME).getError()));
        // The missing username is caught before any request: the stub records nothing under "/",
        // and the screen does not finish.
        assertTrue(cloud.received("/").isEmpty());
        assertFalse(activity.isFinishing());
    }
}
