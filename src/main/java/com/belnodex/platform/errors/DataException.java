package com.belnodex.platform.errors;

/**
 * Checked exception for a data error; the empty constructor carries neither a message nor a cause.
 */
public class DataException extends Exception {

    /**
     * DataException
     * eccezione relativa ad un errore sui dati
     */

    /**
     * DataException();
     * costruitore vuoto
     */
    public DataException(){
        // è la default di exception
    }



    /**
     * DataException(Throwable e)
     * @param e : eccezione che ha causato l'errore di dati
     */
    public DataException(Throwable e){
        super(e);
    }


}
