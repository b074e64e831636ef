/*
 * Holds only the share_preferences table name, with no column constants.
 */
package com.belnodex.platform.db.contract;

public class SharePreferencesContract {
    public static class SharePreferencesTable {
        public static final String TABLE_NAME = "share_preferences";
    }
}
