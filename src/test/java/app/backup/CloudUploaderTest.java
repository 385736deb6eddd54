/*
 * Drives CloudUploader against a local HTTP and TLS server loaded with sample data. The tests
 * check how SAS tokens are fetched and stored encrypted in prefs, and how each server answer
 * chooses between sending, broadcasting and keeping a message in the backup table. They also check
 * that backed-up messages go out first once the ping reaches the server again. Each test starts
 * from fresh databases and a connectivity check aimed at the server's HTTP port, and helpers read
 * what the server accepted, what sits in the backup table and what was broadcast.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DbTestSupport;
import app.database.IotDatabase;
import app.metrics.DeviceMetrics;
import app.metrics.JsonRecord;
import app.metrics.MetricsSnapshot;
import app.metrics.SensorRecord;
import app.tagbox.AndroidIdCipher;
import broadcast.LocalBroadcast;
import cloudstub.CloudStub;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {

    /**
     * Sent as the subscription key header on /generate-sas; the first test checks that it arrives
     * unchanged.
     */
    private static final String KEY = "sub-key-acme";
    private Context ctx;
    private CloudStub stub;
    private AppPrefs prefs;
    private IotDatabase db;
    /**
     * Holds every intent of either registered action, in arrival order; the list is never cleared
     * within a test, so later reads also see earlier broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        stub = CloudStub.start(new File("stubs/cloudstub/sample-data.json"));
        // The device id must be set before any token request, because the SAS body and the token's
        // device path both carry it as dev-test-1.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-test-1");
        prefs = new AppPrefs(ctx);
        // SAS requests go to the server's TLS address, while KEY_HOST is kept encrypted and points
        // at the plain address.
        prefs.putString(AppPrefs.KEY_SAS_API_HOST, stub.tlsAddress());
        prefs.putString(AppPrefs.KEY_HOST, AndroidIdCipher.encrypt(ctx, stub.address()));
        online(true);
        // Runs before the IotDatabase below is made, so that database opens an empty file and not
        // the previous test's.
        DbTestSupport.freshDatabases();
        db = new IotDatabase(ctx);
        // One receiver serves both actions; broadcast(action) later filters the shared list by
        // action.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcast.getInstance(ctx).registerReceiver(receiver, new IntentFilter("sasTokenExpired"));
        LocalBroadcast.getInstance(ctx).registerReceiver(receiver, new IntentFilter("PeripheralStatus"));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The connectivity check (PingTask) reaches the stand-in's port, or a closed one. */
    private void online(boolean up) throws Exception {
        int port = stub.httpPort();
        if (!up) {
            // Binding port 0 lets the system pick a free port, and the socket closes when the try
            // block ends, which leaves a port that nothing listens on, so the ping fails.
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
        }
        // Host and port are both rewritten on every call, so online(true) after online(false)
        // points the check back at the server.
        prefs.putString(AppPrefs.KEY_PING_HOST, "127.0.0.1");
        prefs.putInt(AppPrefs.KEY_PING_PORT, port);
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("GwId", "gw-acme-1").put("text", text);
    }

    private List<String> eventsReceived() {
        List<String> bodies = new ArrayList<>();
        for (CloudStub.Received r : stub.received("/messages/events")) {
            // Only accepted posts count; answers such as 401, 404 or 413 are left out.
            if (r.status == 204) bodies.add(r.body);
        }
        return bodies;
    }

    private List<String> backup() {
        List<String> out = new ArrayList<>();
        // getBackupPostMessages leaves the rows in place, so calling backup() does not change what
        // a later send finds.
        for (JsonRecord r : db.getBackupPostMessages()) out.add(r.getPayload());
        return out;
    }

    private List<String> broadcast(String action) {
        // Runs the main looper's pending work first, so broadcasts delivered through it are in the
        // list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Takes the value of the intent's first extra, whatever its key, as a string such as
            // Up or Down.
            if (i.getAction().equals(action)) out.add(String.valueOf(i.getExtras().get(i.getExtras().keySet().iterator().next())));
        }
        return out;
    }

    @Test
    public void fetchedSasTokenIsSavedEncryptedAndSignsMessages() throws Exception {
        // Starts with the flag set, so the final check shows that a successful fetch clears it.
        prefs.putBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED, true);
        CloudUploader uploader = new CloudUploader(ctx);
        String token = uploader.fetchSasToken(KEY);

        CloudStub.Received sas = stub.received("/generate-sas").get(0);
        assertEquals(KEY, sas.header("Ocp-Apim-Subscription-Key"));
        assertEquals("dev-test-1", new JSONObject(sas.body).getString("deviceId"));
        // %2F is a URL-encoded slash, so the resource is the TLS address followed by
        // /devices/dev-test-1.
        assertTrue(token.startsWith("SharedAccessSignature sr=" + stub.tlsAddress() + "%2Fdevices%2Fdev-test-1&"));
        assertEquals("dev-test-1", AppPrefs.getString(AppPrefs.KEY_DEVICE_ID));
        // The stored token differs from the plain one but decrypts back to it, so the token is
        // kept only in encrypted form; the events host is stored the same way.
        assertNotEquals(token, AppPrefs.getString(AppPrefs.KEY_AUTH_TOKEN));
        assertEquals(token, AndroidIdCipher.decrypt(ctx, AppPrefs.getString(AppPrefs.KEY_AUTH_TOKEN)));
        assertEquals(stub.tlsAddress(), AndroidIdCipher.decrypt(ctx, AppPrefs.getString(AppPrefs.KEY_EVENTS_HOST)));
        assertFalse(AppPrefs.getBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED));

        // A send with the fresh token carries it unchanged as Authorization and goes to the
        // device's events path with the fixed api-version query.
        assertTrue(uploader.sendMessage(message("m1")));
        CloudStub.Received event = stub.received("/devices/dev-test-1/messages/events").get(0);
        assertEquals("api-version=2016-02-03", event.query);
        assertEquals(token, event.header("Authorization"));
        assertEquals("m1", new JSONObject(event.body).getString("text"));
    }

    @Test
    public void answer401SetsExpiredFlagKeepsTheMessageAndARenewedTokenIsUsed() throws Exception {
        CloudUploader uploader = new CloudUploader(ctx);
        uploader.fetchSasToken(KEY);
        // Overwrites the good credentials with a forged signature, so the next send is answered
        // with 401.
        uploader.saveCredentials(ctx, "SharedAccessSignature sr=" + stub.tlsAddress() + "%2Fdevices%2Fdev-test-1&sig=forged&se=9999999999",
                "dev-test-1", stub.tlsAddress(), prefs);

        // A 401 leads to four results: the send returns false, the expired flag is set, one Up
        // broadcast goes out and the message stays in the backup table.
        assertFalse(uploader.sendMessage(message("m1")));
        assertTrue(AppPrefs.getBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED));
        assertEquals(Collections.singletonList("Up"), broadcast("sasTokenExpired"));
        assertEquals(Collections.singletonList(message("m1").toString()), backup());

        // Fetching again clears the flag and replaces the bad token, so the next send succeeds.
        uploader.fetchSasToken(KEY);
        assertFalse(AppPrefs.getBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED));
        assertTrue(uploader.sendMessage(message("m2")));
    }

    @Test
    public void answer404BroadcastsWithoutExpiredFlagAndKeepsTheMessage() throws Exception {
        CloudUploader uploader = new CloudUploader(ctx);
        // Credentials for a device the server does not know, so the server answers 404.
        uploader.saveCredentials(ctx, "SharedAccessSignature sr=" + stub.tlsAddress() + "%2Fdevices%2Fghost&sig=x&se=1", "ghost", stub.tlsAddress(), prefs);

        assertFalse(uploader.sendMessage(message("m1")));
        assertEquals(404, stub.received("/devices/ghost/messages/events").get(0).status);
        assertEquals(Collections.singletonList("Up"), broadcast("sasTokenExpired"));
        // Unlike a 401, a 404 still broadcasts on sasTokenExpired but leaves the expired flag
        // unset.
        assertFalse(AppPrefs.getBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED));
        assertEquals(Collections.singletonList(message("m1").toString()), backup());
    }

    @Test
    public void otherAnswerBacksTheMessageUp() throws Exception {
        CloudUploader uploader = new CloudUploader(ctx);
        uploader.fetchSasToken(KEY);
        // 300 × 1024 = 307,200 characters, a body the server refuses with 413, which exercises the
        // branch for other answers.
        char[] big = new char[300 * 1024];
        Arrays.fill(big, 'x');
        JSONObject tooLarge = message(new String(big));

        assertFalse(uploader.sendMessage(tooLarge));
        assertEquals(413, stub.received("/messages/events").get(0).status);
        assertEquals(Collections.singletonList(tooLarge.toString()), backup());
    }

    @Test
    public void messageWithoutSavedCredentialsIsBackedUp() throws Exception {
        JSONObject m = message("m1");
        assertFalse(new CloudUploader(ctx).sendMessage(m));
        assertEquals(Collections.singletonList(m.toString()), backup());
    }

    @Test
    public void offlineBatchIsBackedUpAndSentFirstOnceOnline() throws Exception {
        CloudUploader uploader = new CloudUploader(ctx);
        uploader.fetchSasToken(KEY);
        // Closes the ping's port only after the token is fetched, so the connectivity check is the
        // only thing that fails.
        online(false);
        uploader.sendBatch(Collections.singletonList(message("m1")));
        assertEquals(Collections.singletonList("Down"), broadcast("PeripheralStatus"));
        assertEquals(1, backup().size());
        assertEquals(Collections.emptyList(), eventsReceived());

        online(true);
        // Once the ping succeeds, the backed-up m1 goes out before m2, the backup empties and an
        // Up follows the earlier Down.
        uploader.sendBatch(Collections.singletonList(message("m2")));
        assertEquals(Arrays.asList(message("m1").toString(), message("m2").toString()), eventsReceived());
        assertEquals(Collections.emptyList(), backup());
        assertEquals(Arrays.asList("Down", "Up"), broadcast("PeripheralStatus"));
    }

    @Test
    public void sendBackupSendsTheBackupThenHandsOnTheTagLogs() throws Exception {
        CloudUploader uploader = new CloudUploader(ctx);
        uploader.fetchSasToken(KEY);
        online(false);
        // sendBatchSync reports the offline failure as false and leaves m1 in the backup for
        // sendBackup.
        assertFalse(uploader.sendBatchSync(Collections.singletonList(message("m1"))));
        online(true);

        assertTrue(uploader.sendBackup());
        assertEquals(Collections.singletonList(message("m1").toString()), eventsReceived());
        // kept until GatewayService's CloudFlushTask, told of the success, clears it
        assertEquals(Collections.singletonList(message("m1").toString()), backup());
        // Cleared here as that task would clear it, so the backup is empty before the tag-log
        // part.
        db.clearPostMessageData();

        prefs.saveTagList(ctx, new JSONArray().put(new JSONObject().put("deviceId", "C1:00:00:00:00:01")).toString());
        db.saveTagLog("C1:00:00:00:00:01", "crate-1", 42, 1700000000L, 0);
        // With one tag listed and its log saved, the first sendBackup returns false and only the
        // second returns true; the test pins that order.
        assertFalse(uploader.sendBackup());
        assertTrue(uploader.sendBackup());
        // Index 1 because m1 was event 0; nodeId and lastCounter come from the saveTagLog
        // arguments above.
        JSONObject tagLog = new JSONObject(eventsReceived().get(1)).getJSONObject("Data").getJSONArray("tagLogData").getJSONObject(0);
        assertEquals("C1:00:00:00:00:01", tagLog.getString("nodeId"));
        assertEquals(42, tagLog.getInt("lastCounter"));
        assertTrue(uploader.sendBatchSync(Collections.singletonList(message("m2"))));
        // m1, the tag log and m2 make three accepted events.
        assertEquals(3, eventsReceived().size());
    }

    @Test
    public void storedRowsAreUploadedWithTheGatewayMetrics() throws Exception {
        CloudUploader uploader = new CloudUploader(ctx);
        uploader.fetchSasToken(KEY);
        SensorRecord record = new SensorRecord();
        record.setNodeId("C1:00:00:00:00:01");
        record.setTemp("21.5");
        record.setTimestamp("2024-01-01 10:00:00");
        record.setRecKey(43);
        db.saveSensorRecord(record, ctx);
        // A sticky battery intent with level 37 out of scale 50, which the payload reports as
        // GwBat 37 / 50 × 100 = 74.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));

        MetricsSnapshot metrics = DeviceMetrics.collectMetrics(ctx);
        metrics.setGatewayId("gw-acme-1");
        List<JSONObject> payloads = PayloadBuilder.buildUploadPayloads(ctx, metrics);
        uploader.sendBatch(payloads);

        JSONObject sent = new JSONObject(eventsReceived().get(0));
        assertEquals("gw-acme-1", sent.getString("GwId"));
        assertEquals(74, sent.getInt("GwBat"));
        JSONObject row = sent.getJSONObject("Data").getJSONArray("sensorData").getJSONObject(0);
        assertEquals("21.5", row.getString("Temp"));
        assertEquals(43, row.getLong("recKey"));
        // A second build returns no payloads, so building the payloads consumed the stored rows.
        assertEquals(Collections.emptyList(), PayloadBuilder.buildUploadPayloads(ctx, metrics));
    }

    @Test
    public void sendSyncPostsThroughVolleyAndBacksUpWithoutAnAnswer() throws Exception {
        // One uploader fetches the token and another sends, so the second finds the credentials
        // the first saved.
        new CloudUploader(ctx).fetchSasToken(KEY);
        CloudUploader uploader = new CloudUploader(ctx);
        // sendSync blocks, so it runs on a worker thread while the main looper is idled to deliver
        // the answer.
        assertTrue(onWorker(() -> uploader.sendSync(message("m1"))));
        assertEquals(Collections.singletonList(message("m1").toString()), eventsReceived());

        stub.stop();
        // With the server stopped no answer arrives, so sendSync returns false and m2 lands in the
        // backup.
        assertFalse(onWorker(() -> uploader.sendSync(message("m2"))));
        assertEquals(Collections.singletonList(message("m2").toString()), backup());
    }

    /** Runs a blocking call off the main thread while the main looper delivers Volley's answers. */
    private static Boolean onWorker(java.util.concurrent.Callable<Boolean> call) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(call);
        new Thread(task).start();
        // Idles the main looper every 10 ms until the worker finishes; task.get then returns the
        // result, or rethrows the call's exception wrapped in an ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    @Test
    public void gatewayVersionAndTagPositionReachTheirServices() throws Exception {
        String token = new CloudUploader(ctx).fetchSasToken(KEY);
        CloudUploader uploader = new CloudUploader(ctx);
        JSONObject info = new JSONObject().put("GwId", "gw-acme-1").put("GwParam", new JSONObject().put("GatewayVersion", "1.9.83"));
        // Posted asynchronously, so its arrival is awaited further down.
        uploader.sendAsync(info);
        JSONObject position = new JSONObject().put("deviceId", "C1:00:00:00:00:01").put("Lat", 52.1);

        // the tag position carries the token, so it goes over TLS
        prefs.putString(AppPrefs.KEY_HOST, AndroidIdCipher.encrypt(ctx, stub.tlsAddress()));
        // A new uploader is made after KEY_HOST changes; its request must carry the token as
        // Authorization and the position as the exact body.
        assertTrue(new CloudUploader(ctx).sendTagPosition(position));
        CloudStub.Received tagPos = stub.received("/restservice/v1/qtag/tagpos").get(0);
        assertEquals(token, tagPos.header("Authorization"));
        assertEquals(position.toString(), tagPos.body);
        // Waits at most 500 × 10 ms = 5 s for the asynchronous version post.
        for (int i = 0; i < 500 && stub.received("/d2c/version").isEmpty(); i++) Thread.sleep(10);
        assertEquals(info.toString(), stub.received("/gatewayparamservice/v1/d2c/version").get(0).body);

        prefs.putString(AppPrefs.KEY_AUTH_TOKEN, AndroidIdCipher.encrypt(ctx, "SharedAccessSignature sr=x&sig=x&se=1"));
        // With a saved token whose resource is x, sendTagPosition returns false.
        assertFalse(new CloudUploader(ctx).sendTagPosition(position));
    }
}
