/*
 * Keeps a process-wide map from font role keys to font asset paths behind a lazily created
 * singleton. The map is a static field that starts null, so clearFonts must run before putFont or
 * getFont. Each clearFonts call replaces the map with an empty one for every instance, subclasses
 * included.
 */
package com.belnodex.platform.conf;

import java.util.HashMap;

public class FontRegistry {


    public static String itemFont = "fontItemDrawer";
    public static String selectedItemFont = "fontSelectedItemDrawer";
    public static String archiveSectionTitleFont = "fontArchiveSectionTitle";
    public static String groupFont = "fontGroupDrawer";
    public static String selectedGroupFont = "fontSelectedGroupDrawer";
    private static FontRegistry instance;
    private static HashMap<String, String> fonts;
    public static FontRegistry getInstance() {

        if (instance == null) {
            instance = new FontRegistry();
        }
        return instance;
    }

    public void putFont(String key, String font) {
        fonts.put(key, font);
    }

    public String getFont(String key) {
        return fonts.get(key);
    }

    public void clearFonts() {
        fonts = new HashMap<>();
    }
}
