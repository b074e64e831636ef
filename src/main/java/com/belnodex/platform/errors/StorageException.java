package com.belnodex.platform.errors;

/**
 * Checked exception for storage operations; wrap the underlying failure so that getCause() still
 * reports it.
 */
public class StorageException extends Exception {

    /**
     * StorageException
     * eccezione relativa ad operazioni di storage
     */

    /**
     * StorageException();
     * costruitore vuoto
     */
    public StorageException(){
        // è la default di exception
    }



    /**
     * StorageException(Throwable e)
     * @param e : eccezione che ha causato l'errore
     */
    public StorageException(Throwable e){
        super(e);
    }


}
