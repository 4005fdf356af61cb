/*
 * Reads and writes rows of t_StudentNewMsg, one per student and message kind, each holding the
 * time of the newest message and the time it was last read. A caller looks a row up with select
 * and adds it with insert when select returns null. Afterwards it changes either time through the
 * row id that select returned. Every method opens its own connection and closes it before
 * returning.
 */
package com.qualero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StudentNewMsgDB extends GKDbHelper{

	/**
	 * 所有消息
	 */
	public static int TYPE_ALL = 1;
	/**
	 * 作业消息
	 */
	public static int TYPE_ZUOYE = 2;
	/**
	 * 请假消息
	 */
	public static int TYPE_QINGJIA = 3;
	
	public StudentNewMsgDB(Context context) {
		super(context);
	}
	
	/**
	 * 查询学生新消息
	 * @param studentId
	 * @param type
	 */
	public StudentNewMsg select(String studentId, int type){
		StudentNewMsg entity = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// The int type is bound as text, so 2 becomes "2"; the INTEGER column's affinity still
		// makes it equal the stored 2. Only the first matching row is read, and null comes back
		// when none matches.
		Cursor cursor = db.query(STUDENTNEWMSG_DB, null, STUDENTNEWMSG_DB_TYPE + "=? and " + STUDENTNEWMSG_DB_STUDENTID + "=?", new String[]{type+"", studentId}, null, null, null);
		if(cursor.moveToFirst()){
			entity = new StudentNewMsg();
			entity.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			// Type and student id are copied from the arguments, which equal the row's values
			// because the query matched on them.
			entity.setType(type);
			entity.setStudentId(studentId);
			entity.setNewMsgTime(cursor.getLong(cursor.getColumnIndex(STUDENTNEWMSG_DB_NEWMSGTIME)));
			entity.setReadMsgTime(cursor.getLong(cursor.getColumnIndex(STUDENTNEWMSG_DB_READMSGTIME)));
    	}
		cursor.close();
		db.close();
		return entity;
	}
	
	/**
	 * 在本地数据库增加一条新消息记录
	 * @param studentId
	 * @param type
	 * @param newMsgTime
	 * @param readMsgTime
	 */
	public long insert(String studentId, int type, long newMsgTime, long readMsgTime){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(STUDENTNEWMSG_DB_TYPE, type);
		cv.put(STUDENTNEWMSG_DB_STUDENTID, studentId);
		cv.put(STUDENTNEWMSG_DB_NEWMSGTIME, newMsgTime);
		cv.put(STUDENTNEWMSG_DB_READMSGTIME, readMsgTime);
		// No uniqueness check is made, so a second insert for the same student and type adds
		// another row that select may skip. Returns the new id, or -1 if SQLite rejects the
		// insert.
		long id = db.insert(STUDENTNEWMSG_DB, null, cv);
		db.close();
		return id;
	}
	
	/**
	 * 更新最新消息时间
	 * @param id
	 * @param newMsgTime
	 */
	public void updateNewMsgTime(int id, long newMsgTime){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue ={Integer.toString(id)};   
		ContentValues cv = new ContentValues();    
		cv.put(STUDENTNEWMSG_DB_NEWMSGTIME, newMsgTime);
		db.update(STUDENTNEWMSG_DB, cv, where, whereValue);
		db.close();
	}
	
	/**
	 * 更新已读时间
	 * @param id
	 * @param readMsgTime
	 */
	public void updateReadMsgTime(int id, long readMsgTime){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue ={Integer.toString(id)};   
		ContentValues cv = new ContentValues();    
		cv.put(STUDENTNEWMSG_DB_READMSGTIME, readMsgTime);
		db.update(STUDENTNEWMSG_DB, cv, where, whereValue);
		db.close();
	}
}
