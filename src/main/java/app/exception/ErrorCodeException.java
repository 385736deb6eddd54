package app.exception;

import t3.s_2;

public class ErrorCodeException extends Exception{
    private final int code;

    public ErrorCodeException(String message, int code) {
        super(s_2.g(message, "Provided message must not be empty."));
        this.code = code;
    }

    public ErrorCodeException(String message, int code, Throwable cause) {
        super(s_2.g(message, "Provided message must not be empty."), cause);
        this.code = code;
    }


    public int getCode() {
        return this.code;
    }
}
