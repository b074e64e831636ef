package com.belnodex.platform.errors;

/**
 * Checked exception for a connection failure; wrapping the cause keeps its stack trace in the
 * chain.
 */
public class ConnectionException extends Exception {

    /**
     * ConnectionException
     * indica un errore di connessione
     */

    /**
     * ConnectionException();
     * costruitore vuoto
     */
    public ConnectionException(){
        // è la default di exception
    }



    /**
     * ConnectionException(Throwable e)
     * @param e : eccezione che ha causato l'errore di connessione
     */
    public ConnectionException(Throwable e){
        super(e);
    }


}
