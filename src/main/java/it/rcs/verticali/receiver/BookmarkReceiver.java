package it.rcs.verticali.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Subclasses get a callback only when both the action and the extra match.
 */
public abstract class BookmarkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action throws here instead of being ignored.
        if (intent.getAction().equalsIgnoreCase("verticaliDeBookmarkIntentAction") && intent.getExtras() != null && intent.getExtras().containsKey("verticaliDeBookmarkIntentExtra")) {
            // Ricevo l'evento dal componente bookmark e notifico il cambiamento
            onBookmarkAction();
        }
    }

    public abstract void onBookmarkAction();
}
