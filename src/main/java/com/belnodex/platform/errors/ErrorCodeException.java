package com.belnodex.platform.errors;

/**
 * Exception carrying an error code
 */
public class ErrorCodeException extends Exception {
    /**
     * Set only by the constructor; message and cause are always null.
     */
    private int code;

    /**
     * Creates an ErrorCodeException based on the error code
     *
     * @param code
     */
    public ErrorCodeException(int code) {
        this.code = code;
    }


}
