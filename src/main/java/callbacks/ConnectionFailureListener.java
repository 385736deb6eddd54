package callbacks;

/** Told when a service client could not connect, or lost its service. */
public interface ConnectionFailureListener {
    void onConnectionFailed(Exception cause);
}
