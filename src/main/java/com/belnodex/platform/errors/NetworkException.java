package com.belnodex.platform.errors;

/**
 * Checked exception for network errors; with the cause constructor, getMessage() returns the
 * cause's toString().
 */
public class NetworkException extends Exception {

    /**
     * NetworkException
     * eccezione sollevata durante errori relazionati alla connettività sulla rete
     */

    /**
     * NetworkException();
     * costruitore vuoto
     */
    public NetworkException(){
        // è la default di exception
    }



    /**
     * NetworkException(Throwable e)
     * @param e : eccezione che ha causato l'errore di networking
     */
    public NetworkException(Throwable e){
        super(e);
    }


}
