/*
 * Keeps event URLs in one SQLite table of auto-numbered rows, so they outlast the process until
 * they are sent. A caller builds the adapter, calls open (or openRead when only reading) before
 * any insert, query or delete, and calls close afterwards. The SQLiteDatabase handle lives in mDb
 * between those calls and is null until the first open.
 */
package com.dalnonix.appszoomsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/*
 * The SQLite store of event URLs that could not be sent yet.
 */
class AZEventDBAdapter {

	private static final String DATABASE_NAME = "azevents.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_EVENTS = "events";
	private static final String KEY_ID = "_id";
	private static final String KEY_URL = "url";

	private final DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT ids only grow and are never reused, so sorting by _id gives insertion
			// order, which getAllEvents relies on.
			db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_URL + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is only version 1.
		}
	}

	AZEventDBAdapter(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}

	void open() {
		mDb = mDbHelper.getWritableDatabase();
	}

	void openRead() {
		mDb = mDbHelper.getReadableDatabase();
	}

	/**
	 * Closing the helper closes its database, but mDb still refers to it, so open or openRead must
	 * run again before the next call.
	 */
	void close() {
		mDbHelper.close();
	}

	/**
	 * Duplicates are kept: saving the same URL twice makes two rows.
	 */
	void createEvent(String url) {
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		mDb.insert(TABLE_EVENTS, null, values);
	}

	/** The saved event URLs, oldest first. */
	List<String> getAllEvents() {
		List<String> events = new ArrayList<String>();
		// Sorting by KEY_ID gives the oldest rows first.
		Cursor cursor = mDb.query(TABLE_EVENTS, new String[] { KEY_URL }, null, null, null, null, KEY_ID);
		while (cursor.moveToNext())
			events.add(cursor.getString(0));
		cursor.close();
		return events;
	}

	void removeEvent(String url) {
		// Deletes every row holding that URL, so a URL saved twice goes in one call. The URL is
		// passed as a bound argument, not spliced into the SQL.
		mDb.delete(TABLE_EVENTS, KEY_URL + " = ?", new String[] { url });
	}
}
