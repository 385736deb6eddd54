/*
 * Checks how CredentialsFile.readOrCreateCredentials writes azure_creds.txt in the app's files
 * directory. With no saved credentials it writes default values. With credentials saved encrypted
 * in AppPrefs it writes them decrypted. It does not create a copy in external storage. The last
 * test checks AndroidIdCipher itself. setUp fixes the ANDROID_ID and removes any earlier file,
 * because the cipher depends on that id and the file would otherwise carry over between tests.
 */
package app.tagbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class CredentialsFileTest {

    private Context ctx;
    private AppPrefs prefs;
    private File file;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // AndroidIdCipher derives its key from this id. The last test changes it to show that
        // decryption then differs.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-test-1");
        prefs = new AppPrefs(ctx);
        file = new File(ctx.getFilesDir(), "azure_creds.txt");
        file.delete();
    }

    private JSONObject written() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void writesTheDefaultsAndRewritesAFileThatLacksAKey() throws Exception {
        CredentialsFile.readOrCreateCredentials(ctx);
        // With nothing saved and no file, the defaults are written, starting with the device id
        // device-fx-10001.
        assertEquals("device-fx-10001", written().getString(AppPrefs.KEY_DEVICE_ID));
        assertEquals(AppPrefs.DEFAULT_CREDENTIAL, written().getString(AppPrefs.KEY_CREDENTIAL));

        // A file holding only the device id counts as incomplete. It is rewritten in full from the
        // defaults: the host name is filled in and kept-only is replaced by the default device id.
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"" + AppPrefs.KEY_DEVICE_ID + "\":\"kept-only\"}");
        }
        CredentialsFile.readOrCreateCredentials(ctx);
        assertEquals("iot-hub.example", written().getString(AppPrefs.KEY_HOST_NAME));
        assertEquals("device-fx-10001", written().getString(AppPrefs.KEY_DEVICE_ID));
    }

    @Test
    public void writesTheSavedCredentialsDecrypted() throws Exception {
        prefs.putString(AppPrefs.KEY_DEVICE_ID, "dev-test-1");
        // Prefs hold the encrypted text, while the written file must hold each value decrypted.
        prefs.putString(AppPrefs.KEY_HOST_NAME, AndroidIdCipher.encrypt(ctx, "127.0.0.1:8443"));
        prefs.putString(AppPrefs.KEY_SAS_TOKEN, AndroidIdCipher.encrypt(ctx, "SharedAccessSignature sr=a&sig=b&se=1"));
        prefs.putString(AppPrefs.KEY_CREDENTIAL, AndroidIdCipher.encrypt(ctx, "device-key"));

        CredentialsFile.readOrCreateCredentials(ctx);

        JSONObject creds = written();
        assertEquals("dev-test-1", creds.getString(AppPrefs.KEY_DEVICE_ID));
        assertEquals("127.0.0.1:8443", creds.getString(AppPrefs.KEY_HOST_NAME));
        assertEquals("SharedAccessSignature sr=a&sig=b&se=1", creds.getString(AppPrefs.KEY_SAS_TOKEN));
        assertEquals("device-key", creds.getString(AppPrefs.KEY_CREDENTIAL));
    }

    @Test
    public void savedCredentialsStayOutOfSharedStorage() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "azure_creds.txt");
        // Any leftover shared file is removed first, so the assertFalse below proves that this run
        // did not create one.
        shared.delete();
        prefs.putString(AppPrefs.KEY_DEVICE_ID, "dev-test-1");
        prefs.putString(AppPrefs.KEY_CREDENTIAL, AndroidIdCipher.encrypt(ctx, "device-key"));

        CredentialsFile.readOrCreateCredentials(ctx);

        assertFalse(shared.exists());
        assertEquals("device-key", written().getString(AppPrefs.KEY_CREDENTIAL));
    }

    @Test
    public void cipherIsKeyedByTheAndroidIdAndRoundTrips() throws Exception {
        String sealed = AndroidIdCipher.encrypt(ctx, "127.0.0.1:8443");
        assertNotEquals("127.0.0.1:8443", sealed);
        // Encrypting the same text twice gives different output, so equal plaintexts cannot be
        // spotted by comparing sealed strings.
        assertNotEquals(sealed, AndroidIdCipher.encrypt(ctx, "127.0.0.1:8443"));
        assertEquals("127.0.0.1:8443", AndroidIdCipher.decrypt(ctx, sealed));

        File out = new File(ctx.getFilesDir(), "sealed.txt");
        // writeFile and reading the bytes back must keep the sealed string intact enough to
        // decrypt.
        AndroidIdCipher.writeFile(out, sealed);
        assertEquals("127.0.0.1:8443", AndroidIdCipher.decrypt(ctx, new String(Files.readAllBytes(out.toPath()))));

        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "other-device");
        // With another ANDROID_ID the same sealed text no longer decrypts to the original.
        assertNotEquals("127.0.0.1:8443", AndroidIdCipher.decrypt(ctx, sealed));
    }
}
