package com.belnodex.platform.errors;

/**
 * Checked exception for a backend call; it can carry a message or a cause, but no constructor
 * takes both.
 */
public class RequestException extends Exception {

    /**
     * RequestException
     * eccezione relativa ad una call/request verso il backend
     */

    /**
     * RequestException();
     * costruitore vuoto
     */
    public RequestException(){
        // è la default di exception
    }

    /**
     * RequestException(String message)
     * @param message : messaggio di errore
     */
    public RequestException(String message){
        super(message);
    }


    /**
     * RequestException(Throwable e)
     * @param e : eccezione che ha causato l'errore
     */
    public RequestException(Throwable e){
        super(e);
    }


}
