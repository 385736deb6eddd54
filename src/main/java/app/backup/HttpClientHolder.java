package app.backup;

import fb.y_2;

public class HttpClientHolder {
    private y_2 client;
    private static HttpClientHolder instance = null;

    private HttpClientHolder() {
        y_2.a_2 builder = new y_2.a_2();
        builder.b(20, java.util.concurrent.TimeUnit.SECONDS);
        builder.I(15, java.util.concurrent.TimeUnit.SECONDS);
        builder.K(15, java.util.concurrent.TimeUnit.SECONDS);
        client = builder.a();
        setClient(client);
    }

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public y_2 getClient() {
        return client;
    }

    public void setClient(y_2 client) {
        this.client = client;
    }

}
