package result;

/**
 * Outcome of a smart-bike operation, handed to the caller of SbmController and to
 * SbmCallback#onResult: a code (201 initiated, 301/302 rejected, 401 disconnected, 501 failed)
 * and its message.
 */
public class BikeError {
    public final int code;
    public final String message;

    public BikeError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
