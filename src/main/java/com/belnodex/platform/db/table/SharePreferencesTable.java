/*
 * Describes the share_preferences table as key, value and password text columns. bindValues writes
 * them to parameters 1 to 3, and getColumnList lists them in that order, so the two must change
 * together.
 */
package com.belnodex.platform.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

@SuppressWarnings("unused")
public class SharePreferencesTable extends TableSchema {
		public static final String COLUMN_KEY = "key";
		public static final String COLUMN_VALUE = "value";
		public static final String COLUMN_PASSWORD = "password";

		/**
		 * Constructor with context.
		 */
		public SharePreferencesTable(Context context) {
				super(context);
		}

		@Override
		public void bindValues(final SQLiteStatement statement, final ContentValues values) {
			// Each absent or null entry is bound as an empty string, so this method never binds
			// SQL NULL.
			String key = values.getAsString(COLUMN_KEY);
			statement.bindString(1,(key == null) ? "" : key);

			String value = values.getAsString(COLUMN_VALUE);
			statement.bindString(2, (value == null) ? "" : value);

			String password = values.getAsString(COLUMN_PASSWORD);
			statement.bindString(3, (password == null) ? "" : password);

		}

		@Override
		public String getColumnList() {
			StringBuilder builder = new StringBuilder();
			builder.append("( ").append(COLUMN_KEY)
							.append(", ").append(COLUMN_VALUE)
							.append(", ").append(COLUMN_PASSWORD)
							.append(") ");
			return builder.toString();
		}

		@Override
		public int getColumnCount() {
			// Matches the three names in getColumnList.
			return 3;
		}

		public String getTableName() {
			return "share_preferences";
		}

}
