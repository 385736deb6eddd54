/*
 * A checked exception that carries an integer code alongside its message. Both constructors reject
 * an empty message through Preconditions.checkNotEmpty before the code is stored.
 */
package app.exception;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorCodeException extends Exception{
    private final int code;

    public ErrorCodeException(String message, int code) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
        this.code = code;
    }

    public ErrorCodeException(String message, int code, Throwable cause) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
        this.code = code;
    }


    public int getCode() {
        return this.code;
    }
}
