/*
 * Stores per-terminal track counts in t_TrackCount, holding a date string, a long time and a
 * week-count string for each terminal id. select finds a terminal's row, insert creates one, and
 * update rewrites all three values through the row id. Each call runs on its own short-lived
 * connection.
 */
package com.qualero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TrackCountDB extends GKDbHelper{

	public TrackCountDB(Context context) {
		super(context);
	}
	
	public TrackCount select(String terminalId){
		TrackCount entity = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = TRACKCOUNT_DB_TERMINALID + " = ?";
		String[] whereValue = {terminalId};
		// Matches on terminal id alone and keeps just the first row; insert does not stop a second
		// row for the same terminal, so insert only after select returns null.
		Cursor cursor = db.query(TRACKCOUNT_DB, null, where, whereValue, null, null, null);
		if(cursor.moveToFirst()){
			entity = new TrackCount();
			entity.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			entity.setTerminalId(cursor.getString(cursor.getColumnIndex(TRACKCOUNT_DB_TERMINALID)));
			entity.setDate(cursor.getString(cursor.getColumnIndex(TRACKCOUNT_DB_DATE)));
			// counttime is BIGINT, so getLong keeps the full 64-bit value.
			entity.setTime(cursor.getLong(cursor.getColumnIndex(TRACKCOUNT_DB_TIME)));
			entity.setWeekCount(cursor.getString(cursor.getColumnIndex(TRACKCOUNT_DB_WEEKCOUNT)));
    	}
		cursor.close();
		db.close();
		return entity;
	}
	
	public long insert(String terminalId, String date, long time, String weekCount){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(TRACKCOUNT_DB_TERMINALID, terminalId);
		cv.put(TRACKCOUNT_DB_DATE, date);
		cv.put(TRACKCOUNT_DB_TIME, time);
		cv.put(TRACKCOUNT_DB_WEEKCOUNT, weekCount);
		long id = db.insert(TRACKCOUNT_DB, null, cv);
		db.close();
		return id;
	}
	
	public void update(int id, String date, long time, String weekCount){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue ={Integer.toString(id)};   
		ContentValues cv = new ContentValues();    
		cv.put(TRACKCOUNT_DB_DATE, date);
		cv.put(TRACKCOUNT_DB_TIME, time);
		cv.put(TRACKCOUNT_DB_WEEKCOUNT, weekCount);
		db.update(TRACKCOUNT_DB, cv, where, whereValue);
		db.close();
	}
}
