/*
 * Checks that the default builder produces a RemoteClient that carries the settings' account, that
 * the unsupported builder throws, and that ClientOptions equality ignores the values passed to its
 * constructor.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.ConnectionSettings;
import remote.RemoteClient;

@RunWith(RobolectricTestRunner.class)
public class ClientBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = new Account("user@local", "com.google");

    @Test
    public void buildsRemoteClientWithOptionsTakenFromTheSettings() {
        RemoteClient client = (RemoteClient) new ClientBuilder().buildClient(context, Looper.getMainLooper(),
                new ConnectionSettings(account), ClientOptions.DEFAULT_OPTIONS, null, null);
        // The account from ConnectionSettings ends up in the client's options bundle under the key
        // clientRequestedAccount.
        assertEquals(account, client.getOptions().getParcelable("clientRequestedAccount"));
    }

    @Test(expected = NullPointerException.class)
    public void unsupportedBuilderThrows() {
        new UnsupportedClientBuilder().buildClient(context, Looper.getMainLooper(),
                new ConnectionSettings(account), new ExtendedClientOptions(), null, null);
    }

    @Test
    public void optionsHoldTheDefaultsWhateverTheyAreGiven() {
        // Arbitrary constructor arguments still give an object equal to DEFAULT_OPTIONS with the
        // same hash code, and comparing it with null gives false.
        ClientOptions given = new ClientOptions(true, true, "id", true, "user", "local", true, 1L, 2L, null);
        assertEquals(ClientOptions.DEFAULT_OPTIONS, given);
        assertEquals(ClientOptions.DEFAULT_OPTIONS.hashCode(), given.hashCode());
        assertNotEquals(given, null);
    }
}
