/*
 * Keeps one shared helper that creates and queries a SQLite file at a fixed external-storage path,
 * holding friend-circle posts in friendcircledb and popup image records in popimgdb. Every data
 * method opens that file directly through SQLiteDatabase.openOrCreateDatabase(dbFile) instead of
 * the helper's managed database, which is why the constructor first makes sure the directory and
 * file exist. Callers get the instance from getInstance(Context), which stores the Context in a
 * static field before the constructor reads it. Inserts skip a row whose picture_id is already
 * present, and the select methods hand back cursors on connections they leave open.
 */
package org.calmeza.lab.ar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AR_SQLiteOpenHelper extends SQLiteOpenHelper {
	/*
	 * 在初始化中设置好下列变量，生成的database将是所有建立过的列总和。 第二表格popimg
	 * TABLE_NAME_pop
	 */

	public static int VERSION = 1;
	/**
	 * Must stay declared above dbFile: static initializers run in textual order, so if this came
	 * later the file name would be built from null and end in "null".
	 */
	public static String DATABASE_NAME = "ar_info.db";
	public static String TABLE_NAME = "friendcircledb";
	public static String TABLE_NAME_pop = "popimgdb";
	// col常量
	// 用户信息模块
	public static String ID = "id";
	public static String UN = "username";
	public static String PW = "password";

	// 朋友圈信息
	public static String HIU = "head_img_url";
	/**
	 * picture_id is the autoincrement primary key of both tables and the key every duplicate check
	 * looks up.
	 */
	public static String PI = "picture_id";
	public static String PU = "picture_url";
	public static String DN = "description";
	public static String MT = "msg_type";
	public static String LC = "like_count";
	public static String CC = "comment_count";
	public static String TS = "time_stamp";
	public static String LU = "like_users";
	public static String CU = "comment_users";
	public static String CDU = "commented_users";
	public static String CCT = "comment_content";

	// 消息信息
	public static String MN = "msg_name";
	public static String MCC = "msg_comment_content";
	public static String MTS = "msg_time_stamp";
	public static String MHU = "msg_head_url";
	public static String MPU = "msg_picture_url";
	public static String MPI = "msg_picture_id";

	/**
	 * Singleton instance, created lazily by either getInstance overload and never reset.
	 */
	public static AR_SQLiteOpenHelper arOpenHelper;
	/**
	 * Read by the constructor; only getInstance(Context) sets it, so that overload must run before
	 * the no-argument one for a real Context to reach the superclass.
	 */
	public static Context context;

	/**
	 * Creating the folder and an empty file here lets the later openOrCreateDatabase(dbFile) calls
	 * open the path directly.
	 */
	public AR_SQLiteOpenHelper() {
		super(context, DATABASE_NAME, null, VERSION);

		// 确保数据库目录和文件存在
		if (!path.exists()) {
			path.mkdirs();
		}
		if (!dbFile.exists()) {
			try {
				dbFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first Context ever passed is kept; once the instance exists, later arguments are
	 * ignored.
	 */
	public static AR_SQLiteOpenHelper getInstance(Context context) {
		if (arOpenHelper == null) {
			if (AR_SQLiteOpenHelper.context == null) {
				AR_SQLiteOpenHelper.context = context;
			}
			arOpenHelper = new AR_SQLiteOpenHelper();

		}
		return arOpenHelper;
	}

	public static AR_SQLiteOpenHelper getInstance() {

		if (arOpenHelper == null) {

			arOpenHelper = new AR_SQLiteOpenHelper();

		}
		return arOpenHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is built in the file at dbFile rather than in the db argument, and "if not
		// exists" leaves an existing table and its rows untouched on a repeat call. like_count and
		// comment_count are declared varchar, so SQLite stores them as text.
		db.openOrCreateDatabase(dbFile, null).execSQL(
				"create table if not exists " + TABLE_NAME // 表名
						+ "(" + PI + " integer primary key autoincrement "
						+ "unique," + UN + " varchar(10)," + PW
						+ " varchar(20)," + HIU + " varchar(100)," + PU
						+ " varchar(100)," + DN + " vargraphic(100)," + MT
						+ " int," + LC + " varchar(20)," + TS
						+ " varchar(20)," + CC + " varchar(20)," + LU
						+ " varchar(100)," + CU + " varchar(100)," + CDU
						+ " varchar(100)," + CCT + " vargraphic(100),"
						+ ID + "  integer )");

		Log.v("friendcircledb", "create table successs!");
	}

	/**
	 * Same column layout as friendcircledb but for popimgdb; the framework never calls this, so it
	 * runs only when code calls it directly.
	 */
	public void onCreate_pop(SQLiteDatabase db) {
		db.openOrCreateDatabase(dbFile, null).execSQL(
				"create table if not exists " + TABLE_NAME_pop // 表名
						+ "(" + PI + " integer primary key autoincrement "
						+ "unique," + UN + " varchar(10)," + PW
						+ " varchar(20)," + HIU + " varchar(100)," + PU
						+ " varchar(100)," + DN + " vargraphic(100)," + MT
						+ " int," + LC + " varchar(20)," + TS
						+ " varchar(20)," + CC + " varchar(20)," + LU
						+ " varchar(100)," + CU + " varchar(100)," + CDU
						+ " varchar(100)," + CCT + " vargraphic(100),"
						+ ID + "  integer )");

		Log.v("popimgdb", "create table successs!");
	}

	/**
	 * With VERSION fixed at 1 this only logs; it drops and migrates nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("ardb", "onUpgrade success!");
	}

	/**
	 * Opens its own connection to dbFile and closes it before returning.
	 */
	public void inSert(String TABLE_NAME, ContentValues cv) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

		// 只插入尚不存在的 picture_id
		Cursor cursor0 = db.rawQuery("select * from " + TABLE_NAME
				+ " where picture_id = ?", new String[] { (String) cv
				.get(PI) });
		// The value stored under PI must be a String, because the cast above throws
		// ClassCastException otherwise. A count of 0 means no row has that picture_id yet.
		if (cursor0 != null && cursor0.getCount() == 0) {
			db.insert(AR_SQLiteOpenHelper.TABLE_NAME, null, cv);
			Log.v("friendcircledb", "add data success!");
		}

		db.close();
	}

	/**
	 * Works on the caller's open database and does not close it, so several rows can be added over
	 * one connection.
	 */
	public void inSert(SQLiteDatabase db, String TABLE_NAME, ContentValues cv) {
		// 只插入尚不存在的 picture_id
		Cursor cursor0 = db.rawQuery("select * from " + TABLE_NAME
				+ " where picture_id = ?", new String[] { (String) cv
				.get(PI) });
		if (cursor0 != null && cursor0.getCount() == 0) {
			db.insert(AR_SQLiteOpenHelper.TABLE_NAME, null, cv);
			Log.v("friendcircledb", "add data success!");
		}

	}

	/**
	 * Unlike the overload that takes a database, this one does no picture_id check, so it can add
	 * a second row with the same picture_id.
	 */
	public void inSert_pop(String TABLE_NAME_pop, ContentValues cv_pop) {

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		db.insert(AR_SQLiteOpenHelper.TABLE_NAME_pop, null, cv_pop);
		db.close();
		Log.v("popimgdb", "add data success!");

	}

	public void inSert_pop(SQLiteDatabase db, ContentValues cv_pop) {

		Cursor cursor0 = db.rawQuery("select * from " + TABLE_NAME_pop
				+ " where picture_id = ?", new String[] { (String) cv_pop
				.get(PI) });
		if (cursor0 != null && cursor0.getCount() == 0) {
			db.insert(TABLE_NAME_pop, null, cv_pop);
			Log.v("popimgdb", "add data success!");
		}

	}

	// 返回查询结果
	public Cursor select() {
		// Rows come back in ascending picture_id order, and the connection stays open while the
		// cursor is in use.
		SQLiteDatabase reader = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		Cursor cursor = reader.rawQuery("select * from " + TABLE_NAME
				+ " order by " + PI + "  ", null);

		return cursor;
	}

	public Cursor select_pop(String pictureUrl) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

		// LIKE without % or _ in pictureUrl works as an equality match that ignores ASCII case, so
		// callers add wildcards when they want a partial match.
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME_pop
				+ " where picture_url like ? ", new String[] { pictureUrl });
		// On an empty result moveToFirst returns false and the cursor stays before the first row,
		// so callers should check getCount before reading.
		cursor.moveToFirst();
		return cursor;

	}

	// 从表格中删除某条记录
	public void delete(int id) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		// Matches the id column, not picture_id, so the int passed must be the user id stored in
		// that column.
		String where = ID + " = ?";
		String[] whereValue = { Integer.toString(id) };
		db.delete(TABLE_NAME, where, whereValue);
	}

	public void update(String table, ContentValues cv_updata, String whereClause,
			String[] whereArgs) {

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		
		db.update(TABLE_NAME, cv_updata, whereClause, whereArgs);
	}

	public void update_pop(String table, ContentValues cv_updata_pop,
			String whereClause, String[] whereArgs) {

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		
		db.update(TABLE_NAME_pop, cv_updata_pop, whereClause, whereArgs);
	}

	/**
	 * Static initializers run before any constructor, so both File objects exist before the
	 * constructor checks them.
	 */
	public static File path = new File("/sdcard/Android/data/org.calmeza.lab.ar/dbfile");
	public static File dbFile = new File("/sdcard/Android/data/org.calmeza.lab.ar/dbfile/"
			+ DATABASE_NAME);
	


}
