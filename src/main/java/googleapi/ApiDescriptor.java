package googleapi;

import android.content.Context;
import android.os.Looper;

import callbacks.ConnectionFailureListener;
import callbacks.ConnectionListener;

import service.ClientConfig;
import service.ServiceClient;

/** Describes one API: its name, the factory of its service clients, and the key of those clients. */
public final class ApiDescriptor {
    private final String name;
    private final ClientFactory clientFactory;
    private final Key<?> clientKey;

    public <C extends ServiceClient> ApiDescriptor(String name, ClientFactory<C, ?> clientFactory, Key<C> clientKey) {
        this.name = name;
        this.clientFactory = clientFactory;
        this.clientKey = clientKey;
    }

    public String getName() {
        return name;
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }

    /** Identifies the clients of one API. */
    public static final class Key<C extends ServiceClient> {
    }

    /** Builds the service client of an API for the options an API client was made with. */
    public abstract static class ClientFactory<C extends ServiceClient, O> {
        public abstract C buildClient(Context context, Looper looper, ClientConfig clientConfig, O options, ConnectionListener connectedListener, ConnectionFailureListener failedListener);
    }
}
