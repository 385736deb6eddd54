/*
 * Keeps one lazily created OkHttpClient with a 20-second connect timeout and 15-second read and
 * write timeouts, reached through getInstance. setClient lets callers swap in another client.
 */
package app.backup;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    private OkHttpClient client;
    private static HttpClientHolder instance = null;

    private HttpClientHolder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS);
        builder.readTimeout(15, java.util.concurrent.TimeUnit.SECONDS);
        builder.writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS);
        client = builder.build();
        setClient(client);
    }

    /**
     * The first call builds the holder, and later calls return that same instance.
     */
    public static HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

}
