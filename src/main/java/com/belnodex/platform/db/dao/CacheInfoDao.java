/*
 * Reads, writes and clears stored etag and last-modified values keyed by url, going through the
 * app's ContentResolver to the resource_info content URI rather than opening the database
 * directly. Each call gets the resolver from the application-wide AppContext, so that context must
 * be set before any method runs. A caller looks up a url with getCacheInfo, then stores new values
 * with updateCacheInfo for an existing row or insertCacheInfo for a new one.
 */
package com.belnodex.platform.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.db.model.CacheInfo;
import com.belnodex.platform.db.providers.ProviderUris;

/**
 * CacheInfo数据访问对象
 */

public final class CacheInfoDao {
	
	/**
	 * 根据url查找缓存中的资源
	 */
	public static CacheInfo getCacheInfo(String url) {
		CacheInfo cacheInfo = null;
		
		ContentResolver cr = AppContext.getInstance().getApplicationContext().getContentResolver();
		Uri uri = ProviderUris.ResourceInfoUri.CONTENT_URI;

		// The url is bound to the ? placeholder, so it needs no quoting.
		String[] selectionArgs = new String[] {url};
	
		final String ID_SELECTION = ProviderUris.ResourceInfoUri.FIELD_URL + " = ? ";
				
		Cursor c = cr.query(uri,
			    null,
			    ID_SELECTION,
			    selectionArgs,
			    null);  

		String etag;
		String lastModified;
		
		// A null cursor or no matching row leaves the result null; when several rows share the
		// url, only the first is read.
		if (c != null) {
			if (c.moveToFirst()) {
				// Columns are looked up by name; the null projection asks for all columns, so etag
				// and last_modified are present.
				etag = c.getString(c.getColumnIndex(ProviderUris.ResourceInfoUri.FIELD_ETAG));
				lastModified = c.getString(c.getColumnIndex(ProviderUris.ResourceInfoUri.FIELD_LAST_MODIFIED));
				
				cacheInfo = new CacheInfo();
				cacheInfo.setEtag(etag);
				cacheInfo.setLastModified(lastModified);
			}
			
			c.close();
		}
		
		return cacheInfo;
	}
	
	/**
	 * Returns the number of rows changed, so 0 means no row has this url yet.
	 */
	public static int updateCacheInfo(String url, String etag, String lastModified) {
		ContentValues values = new ContentValues();
		values.put(ProviderUris.ResourceInfoUri.FIELD_ETAG, etag);
		values.put(ProviderUris.ResourceInfoUri.FIELD_LAST_MODIFIED, lastModified);

		String[] selectionArgs = new String[] {url};
				
		ContentResolver cr = AppContext.getInstance().getApplicationContext().getContentResolver();
		Uri uri = ProviderUris.ResourceInfoUri.CONTENT_URI;

		final String ID_SELECTION = ProviderUris.ResourceInfoUri.FIELD_URL + " = ? ";
		
		return cr.update(uri, values, ID_SELECTION, selectionArgs);
	}
	
	public static void insertCacheInfo(String url, String etag, String lastModified) {
		ContentValues values = new ContentValues();
		values.put(ProviderUris.ResourceInfoUri.FIELD_ETAG, etag);
		values.put(ProviderUris.ResourceInfoUri.FIELD_LAST_MODIFIED, lastModified);
		values.put(ProviderUris.ResourceInfoUri.FIELD_URL, url);
		
		ContentResolver cr = AppContext.getInstance().getApplicationContext().getContentResolver();
		Uri uri = ProviderUris.ResourceInfoUri.CONTENT_URI;
		cr.insert(uri, values);
		
	}
	
	/**
	 * 清空全部缓存数据
	 */
	public static void clearCacheInfo() {
		ContentResolver cr = AppContext.getInstance().getApplicationContext().getContentResolver();

		// Both page_info and resource_info are emptied, so clearing also removes page rows this
		// class never reads.
		cr.delete(ProviderUris.PageInfoUri.CONTENT_URI, null, null);
		cr.delete(ProviderUris.ResourceInfoUri.CONTENT_URI, null, null);
	}
	
	
}
