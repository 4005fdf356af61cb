/*
 * Defines the schema of one SQLite database file shared by the four table helpers below. String
 * constants name every table and column, and onCreate builds all four tables in one pass. Each
 * subclass constructs its own helper over the same file and version 1, so whichever subclass first
 * opens a connection triggers onCreate and creates every table, not just its own.
 */
package com.qualero.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GKDbHelper extends SQLiteOpenHelper{
	
	/**
	 * Primary-key column name shared by all four tables; every update method matches rows on it.
	 */
	public static final String ID = "id";
	
	public static final String USER_DB = "t_User";
	public static final String USER_DB_CODE = "code";
	public static final String USER_DB_PASSWORD = "password";
	public static final String USER_DB_LASTLATLNG = "lastLatLng";
	public static final String USER_DB_ISTEACHER = "isTeacher";
	public static final String USER_DB_REMEMBERPW = "rememberPw";
	
	public static final String SYNCMSG_DB = "t_SyncMsg";
	public static final String SYNCMSG_DB_STUDENTID = "studentId";
	public static final String SYNCMSG_DB_TERMINALID = "terminalId";
	public static final String SYNCMSG_DB_DATE = "syncdate";
	public static final String SYNCMSG_DB_COUNT = "synccount";
	public static final String SYNCMSG_DB_TYPE = "synctype";
	
	public static final String TRACKCOUNT_DB = "t_TrackCount";
	public static final String TRACKCOUNT_DB_TERMINALID = "terminalId";
	public static final String TRACKCOUNT_DB_DATE = "countdate";
	public static final String TRACKCOUNT_DB_TIME = "counttime";
	public static final String TRACKCOUNT_DB_WEEKCOUNT = "weekcount";
	
	public static final String STUDENTNEWMSG_DB = "t_StudentNewMsg";
	public static final String STUDENTNEWMSG_DB_TYPE = "nmtype";
	public static final String STUDENTNEWMSG_DB_STUDENTID = "studentId";
	public static final String STUDENTNEWMSG_DB_NEWMSGTIME = "newMsgTime";
	public static final String STUDENTNEWMSG_DB_READMSGTIME = "readMsgTime";
	
	public GKDbHelper(Context context) {
		// All helpers pass the same file name and version, so they read and write one database;
		// the null factory selects the default cursor.
		super(context, "qualero_paxy", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names here are literals that must match the constants above; renaming only one
		// side makes queries fail with unknown-column errors at runtime.
		String sql = "CREATE TABLE t_User (id INTEGER primary key autoincrement, code TEXT, password TEXT, lastLatLng TEXT, isTeacher INTEGER, rememberPw INTEGER);";
		db.execSQL(sql);
		sql = "CREATE TABLE t_SyncMsg (id INTEGER primary key autoincrement, studentId TEXT, terminalId TEXT, syncdate TEXT, synccount INTEGER, synctype INTEGER);";
		db.execSQL(sql);
		sql = "CREATE TABLE t_TrackCount (id INTEGER primary key autoincrement, terminalId TEXT, countdate TEXT, counttime BIGINT, weekcount TEXT);";
		db.execSQL(sql);
		sql = "CREATE TABLE t_StudentNewMsg (id INTEGER primary key autoincrement, nmtype INTEGER, studentId TEXT, newMsgTime BIGINT, readMsgTime BIGINT);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
