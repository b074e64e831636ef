/*
 * Keeps a single PreferencesManager for the process, made on the first getInstance2 call; the
 * Context passed then is kept, and later ones are ignored.
 */
package it.rcs.verticali.manager;

import android.content.Context;

import com.belnodex.platform.callback3.PreferencesManager;

public class ContextManager extends PreferencesManager {
    private static ContextManager instance;

    private ContextManager(Context context) {
        super(context);
    }

    public static ContextManager getInstance2(Context context){
        if(instance == null){
            instance = new ContextManager(context);
        }
        return instance;
    }
}
