package com.belnodex.platform.errors;

/**
 * Checked exception whose only payload is an optional detail message, never a cause.
 */
public class MessageException extends Exception {

    public MessageException(){
        // è la default di exception
    }

    public MessageException(String message){
        super(message);
    }

}
