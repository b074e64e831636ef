/*
 * Checked exception, created either empty or around a causing throwable.
 */
package com.belnodex.platform.errors;

public class ValidationException extends Exception {


    public ValidationException(){

    }

    public ValidationException(Throwable t){
        super(t);
    }
}
