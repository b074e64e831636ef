package com.belnodex.platform.errors;

/**
 * Only the empty constructor exists, so message and cause are always null.
 */
public class SessionException extends Exception {

    /**
     * SessionException
     * eccezione dovuta ad una sessione scaduta, non attiva, o No-Sessione
     */

    /**
     * SessionException();
     * costruitore vuoto
     */
    public SessionException(){
        // è la default di exception
    }




}
