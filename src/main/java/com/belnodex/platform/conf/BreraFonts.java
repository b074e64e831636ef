package com.belnodex.platform.conf;

/**
 * Lazily created singleton. Its clearFonts starts a new shared map and fills in the Brera
 * mappings.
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
        super.clearFonts();
        // Regular weight for entries that are not selected; bold for selected entries and archive
        // titles.
        putFont(groupFont, "Brera/BreraLt.otf");
        putFont(itemFont, "Brera/BreraLt.otf");

        putFont(selectedGroupFont, "Brera/BreraBd.otf");
        putFont(selectedItemFont, "Brera/BreraBd.otf");
        putFont(archiveSectionTitleFont, "Brera/BreraBd.otf");
    }
}
