package tasks;

/** The side of a ResultTask that completes it. */
public final class ResultSource<T> {
    private final ResultTask<T> task = new ResultTask<>();

    public ResultTask<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
