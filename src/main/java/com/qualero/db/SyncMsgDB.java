/*
 * Keeps sync records in t_SyncMsg, keyed either by terminal or by student together with one of the
 * TYPE_ constants. Terminal and student rows share the table: insertTerminal leaves studentId NULL
 * and insertStudent leaves terminalId NULL, so each select finds only rows written by its matching
 * insert. A caller reads with a select, inserts when it gets null, and otherwise calls update with
 * the returned id. Every method opens and closes its own connection.
 */
package com.qualero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SyncMsgDB extends GKDbHelper{

	/**
	 * Values stored in synctype and passed as eventType or syncType; lookups match on them, so a
	 * row written with one type is not found by queries for another.
	 */
	public static int TYPE_ACT = 1;
	public static int TYPE_TRACK = 2;
	public static int TYPE_SCHOOL_CHECK = 3;
	
	public SyncMsgDB(Context context) {
		super(context);
	}

	public SyncMsg selectTerminal(String terminalId, int eventType){
		SyncMsg entity = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(SYNCMSG_DB, null, SYNCMSG_DB_TYPE + "=? and " + SYNCMSG_DB_TERMINALID + "=?", new String[]{eventType+"", terminalId}, null, null, null);
		if(cursor.moveToFirst()){
			entity = new SyncMsg();
			entity.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			// Only the terminal-side fields are read here; the entity's student id is left unset.
			entity.setTerminalId(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_TERMINALID)));
			entity.setDate(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_DATE)));
			entity.setCount(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_COUNT)));
			entity.setType(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_TYPE)));
    	}
		cursor.close();
		db.close();
		return entity;
	}
	
	public SyncMsg selectStudent(String studentId, int eventType){
		SyncMsg entity = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(SYNCMSG_DB, null, SYNCMSG_DB_TYPE + "=? and " + SYNCMSG_DB_STUDENTID + "=?", new String[]{eventType+"", studentId}, null, null, null);
		if(cursor.moveToFirst()){
			entity = new SyncMsg();
			entity.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			entity.setStudentId(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_STUDENTID)));
			entity.setDate(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_DATE)));
			entity.setCount(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_COUNT)));
			entity.setType(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_TYPE)));
    	}
		cursor.close();
		db.close();
		return entity;
	}
	
	public long insertTerminal(String terminalId, String date, int synccount, int syncType){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(SYNCMSG_DB_TERMINALID, terminalId);
		cv.put(SYNCMSG_DB_DATE, date);
		cv.put(SYNCMSG_DB_COUNT, synccount);
		cv.put(SYNCMSG_DB_TYPE, syncType);
		long id = db.insert(SYNCMSG_DB, null, cv);
		db.close();
		return id;
	}
	
	public long insertStudent(String studentId, String date, int synccount, int syncType){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(SYNCMSG_DB_STUDENTID, studentId);
		cv.put(SYNCMSG_DB_DATE, date);
		cv.put(SYNCMSG_DB_COUNT, synccount);
		cv.put(SYNCMSG_DB_TYPE, syncType);
		long id = db.insert(SYNCMSG_DB, null, cv);
		db.close();
		return id;
	}
	
	/**
	 * Only the date and count change; the key column and type stay as inserted. An id that matches
	 * no row leaves the table unchanged and raises no error.
	 */
	public void update(int id, String date, int synccount){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue ={Integer.toString(id)};   
		ContentValues cv = new ContentValues();    
		cv.put(SYNCMSG_DB_DATE, date);
		cv.put(SYNCMSG_DB_COUNT, synccount);
		db.update(SYNCMSG_DB, cv, where, whereValue);
		db.close();
	}
}
