/*
 * Describes the resource_info table (etag, last-modified, local path and URL of a resource) in the
 * same pattern as the other table classes. bindValues fills four positional parameters,
 * getColumnList names the same four columns in the same order, and getColumnCount returns that
 * count.
 */
package com.belnodex.platform.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

@SuppressWarnings("unused")
public class ResourceInfoTable extends TableSchema{
		public static final String COLUMN_ETAG = "etag";
		public static final String COLUMN_LAST_MODIFIED = "last_modified";
		public static final String COLUMN_LOCAL_PATH = "local_path";
		public static final String COLUMN_URL = "url";

		/**
		 * Constructor with context.
		 */
		public ResourceInfoTable(Context context) {
				super(context);
		}

		@Override
		public void bindValues(final SQLiteStatement statement, final ContentValues values) {
			// Binds indexes 1 to 4 in column-list order. A missing or null value is stored as an
			// empty string, not SQL NULL.
			String etag = values.getAsString(COLUMN_ETAG);
			statement.bindString(1,(etag == null) ? "" : etag);

			String lastModified = values.getAsString(COLUMN_LAST_MODIFIED);
			statement.bindString(2, (lastModified == null) ? "" : lastModified);

			String localPath = values.getAsString(COLUMN_LOCAL_PATH);
			statement.bindString(3, (localPath == null) ? "" : localPath);

			String url = values.getAsString(COLUMN_URL);
			statement.bindString(4, (url == null) ? "" : url);
		}

		@Override
		public String getColumnList() {
			StringBuilder builder = new StringBuilder();
			builder.append("( ").append(COLUMN_ETAG)
							.append(", ").append(COLUMN_LAST_MODIFIED)
							.append(", ").append(COLUMN_LOCAL_PATH)
							.append(", ").append(COLUMN_URL)
							.append(") ");
			return builder.toString();
		}

		@Override
		public int getColumnCount() {
			// Must track the four names in getColumnList.
			return 4;
		}

		public String getTableName() {
			return "resource_info";
		}

}
