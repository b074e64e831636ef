package com.belnodex.platform.conf;

/**
 * Lazily created singleton. Its clearFonts fills in the Brera mappings without calling the base
 * version, so it relies on the shared map already existing.
 */
public class BreraFonts extends FontRegistry {

    private static BreraFonts breraInstance;

    public static BreraFonts getBreraInstance() {
        if (breraInstance == null) {
            breraInstance = new BreraFonts();
        }
        return breraInstance;
    }

    @Override
    public void clearFonts() {
        // Regular weight for entries that are not selected; bold for selected entries and archive
        // titles.
        putFont(groupFont, "Brera/BreraLt.otf");
        putFont(itemFont, "Brera/BreraLt.otf");

        putFont(selectedGroupFont, "Brera/BreraBd.otf");
        putFont(selectedItemFont, "Brera/BreraBd.otf");
        putFont(archiveSectionTitleFont, "Brera/BreraBd.otf");
    }
}
