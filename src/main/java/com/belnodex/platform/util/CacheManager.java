/*
 * Holds a single lazily created instance with a string map; the context given to the first
 * getInstance call is kept statically, and contexts passed on later calls are ignored.
 */
package com.belnodex.platform.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {

    private Map<String,String> cache;

    private static Context appContext;

    private static CacheManager instance;

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    private CacheManager(Context context) {
        appContext = context;
        cache = new HashMap<>();
        initialize();
    }

    private static void initialize() { }

}
