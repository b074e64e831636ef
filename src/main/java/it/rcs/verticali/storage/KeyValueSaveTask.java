/*
 * Writes one key-value pair to the shared preferences content provider off the main thread. It
 * queries for the key, then updates the row when one exists and inserts a new row otherwise. Start
 * it with execute; its result is always null.
 */
package it.rcs.verticali.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnodex.platform.db.providers.ProviderUris;

public class KeyValueSaveTask extends AsyncTask<Void, Void, Void> {

    private Context appContext;
    private String key;
    private String value;
    private String password;

    public KeyValueSaveTask(Context context, String key, String value, String password){

        // Only the application context is kept, so a running task does not hold on to an Activity.
        appContext = context.getApplicationContext();
        this.key = key;
        this.value = value;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... params) {

        ContentResolver contentResolver = appContext.getContentResolver();

        final Cursor cursor = contentResolver.query(ProviderUris.SharePreferencesUri.CONTENT_URI,
                new String[]{"value"},
                "key = ?",
                new String[]{key},
                null);

        final boolean recordExists = cursor.getCount() > 0;
        final ContentValues values = new ContentValues();

        // An update writes only the key and value, so an existing row keeps its password; the
        // password is stored only when the key is new. For example, saving key "a" twice, with
        // passwords p1 and then p2, leaves p1.
        if(recordExists){
            values.put("key", key);
            values.put("value", value);
            contentResolver.update(ProviderUris.SharePreferencesUri.CONTENT_URI,
                    values,
                    "key = ? ",
                    new String[]{key});
        } else {
            values.put("key", key);
            values.put("value", value);
            values.put("password", password);
            contentResolver.insert(ProviderUris.SharePreferencesUri.CONTENT_URI,
                    values);
        }

        cursor.close();

        return null;
    }
}
