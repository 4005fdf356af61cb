/*
 * Saves login details in t_User. select takes the first row of an unfiltered query, so the table
 * is treated as holding one user: insert when select returns null, otherwise update that row's id
 * with all five values.
 */
package com.qualero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserDB extends GKDbHelper{

	public UserDB(Context context) {
		super(context);
	}
	
	public User select(){
		User entity = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// No selection or ordering is given, so with several rows the one returned is whichever
		// SQLite yields first.
		Cursor cursor = db.query(USER_DB, null, null, null, null, null, null);
		if(cursor.moveToFirst()){
			entity = new User();
			entity.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			entity.setCode(cursor.getString(cursor.getColumnIndex(USER_DB_CODE)));
			entity.setPassword(cursor.getString(cursor.getColumnIndex(USER_DB_PASSWORD)));
			// rememberPw and isTeacher are INTEGER columns carried as ints, read and written
			// unchanged.
			entity.setRememberPw(cursor.getInt(cursor.getColumnIndex(USER_DB_REMEMBERPW)));
			entity.setLastLatLng(cursor.getString(cursor.getColumnIndex(USER_DB_LASTLATLNG)));
			entity.setIsTeacher(cursor.getInt(cursor.getColumnIndex(USER_DB_ISTEACHER)));
    	}
		cursor.close();
		db.close();
		return entity;
	}
	
	public long insert(String code, String password, int rememberPw, String lastLatLng, int isTeacher){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(USER_DB_CODE, code);
		cv.put(USER_DB_PASSWORD, password);
		cv.put(USER_DB_REMEMBERPW, rememberPw);
		cv.put(USER_DB_LASTLATLNG, lastLatLng);
		cv.put(USER_DB_ISTEACHER, isTeacher);
		long id = db.insert(USER_DB, null, cv);
		db.close();
		return id;
	}
	
	/**
	 * Every column except id is overwritten, so pass the current values for any fields that should
	 * stay the same.
	 */
	public void update(int id, String code, String password, int rememberPw, String lastLatLng, int isTeacher){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue ={Integer.toString(id)};   
		ContentValues cv = new ContentValues();    
		cv.put(USER_DB_CODE, code);
		cv.put(USER_DB_PASSWORD, password);
		cv.put(USER_DB_REMEMBERPW, rememberPw);
		cv.put(USER_DB_LASTLATLNG, lastLatLng);
		cv.put(USER_DB_ISTEACHER, isTeacher);
		db.update(USER_DB, cv, where, whereValue);
		db.close();
	}
}
