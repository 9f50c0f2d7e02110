package com.selralor.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * class EIODataSource is the class is use to commit the insertion and deletion on SQLiteDatabase *
 */
class EIODataSource {

	private SQLiteDatabase database;
	private EIOSQLiteHelper dbHelper;
	/**
	 * getAllEvents fetches both columns, but only COLUMN_EVENT is read back from each row.
	 */
	private String[] allColumns = { EIOSQLiteHelper.COLUMN_ID,
			EIOSQLiteHelper.COLUMN_EVENT };

	/**
	 * creates the data source with its database helper
	 * @param context of current activity
	 */
	public EIODataSource(Context context) {
		dbHelper = new EIOSQLiteHelper(context);
	}

	/**
	 * open is method to get the writable database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// open() must run before any insert, delete or query, since database stays null until
		// then.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * close is method to close the database
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * method insertEvent is used to store the particular record in SQLiteDatabase
	 * @param event show the particular record which is to be stored
	 * @return true if the insertion is done else false
	 */
	public boolean insertEvent(String event) {
		ContentValues values = new ContentValues();
		values.put(EIOSQLiteHelper.COLUMN_EVENT, event);
		long insertId = database.insert(EIOSQLiteHelper.TABLE_BACKGROUND_EVENTS, null,
				values);
		// SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
		return -1 != insertId ? true : false;
	}

	/**
	 * method deleteBeforeId delete all the entries up to and including particular id 
	 * @param id is the id from where the deletion is done
	 */
	public void deleteBeforeId(long id) {
		DebugLogger.debug(EIOAnalytics.test, "EIODataSource.deleteBeforeId", "Comment deleted with id: " + id);
		database.delete(EIOSQLiteHelper.TABLE_BACKGROUND_EVENTS,
				EIOSQLiteHelper.COLUMN_ID + " <= " + id, null);
	}

	/**
	 * method getMaxId call the query to retrive the maximum id from the table 
	 * @return the maximum id, or -1 if the query returns no row  
	 */
	public long getMaxId() {
		Cursor cursor;
		// The alias keeps the result column named _id so getColumnIndex finds it. An aggregate
		// always yields one row, and on an empty table that row holds NULL rather than there being
		// no row.
		String query[] = {"MAX(" + EIOSQLiteHelper.COLUMN_ID + ") as " +EIOSQLiteHelper.COLUMN_ID};
		
		cursor = database.query(EIOSQLiteHelper.TABLE_BACKGROUND_EVENTS, query, null, null,
				null, null, null);
		cursor.moveToFirst();
		long index;
		if (!cursor.isAfterLast()) {
			index = cursor.getColumnIndex(EIOSQLiteHelper.COLUMN_ID);
			long maxId = cursor.getLong((int) index);
			cursor.close();
			return maxId;
		}
		cursor.close();
		return -1;
	}

	/**
	 * method getAllEvents return the events which are present inside table 
	 * @param id the returned events have an id up to and including this
	 * @return JSONArray of element which are present inside table up to id
	 * @throws JSONException if a stored event is not valid json
	 */
	public JSONArray getAllEvents(long id) throws JSONException {
		JSONArray result = new JSONArray();
		Cursor cursor;
		cursor = database.query(EIOSQLiteHelper.TABLE_BACKGROUND_EVENTS,
				allColumns, EIOSQLiteHelper.COLUMN_ID + " <= " + id, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Each stored row must be JSON object text; one bad row throws JSONException and
			// abandons the whole read.
			JSONObject obj = new JSONObject(cursorToComment(cursor));
			result.put(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return result;
	}
	
	/**
	 * cursor to comment show the value of column of particular row
	 * @param cursor is the Cursor of query
	 * @return return value present at particular cursor location
	 */
	private String cursorToComment(Cursor cursor) {
		long index;
		index = cursor.getColumnIndex(EIOSQLiteHelper.COLUMN_EVENT);
		return cursor.getString((int) index);
	}

}
