/*
 * Holds one call's outcome behind the object's lock, so a reader on any thread sees what the
 * completing thread wrote.
 */
package tasks;

/** The outcome of an asynchronous call: completed once, by its ResultSource. */
public final class ResultTask<T> {
    private boolean complete;
    private T result;
    private Exception exception;

    ResultTask() {
    }

    synchronized void complete(T result, Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        // A task completed with no exception counts as successful even when its result is null.
        return complete && exception == null;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
