package com.belnodex.platform.errors;

/**
 * Checked exception signalling a failed authentication; callers must declare it or catch it.
 */
public class AuthException extends Exception {

    /**
     * AuthException
     * indica un'autentificazione errata
     */

    /**
     * AuthException();
     * costruitore vuoto
     */
    public AuthException(){
        // è la default di exception
    }



    /**
     * AuthException(Throwable e)
     * @param e : eccezione che ha causato l'autentificazione sbagliata
     */
    public AuthException(Throwable e){
        super(e);
    }


}
