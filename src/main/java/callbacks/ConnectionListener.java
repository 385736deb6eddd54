package callbacks;

/** Told when a service client has connected to its service. */
public interface ConnectionListener {
    void onConnected();
}
