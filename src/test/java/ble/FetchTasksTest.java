/*
 * Runs WhitelistFetchTask and MdLoginFetchTask against a local CloudStub loaded with sample data.
 * It checks both what each task sends and what it stores: the tag list and tag count in AppPrefs,
 * the per-tag record keys in RecordKeyStore, and the shipment and tag text files under the app's
 * files directory. setUp points the gateway API host at the stub's TLS address and resets the
 * databases. tearDown stops the stub so the next test can start a fresh one. Each task runs with
 * execute().get(), which blocks until its integer result is ready: 0 for success, 1 for failure in
 * these cases.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DbTestSupport;
import app.database.RecordKeyStore;
import app.tagbox.AndroidIdCipher;
import cloudstub.CloudStub;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class FetchTasksTest {

    private Context ctx;
    private CloudStub stub;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        stub = CloudStub.start(new File("stubs/cloudstub/sample-data.json"));
        prefs = new AppPrefs(ctx);
        // The whitelist task calls the stub over TLS at this address. The MD login task instead
        // reads an encrypted gateway IP.
        prefs.putString(AppPrefs.KEY_GATEWAY_API_HOST, stub.tlsAddress());
        // Fresh databases keep record keys from one test out of the next.
        DbTestSupport.freshDatabases();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(ctx.getFilesDir(), path).toPath()));
    }

    @Test
    public void gatewayWhitelistSavesTagsRecordKeysAndShipmentFiles() throws Exception {
        // With flow type 1 and a gateway id set, the request body must carry gw_id. The response
        // then fills two tags.
        prefs.putInt(AppPrefs.KEY_FLOW_TYPE, 1);
        prefs.putString(AppPrefs.KEY_GATEWAY_ID, "gw-acme-1");

        assertEquals(0, (int) new WhitelistFetchTask(ctx).execute().get());

        assertEquals("gw-acme-1", new JSONObject(stub.received("/gw-whitelist").get(0).body).getString("gw_id"));
        JSONArray tags = new JSONArray(AppPrefs.getString(AppPrefs.TAGS_KEY));
        assertEquals("C1:00:00:00:00:02", tags.getJSONObject(1).getString("deviceId"));
        assertEquals(2, AppPrefs.getInt(AppPrefs.KEY_TAG_COUNT));
        RecordKeyStore keys = new RecordKeyStore(ctx);
        // Record keys come from the whitelist: counter 42 and timestamp 1700000000 for the first
        // tag, and counter 0 for the second.
        assertEquals(42, keys.getRecordKey("C1:00:00:00:00:01").counter);
        assertEquals(1700000000L, keys.getRecordKey("C1:00:00:00:00:01").timestamp);
        assertEquals(0, keys.getRecordKey("C1:00:00:00:00:02").counter);
        // The shipment and tag files are written as fixed-width text. The second tag has no crate
        // id, so its file starts with an empty line.
        assertEquals("CnID  0000123456\nShipID    SHP-77\n2 Crates", read("shipment_info/shipment_info.txt"));
        assertEquals("2", read("shipment_info/WhiteList.txt"));
        assertEquals("CrID       BOX-1\nTagID     crate-1\n", read("tag_info/Tag1.txt"));
        assertEquals("\nTagID     crate-2\n", read("tag_info/Tag2.txt"));
    }

    @Test
    public void subscriptionKeyWhitelistNeedsAKnownKey() throws Exception {
        prefs.putString(AppPrefs.KEY_SUBSCRIPTION_KEY, "sub-key-unknown");
        // An unknown subscription key makes the stub answer 401. The task returns 1 and leaves the
        // tag list as the empty string.
        assertEquals(1, (int) new WhitelistFetchTask(ctx).execute().get());
        assertEquals(401, stub.received("/gw-whitelist").get(0).status);
        assertEquals("", AppPrefs.getString(AppPrefs.TAGS_KEY));

        prefs.putString(AppPrefs.KEY_SUBSCRIPTION_KEY, "sub-key-acme");
        assertEquals(0, (int) new WhitelistFetchTask(ctx).execute().get());
        // The second request is the one with the known key, sent in the Ocp-Apim-Subscription-Key
        // header. This flow saves one tag and writes only FX Mode to the shipment file.
        assertEquals("sub-key-acme", stub.received("/gw-whitelist").get(1).header("Ocp-Apim-Subscription-Key"));
        assertEquals("crate-1", new JSONArray(AppPrefs.getString(AppPrefs.TAGS_KEY)).getJSONObject(0).getString("clientId"));
        assertEquals(1, AppPrefs.getInt(AppPrefs.KEY_TAG_COUNT));
        assertEquals(42, new RecordKeyStore(ctx).getRecordKey("C1:00:00:00:00:01").counter);
        assertEquals("FX Mode", read("shipment_info/shipment_info.txt"));
    }

    @Test
    public void mdLoginReplacesTheStoredRecordKeys() throws Exception {
        // The gateway IP is stored encrypted, so the task must decrypt it to reach the stub.
        prefs.putString(AppPrefs.KEY_GATEWAY_IP, AndroidIdCipher.encrypt(ctx, stub.address()));
        // A key stored beforehand for another MAC shows that login replaces the whole set instead
        // of merging into it.
        new RecordKeyStore(ctx).insertMdRecordKey("D1:00:00:00:00:09", "old", 3, 1600000000L, 0);

        assertEquals(0, (int) new MdLoginFetchTask(ctx).execute().get());

        assertEquals("POST", stub.received("/restservice/v1/d2c/gwmdlogin").get(0).method);
        RecordKeyStore keys = new RecordKeyStore(ctx);
        assertEquals(7, keys.getRecordKey("D1:00:00:00:00:01").counter);
        assertEquals(1700000100L, keys.getRecordKey("D1:00:00:00:00:01").timestamp);
        assertNull(keys.getRecordKey("D1:00:00:00:00:09"));
        // MD login must not fall back to the whitelist endpoint.
        assertTrue(stub.received("/gw-whitelist").isEmpty());
    }
}
