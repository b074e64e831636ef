package com.belnodex.platform.storage;

import android.content.Context;
import android.database.Cursor;

import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.errors.NetworkException;

/**
 * Reads the values that the pages keep by key in the share_preferences table.
 */
public final class LocalStorage {

    private LocalStorage() {
    }

    /**
     * The value stored under the key, or null when there is none.
     */
    public static <T> T read(Context context, String key, Class<T> type) throws NetworkException {
        Cursor cursor;
        try {
            // Provider failures surface as RuntimeException and are rethrown as NetworkException,
            // which callers must handle.
            cursor = context.getContentResolver().query(ProviderUris.SharePreferencesUri.CONTENT_URI,
                    new String[]{"value"}, "key = ?", new String[]{key}, null);
        } catch (RuntimeException e) {
            throw new NetworkException(e);
        }
        try {
            // The column is read as a String, so type must be String or a supertype; another class
            // makes cast throw. With several rows, only the first is used.
            return cursor.moveToFirst() ? type.cast(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
