/*
 * Checked exception, thrown either bare or wrapping the throwable that caused it.
 */
package com.belnodex.platform.errors;

public class ResourceException extends Exception {

    public ResourceException() {
    }

    public ResourceException(Throwable e) {
        super(e);
    }
}
