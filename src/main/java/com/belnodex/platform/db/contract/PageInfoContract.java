/*
 * Holds the page_info table name and builds the SQL that drops that table if it is present.
 */
package com.belnodex.platform.db.contract;

public class PageInfoContract {
    public static class PageInfoTable {
        public static final String TABLE_NAME = "page_info";
    }
    

    public static String dropPageInfoTableSql() {
    	return "DROP TABLE IF EXISTS " + PageInfoTable.TABLE_NAME;
    }
        
}
