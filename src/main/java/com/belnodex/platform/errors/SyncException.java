package com.belnodex.platform.errors;

/**
 * Checked exception for synchronisation; the cause form also uses the cause's toString() as its
 * message.
 */
public class SyncException extends Exception {

    /**
     * SyncException
     * eccezione relativa ad operazioni di sincronizzazione
     */

    /**
     * SyncException()
     * costruitore vuoto
     */
    public SyncException(){
        // è la default di exception
    }



    /**
     * SyncException(Throwable e)
     * @param e : eccezione che ha causato l'errore
     */
    public SyncException(Throwable e){
        super(e);
    }


}
