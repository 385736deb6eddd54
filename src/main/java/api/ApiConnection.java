package api;

/** The listeners a client built by a ServiceApi.ClientFactory reports its connection to. */
public final class ApiConnection {
    private ApiConnection() {
    }

    /** Told of the connection. */
    public interface Callbacks {
    }

    /** Told when the connection fails. */
    public interface FailureListener {
    }
}
