package com.selralor.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * class EIOSQLiteHelper extend SQLiteOpenHelper and is use to declare the
 * database and its tables and its column
 * 
 */
class EIOSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_BACKGROUND_EVENTS = "backgroundEvents";
	public static final String COLUMN_EVENT = "event";
	/**
	 * An autoincrement primary key keeps ids rising even after rows are deleted, which the id
	 * ranges used for reads and deletes depend on.
	 */
	public static final String COLUMN_ID = "_id";

	private static final String DATABASE_NAME = "com.selralor.io.db";
	/**
	 * Raising DATABASE_VERSION triggers onUpgrade, which drops the table and every stored event.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_BACKGROUND_EVENTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_EVENT
			+ " text not null);";

	/**
	 * constructor opens the helper for the SDK database
	 * @param context of application 
	 */
	public EIOSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/* 
	 * this will create a table inside Database
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/*
	 * this method drops the table with all its data and creates it again
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLogger.debug(EIOAnalytics.test, "EIOSQLiteHelper.onUpgrade(", "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
		// IF EXISTS lets the upgrade continue when the table is missing.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKGROUND_EVENTS);
		onCreate(db);
	}

}
