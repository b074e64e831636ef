package com.belnodex.platform.db.providers;

import android.content.UriMatcher;
import android.net.Uri;

import com.belnodex.platform.db.contract.PageInfoContract;
import com.belnodex.platform.db.contract.ResourceInfoContract;
import com.belnodex.platform.db.contract.SharePreferencesContract;

public class ProviderUris {
    /**
     * When the lookup fails getAuthority returns null, and string concatenation then puts the text
     * null where the authority belongs.
     */
    public final static String AUTHORITY = RCSContentProvider.getAuthority();

    public static class PageInfoUri extends PageInfoContract.PageInfoTable {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME );
    }

    public static class ResourceInfoUri extends ResourceInfoContract.ResourceInfoTable {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME );
    }

    public static class SharePreferencesUri extends SharePreferencesContract.SharePreferencesTable {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME );
    }

    /*
     * list URI
     */
    static final int PAGE_INFO_LIST_URI = 10;


    /**
     * List codes are even (10, 12, 14) and each item code is its list code plus one.
     */
    static final int RESOURCE_INFO_LIST_URI = 12;


    static final int SHARE_PREFERENCES_LIST_URI = 14;

    /*
     * item URI
     */
    static final int PAGE_INFO_ITEM_URI = 11;


    static final int RESOURCE_INFO_ITEM_URI = 13;


    static final int SHARE_PREFERENCES_ITEM_URI = 15;
    /*
     * UriMatcher
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A bare table path gives the list code; the table plus one segment gives the item code,
        // so page_info/5 matches 11.
        URI_MATCHER.addURI(AUTHORITY, PageInfoUri.TABLE_NAME, PAGE_INFO_LIST_URI);
        URI_MATCHER.addURI(AUTHORITY, PageInfoUri.TABLE_NAME + "/*", PAGE_INFO_ITEM_URI);

        
        URI_MATCHER.addURI(AUTHORITY, ResourceInfoUri.TABLE_NAME, RESOURCE_INFO_LIST_URI);
        URI_MATCHER.addURI(AUTHORITY, ResourceInfoUri.TABLE_NAME + "/*", RESOURCE_INFO_ITEM_URI);
        // resource_info also accepts two segments after the table name, mapped to the same item
        // code.
        URI_MATCHER.addURI(AUTHORITY, ResourceInfoUri.TABLE_NAME + "/*/*", RESOURCE_INFO_ITEM_URI);

        
        URI_MATCHER.addURI(AUTHORITY, SharePreferencesUri.TABLE_NAME, SHARE_PREFERENCES_LIST_URI);
        URI_MATCHER.addURI(AUTHORITY, SharePreferencesUri.TABLE_NAME + "/*", SHARE_PREFERENCES_ITEM_URI);

    }

    public static UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }
}
