/*
 * Serves the page_info, resource_info and share_preferences tables of the preset database through
 * Android's ContentProvider interface. onCreate makes a DatabaseHelper for the preset path, and
 * every later operation gets its database from that helper, so the platform must call onCreate
 * first. Each operation matches the URI against ProviderUris to pick the table: delete, bulkInsert
 * and insert act on the list URIs, update also accepts item URIs addressed by rowid, and query
 * reads through a SQLiteQueryBuilder. Inserts skip rows that conflict with existing ones; insert
 * and update send change notifications, and query registers its cursor to receive them.
 */
package com.belnodex.platform.db.providers;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.db.helper.DatabaseHelper;
import com.belnodex.platform.db.table.PageInfoTable;
import com.belnodex.platform.db.table.ResourceInfoTable;
import com.belnodex.platform.db.table.SharePreferencesTable;
import com.belnodex.platform.db.table.TableSchema;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.util.UrlStringUtils;

public class RCSContentProvider extends ContentProvider {
	/**
	 * Created in onCreate; each operation asks it for a database handle instead of opening its
	 * own.
	 */
	private DatabaseHelper dbHelper;
	
    /**
     * Reads the authority declared for this provider in the package's manifest data; if the
     * package manager cannot find the component, it logs the error and returns null.
     */
    public static final String getAuthority() {
        Context context = AppContext.getInstance().getApplicationContext();
        String authority = null;
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, com.belnodex.platform.db.providers.RCSContentProvider.class);
            authority = pm.getProviderInfo(cn, PackageManager.GET_META_DATA).authority;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error("TAG_COR_PROCESSING", ex);
        }
        return authority;
    }
	
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		String tableName = "";
		
		UriMatcher matcher = ProviderUris.getUriMatcher();
		
		// Only list URIs are accepted, so delete always targets one whole table narrowed by where;
		// a null where removes every row.
		int uriType = matcher.match(uri);
        
		switch (uriType) {
            case ProviderUris.PAGE_INFO_LIST_URI:
                tableName = "page_info";
                break;
            case ProviderUris.RESOURCE_INFO_LIST_URI:
                tableName = "resource_info";
                break;
            case ProviderUris.SHARE_PREFERENCES_LIST_URI:
                tableName = "share_preferences";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
		
		int delCount = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        delCount = db.delete(tableName, where, selectionArgs);
        
        // The database stays open; the helper shares it with other operations.

		return delCount;
	}


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The table object supplies the column count, the column list text and the binding of each
        // ContentValues row into the compiled statement.
        TableSchema dao = null;

        UriMatcher matcher = ProviderUris.getUriMatcher();
        
        // Each bulk insert uses the helper created in onCreate.
        int uriType = matcher.match(uri);
        
        int columnCount = 0;
        String tableName = "";
        switch (uriType) {
            case ProviderUris.PAGE_INFO_LIST_URI:
                dao =  new PageInfoTable(getContext());
                columnCount = dao.getColumnCount();
                tableName = "page_info";
                break;
            case ProviderUris.RESOURCE_INFO_LIST_URI:
                dao =  new ResourceInfoTable(getContext());
                columnCount = dao.getColumnCount();
                tableName = "resource_info";
                break;
            case ProviderUris.SHARE_PREFERENCES_LIST_URI:
                dao =  new SharePreferencesTable(getContext());
                columnCount = dao.getColumnCount();
                tableName = "share_preferences";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }


        // The SQL is the table name, its column list and a placeholder clause sized by
        // columnCount; OR IGNORE makes rows that break a uniqueness rule be skipped without error.
        String sql = "INSERT OR IGNORE INTO " + tableName + dao.getColumnList() + UrlStringUtils.buildValuePlaceholders(columnCount);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(sql);
        // All rows run in one transaction, so they commit together, and the one compiled statement
        // is reused after clearing its bindings.
        db.beginTransaction();
        for (int i = 0; i < values.length; i++) {
        	statement.clearBindings();
            dao.bindValues(statement, values[i]);
            statement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // The count is the number of rows submitted, including any that OR IGNORE skipped; an
        // empty array returns 0.
        return values.length;
    }


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		UriMatcher matcher = ProviderUris.getUriMatcher();
		
		int uriType = matcher.match(uri);
        
        long insertRowId = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

		// CONFLICT_IGNORE makes a conflicting row be skipped instead of raising an error, and
		// insertWithOnConflict then returns -1.
		switch (uriType) {
            case ProviderUris.PAGE_INFO_LIST_URI:
                insertRowId = db.insertWithOnConflict("page_info", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case ProviderUris.RESOURCE_INFO_LIST_URI:
                insertRowId = db.insertWithOnConflict("resource_info", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case ProviderUris.SHARE_PREFERENCES_LIST_URI:
                insertRowId = db.insertWithOnConflict("share_preferences", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            // An unmatched URI inserts nothing and leaves insertRowId at 0.
            default:
                break;
        }
		
		Uri rowUri = null;
		// A -1 row id gives a null result and no notification; otherwise the result is the request
		// URI with the row id appended, so row 7 in resource_info ends in resource_info/7.
		if (insertRowId != -1) {
			rowUri = Uri.withAppendedPath(uri, String.valueOf(insertRowId));  
		}
		
		if (rowUri != null) {
			this.getContext().getContentResolver().notifyChange(Uri.withAppendedPath(rowUri, String.valueOf(insertRowId)), null);
		}

		return rowUri;
	}
	

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		UriMatcher matcher = ProviderUris.getUriMatcher();
        
        int uriType = matcher.match(uri);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

		int count = 0;
		
		String id;
		// List codes update with the caller's where clause and return without notifying; item
		// codes ignore where and selectionArgs and match on the SQLite rowid taken from the last
		// path segment.
		switch (uriType) {
            case ProviderUris.PAGE_INFO_LIST_URI:
                count = db.update("page_info", values, where, selectionArgs);
                return count;
            case ProviderUris.PAGE_INFO_ITEM_URI:
                String selection1 = "";
                id = "";
                // For page_info/5, id is 5 and only the row with rowid 5 is updated.
                id = uri.getLastPathSegment();
                selection1 = "rowid=  ?";
                count = db.update("page_info", values, selection1, new String[] {id});
                this.getContext()
                        .getContentResolver()
                        .notifyChange(Uri.withAppendedPath(uri, id), null);
                return count;
            case ProviderUris.RESOURCE_INFO_LIST_URI:
                count = db.update("resource_info", values, where, selectionArgs);
                return count;
            case ProviderUris.RESOURCE_INFO_ITEM_URI:
                String selection4 = "";
                id = "";
                id = uri.getLastPathSegment();
                selection4 = "rowid=  ?";
                count = db.update("resource_info", values, selection4, new String[] {id});
                this.getContext()
                        .getContentResolver()
                        .notifyChange(Uri.withAppendedPath(uri, id), null);
                return count;
            case ProviderUris.SHARE_PREFERENCES_LIST_URI:
                count = db.update("share_preferences", values, where, selectionArgs);
                return count;
            case ProviderUris.SHARE_PREFERENCES_ITEM_URI:
                String selection7 = "";
                id = "";
                id = uri.getLastPathSegment();
                selection7 = "rowid=  ?";
                count = db.update("share_preferences", values, selection7, new String[] {id});
                // Unlike the other item cases, this one breaks out and reaches the notification
                // after the switch.
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri + " - " + uriType);
        }

        this.getContext().getContentResolver().notifyChange(Uri.withAppendedPath(uri, id), null);

        return count;
	}


	@Override
	public boolean onCreate() {
		// The helper is given the full file path from FsUtils as its database name; the database
		// itself is opened lazily on the first getWritableDatabase or getReadableDatabase call.
		dbHelper = new DatabaseHelper(getContext(), FsUtils.getPreDatabasePath(getContext()));
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        String tableName = "";
        
        UriMatcher matcher = ProviderUris.getUriMatcher();
        
        int uriType = matcher.match(uri);

		PageInfoTable pageInfoTable;
		ResourceInfoTable resourceInfoTable;
		SharePreferencesTable sharePreferencesTable;
		
		switch (uriType) {
            case ProviderUris.PAGE_INFO_LIST_URI:
                pageInfoTable =  new PageInfoTable(getContext());
                tableName = pageInfoTable.getTableName();
                
                qb.setTables(tableName); 
                Logger.debug("TAG_COR_PROCESSING", "PageInfo -  " + tableName);
                break;
            case ProviderUris.RESOURCE_INFO_LIST_URI:
                resourceInfoTable =  new ResourceInfoTable(getContext());
                tableName = resourceInfoTable.getTableName();
                
                qb.setTables(tableName); 
                Logger.debug("TAG_COR_PROCESSING", "ResourceInfo -  " + tableName);
                break;
            case ProviderUris.SHARE_PREFERENCES_LIST_URI:
                sharePreferencesTable =  new SharePreferencesTable(getContext());
                tableName = sharePreferencesTable.getTableName();
                
                qb.setTables(tableName); 
                Logger.debug("TAG_COR_PROCESSING", "ResourceInfo -  " + tableName);
                break;
            default:
                break;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // No grouping, having or row limit is applied; an empty limit string adds no LIMIT clause.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, "");
        // Registering the request URI lets the cursor learn of changes notified on that URI or on
        // URIs beneath it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
    }

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

}
