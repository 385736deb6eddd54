package callbacks;

/**
 * The body of an API call: runs against the connected client and completes the result source it
 * is given.
 */
public interface RemoteInvocation {
    void accept(Object client, Object source);
}
