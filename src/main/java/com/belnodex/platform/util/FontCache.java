/*
 * Loads typefaces from the app's assets by path and keeps them in a static map, so each asset path
 * is read at most once per process.
 */
package com.belnodex.platform.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class FontCache {

    // statics ------------------------------------------
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    // public methods ------------------------------------------
    public static Typeface loadTypeface(Context context, String font) {
        if(font == null) {
            throw new RuntimeException("Missing " + font + " font.");
        }

        Typeface typeface;
        // Lookup and insert happen under one lock, so two threads asking for the same font cannot
        // both create it.
        synchronized(typefaceCache) {
            typeface = typefaceCache.get(font);
            if(typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
                typefaceCache.put(font, typeface);
            }
        }

        return typeface;
    }

}
