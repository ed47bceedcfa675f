/*
 * Creates the per-user SQLite schema: tbl_history holds chat messages with their flags, file paths
 * and progress, and tbl_csinfo holds customer service records. The schema version is fixed at 1,
 * so onCreate runs only when the file is first created.
 */
package com.weldazo.chat.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldazo.image.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper{
	public DatabaseHelper(Context context, String appKey, String userID) {
		// The file name is appKey + "_" + userID, so each key and user pair gets its own separate
		// database file.
		super(context, appKey+"_"+userID, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlCreate = "CREATE TABLE 'tbl_history' (" +
				"_id integer PRIMARY KEY AUTOINCREMENT," +
				"customerServiceID varchar," +
				"type integer," +
				"content blob," +
				"filepath varchar," +
				"date timestamp," + 
				"is_read integer," +
				"is_received_msg integer," +
				"time integer," + 
				"is_success integer," + 
				"res_url varchar," +
				"pro integer," +
				"is_delete integer)";
		
		// Each CREATE runs in its own try, so a failure on tbl_history is only logged and
		// tbl_csinfo is still created.
		try{
			db.execSQL(sqlCreate);
			Logger.debug("DB", "create tabletbl_historysuccess.");
		}catch(SQLException e){
			Logger.debug("DB", "create tabletbl_historyfailed.");
		}
		
		sqlCreate = "CREATE TABLE 'tbl_csinfo' (" +
				"_id integer PRIMARY KEY AUTOINCREMENT," +
				"cs_name varchar," +
				"cs_head varchar," +
				"cs_id integer," +
				"cs_level integer)";
		
		
		try{
			db.execSQL(sqlCreate);
			Logger.debug("DB", "create tabletbl_csinfosuccess.");
		}catch(SQLException e){
			Logger.debug("DB", "create tabletbl_csinfofailed.");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug("DB", "db update");
	}

}
