/*
 * Opens and manages the app's preset SQLite database through Android's SQLiteOpenHelper at schema
 * version 1. onCreate builds no tables, so they must already exist in the file; onUpgrade drops
 * resource_info and page_info and then calls that empty onCreate. openDatabase keeps a second
 * handle on the file at the path FsUtils gives, and close releases that handle before the helper's
 * own.
 */
package com.belnodex.platform.db.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnodex.platform.db.contract.PageInfoContract;
import com.belnodex.platform.db.contract.ResourceInfoContract;
import com.belnodex.platform.i.file.FsUtils;

/**
 * 预置sqlite数据库的帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static String TAG = "RCSDatabaseHelper";
	
	
	private static String databaseDir = "";
	private static String databaseName = "pre_database.sqlite";

	
	private final Context context;
	
	private SQLiteDatabase database;
	
	public DatabaseHelper(Context context, String databaseName) {
		super(context, databaseName, null, 1);
		this.context = context;
	}
	

	/**
	 * 打开预置数据库，不存在时创建
	 * @throws SQLException
	 */
	public boolean openDatabase() throws SQLException {
		String databasePath = FsUtils.getPreDatabasePath(context);
	
		
		// CREATE_IF_NECESSARY makes an empty database file when none exists at the path.
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.CREATE_IF_NECESSARY);
		
		
		return database != null ? true : false;
	}
	
    @Override
    public synchronized void close() {
        if (database != null) {
        	database.close();
        }

        super.close();
    }
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
	}
	
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	db.execSQL(ResourceInfoContract.dropResourceInfoTableSql());
    	db.execSQL(PageInfoContract.dropPageInfoTableSql());
    	
        onCreate(db);
	}

}
