package remote;

/** Receives the results of a remote client's calls. */
public interface RemoteCallbacks {
}
