/*
 * Creates and owns the app's single SQLite database, which holds the download, collect, history,
 * desktop, user and search-history tables. The static getters hand out one cached helper and one
 * cached SQLiteDatabase for the whole process. The per-table classes use these for all their reads
 * and writes. Their table-name constants must match the names created here.
 */
package com.vellatra.browser.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 *信息数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared by getInstance and getRead. Whichever of them runs first opens the handle, and later
	 * calls to either one return that same object.
	 */
	private static SQLiteDatabase mDb;

	private static DatabaseHelper mHelper;

	private static final String TABLE_DOWNLOAD = "download_info";

	private static final String TABLE_COLLECT = "collect_info";

	private static final String TABLE_HISTORY = "history_info";

	private static final String TABLE_DESKTOP = "desktop_info";

	private static final String TABLE_USER = "user_info";

	private static final String TABLE_SEARCH_HISTORY = "search_history_info";


	private static final String DB_NAME = "YaQi_browser";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide whether
	 * onCreate or onUpgrade runs.
	 */
	private static final int DB_VERSION = 1;


	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public static SQLiteDatabase getInstance(Context context) {

		if (mDb == null) {

			// The first open creates the database file and triggers onCreate if no database exists
			// yet.
			mDb = getHelper(context).getWritableDatabase();
		}
		return mDb;
	}

	public static SQLiteDatabase getRead(Context context){
		if(mDb == null){
			// Reached only while nothing is cached. Once getInstance has opened the database, this
			// returns that same handle.
			mDb = getHelper(context).getReadableDatabase();
		}
		return mDb;
	}

	/**
	 * 获取SQLiteOpenHelper
	 */
	public static DatabaseHelper getHelper(Context context) {

		// The Context given on the first call is kept by the helper for as long as the process
		// runs.
		if (mHelper == null) {
			mHelper = new DatabaseHelper(context);
		}
		return mHelper;
	}

	/**
	 * Runs once, when the database file is first created, and later launches skip it. user_info
	 * has no primary key, so the schema allows repeated u_id values.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//下载数据库
		db.execSQL("create table " + TABLE_DOWNLOAD + "("
				+ "d_id integer PRIMARY KEY AUTOINCREMENT,"
				+ "d_date date,"
				+ "d_title TEXT,"
				+ "d_url TEXT,"
				+ "d_file TEXT"
				+ ");");
		//收藏数据库
		db.execSQL("create table " + TABLE_COLLECT + "("
				+ "c_id integer PRIMARY KEY AUTOINCREMENT,"
				+ "c_date date,"
				+ "c_title TEXT,"
				+ "c_image TEXT,"
				+ "c_url TEXT"
				+ ");");
		//历史数据库
		db.execSQL("create table " + TABLE_HISTORY + "("
				+ "h_id integer PRIMARY KEY AUTOINCREMENT,"
				+ "h_date date,"
				+ "h_title TEXT,"
				+ "h_image TEXT,"
				+ "h_url TEXT"
				+ ");");
		//桌面数据库
		db.execSQL("create table " + TABLE_DESKTOP + "("
				+ "t_id integer PRIMARY KEY AUTOINCREMENT,"
				+ "t_date date,"
				+ "t_title TEXT,"
				+ "t_image TEXT,"
				+ "t_url TEXT"
				+ ");");
		//用户数据库
		db.execSQL("create table " + TABLE_USER + "("
				+ "u_id TEXT,"
				+ "u_name TEXT,"
				+ "u_pic TEXT,"
				+ "u_mobile TEXT,"
				+ "u_nickname TEXT"
				+ ");");
		//搜索历史数据库
		db.execSQL("create table " + TABLE_SEARCH_HISTORY + "("
				+ "s_id integer PRIMARY KEY AUTOINCREMENT,"
				+ "s_title TEXT,"
				+ "s_date date"
				+ ");");
	}

	/**
	 * Called when DB_VERSION rises above the stored version. With an empty body, the existing
	 * tables stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
