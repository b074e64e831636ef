package com.belnodex.platform.errors;

/**
 * Checked exception for a wrong configuration; the cause constructor keeps the original failure
 * reachable through getCause().
 */
public class ConfigException extends Exception {

    /**
     * ConfigException
     * eccezione dovuta ad una errata configurazione.
     */

    /**
     * ConfigException();
     * costruitore vuoto
     */
    public ConfigException(){
        // è la default di exception
    }



    /**
     * ConfigException(Throwable e)
     * @param e : eccezione che ha causato l'errore di configurazione
     */
    public ConfigException(Throwable e){
        super(e);
    }


}
