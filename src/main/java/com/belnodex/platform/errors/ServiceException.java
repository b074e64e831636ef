package com.belnodex.platform.errors;

/**
 * Checked exception for a service error; only a message can be given, so no cause is chained.
 */
public class ServiceException extends Exception {

    /**
     * ServiceException
     * eccezione dovuta ad un errore del servizio
     */

    /**
     * ServiceException();
     * costruitore vuoto
     */
    public ServiceException(){
        // è la default di exception
    }


    /**
     * ServiceException(String message)
     * @param message : messaggio di errore
     */
    public ServiceException(String message){
        super(message);
    }


}
