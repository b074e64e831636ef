package com.belnodex.platform.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.belnodex.platform.db.helper.DatabaseHelper;
import com.belnodex.platform.i.file.FsUtils;

/**
 * Each subclass instance creates its own DatabaseHelper on the path from
 * FsUtils.getPreDatabasePath.
 */
public abstract class TableSchema {
		protected DatabaseHelper dbHelper;
		protected Context context;

		/**
		 * Constructor
		 */
		public TableSchema(Context context) {
				this.context = context;
				this.dbHelper = new DatabaseHelper(context, FsUtils.getPreDatabasePath(context));
		}


		/**
		 * Method that insert ContentValue in specific statement.
		 */
		public abstract void bindValues(SQLiteStatement statement, ContentValues values);

		/**
		 * Method that return list of columns
		 * @return String
		 */
		public abstract String getColumnList();

		/**
		 * Number of positions bindValues fills. It must equal the columns named in getColumnList.
		 */
		public abstract int getColumnCount();

}
