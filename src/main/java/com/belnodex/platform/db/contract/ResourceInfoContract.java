/*
 * Names the resource_info table and its url, last_modified and etag columns, and builds the SQL
 * that drops that table if it exists.
 */
package com.belnodex.platform.db.contract;

public class ResourceInfoContract {
    public static class ResourceInfoTable {
        public static final String TABLE_NAME = "resource_info";


        public static final String FIELD_URL = "url";
        public static final String FIELD_LAST_MODIFIED = "last_modified";
        public static final String FIELD_ETAG = "etag";
    }

    public static String dropResourceInfoTableSql() {
    	return "DROP TABLE IF EXISTS " + ResourceInfoTable.TABLE_NAME;
    }
        
}
