package com.belnodex.platform.callback3;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

public class PreferencesManager {
    /**
     * Static, so the first context given is used by every later instance.
     */
    private static Context appContext;
    private static PreferencesManager instance;

    protected PreferencesManager(Context context) {
        appContext = context;
    }

    /**
     * Get the instance of this object
     *
     * @param context The {@link Context}
     * @return The instance
     */
    public static PreferencesManager getInstance(Context context) {
        // Not synchronized; concurrent first calls can each build an instance. Later calls ignore
        // their context argument.
        if (null == instance) {
            instance = new PreferencesManager(context);
        }

        return instance;
    }

    /**
     * Get the shared preferences of the app.
     *
     * @return The shared preferences
     */
    private static SharedPreferences getPreferences() {
        return appContext.getSharedPreferences(
                "belnoDexCorriereSharedPrefs", Context.MODE_PRIVATE);
    }

    /**
     * We want to store values in the preferences of the app.
     *
     * @param key   The key
     * @param value The value
     */
    public void putPreference(String key, Object value) {
        if (value instanceof String) {
            // commit() writes synchronously and blocks the calling thread until the write
            // finishes.
            getPreferences().edit().putString(key, (String) value).commit();
        } else if (value instanceof Integer) {
            getPreferences().edit().putInt(key, (Integer) value).commit();
        } else if (value instanceof Float) {
            getPreferences().edit().putFloat(key, (Float) value).commit();
        } else if (value instanceof Boolean) {
            getPreferences().edit().putBoolean(key, (Boolean) value).commit();
        } else if (value instanceof Long) {
            getPreferences().edit().putLong(key, (Long) value).commit();
        } else if (value instanceof Set) {
            // Unchecked cast: a Set with non-String elements is accepted here and fails only when
            // the preferences are written or read.
            getPreferences().edit().putStringSet(key, (Set<String>) value).commit();
        } else {
            // Null and unsupported types are logged and not stored.
            Log.e(PreferencesManager.class.getSimpleName(), "Class not allowed for SharedPreferences");
        }
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

}
