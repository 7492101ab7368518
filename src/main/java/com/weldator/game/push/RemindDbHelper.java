/*
 * Stores reminder events in a single SQLite table keyed by name. Each static helper opens a fresh
 * helper and writable database and closes the database in a finally block. saveRemind acts as an
 * upsert: it looks the name up with findRemind, then calls insertRemind or updateRemind, and both
 * map RemindEvent fields onto the same columns. SQLite errors are printed rather than thrown and
 * reach the caller as an empty list, null or false. Raising DATABASE_VERSION makes onUpgrade drop
 * the table and create it again.
 */
package com.weldator.game.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldator.game.net.AppUtil;

import java.util.ArrayList;
import java.util.List;

public final class RemindDbHelper extends SQLiteOpenHelper {

	/**
	 * Changing this triggers onUpgrade on devices holding an older version, which rebuilds the
	 * table empty.
	 */
	private static final int DATABASE_VERSION = 5;

	private static final String DATABASE_NAME = "kkddz.db";

	// Table data table.
	public static final String TABLE_REMIND = "remind";

	/**
	 * Returns an empty list for a null context or on an SQLiteException, and skips rows that
	 * RemindEvent.fromCursor turns into null. The column list comes from
	 * RemindEvent.getColumnNames(), which has to name columns created in onCreate.
	 */
	public static List loadAllReminds(Context context) {
		List remindList = new ArrayList();
		if (context == null) {
			return remindList;
		}
		AppUtil.logDebug();
		RemindDbHelper _helper = new RemindDbHelper(context, DATABASE_NAME);
		SQLiteDatabase _db = null;
		try {
			_db = _helper.getWritableDatabase();
			Cursor _cursor = _db.query(TABLE_REMIND,RemindEvent.getColumnNames(), 
					null, null, null, null, null);
			if (_cursor != null && _cursor.getCount() > 0) {
				_cursor.moveToFirst();
				
				while (!_cursor.isAfterLast()) {
					RemindEvent event = RemindEvent.fromCursor(_cursor);
					if (event != null) {
						remindList.add(event);
					}
					
					_cursor.moveToNext();
				}
			}
			
			if (_cursor != null) {
				_cursor.close();
			}			
		} catch (SQLiteException _e) {
			_e.printStackTrace();
		} finally {
			if (_db != null) {
				// Closing database
				_db.close();
			}
		}
		return remindList;
	}
	
	/**
	 * A null name finds nothing, so that event is inserted with "" as its key. Because name is the
	 * primary key, a second event with an existing name goes through updateRemind rather than
	 * being rejected by insertRemind.
	 */
	public static boolean saveRemind(Context context, RemindEvent event) {
		RemindEvent find = findRemind(context, event.name);
		if (find == null) {
			return insertRemind( context, event);
		} else {
			return updateRemind(context, event);
		}
	}
	
	public static RemindEvent findRemind(Context context, String name) {
		if (context == null 
				|| name == null) {
			return null;
		}
		AppUtil.logDebug();
		RemindEvent event = null;
		RemindDbHelper _helper = new RemindDbHelper(context, DATABASE_NAME);
		SQLiteDatabase _db = null;

		try {
			_db = _helper.getWritableDatabase();
			Cursor _cursor = _db.query(TABLE_REMIND,RemindEvent.getColumnNames(), 
					"name=?", new String[] { name }, null, null, null);
			// Name is the primary key, so at most one row can match.
			if (_cursor != null && _cursor.getCount() > 0) {
				_cursor.moveToFirst();			
				event = RemindEvent.fromCursor(_cursor);
			}
			
			if (_cursor != null) {
				_cursor.close();
			}	
		} catch (SQLiteException _e) {
			_e.printStackTrace();
		} finally {
			if (_db != null) {
				// Closing database
				_db.close();
			}
		}
		return event;
	}
	
	public static boolean deleteRemind(Context context, String name) {
		if (context == null 
				|| name == null 
				|| name.length() == 0) {
			return false;
		}
		AppUtil.logDebug();
		boolean issuccess = false;
		RemindDbHelper _helper = new RemindDbHelper(context, DATABASE_NAME);
		SQLiteDatabase _db = null;
		try {
			_db = _helper.getWritableDatabase();
			// The count of deleted rows is ignored, so deleting a name that is not stored still
			// returns true.
			_db.delete(TABLE_REMIND, "name=?", new String[] { name });			
			issuccess = true;
		} catch (SQLiteException _e) {
			_e.printStackTrace();
		} finally {
			if (_db != null) {
				// Closing database
				_db.close();
			}
		}
		return issuccess;
	}	
	
	private static boolean insertRemind(Context context, RemindEvent event) {
		if (context == null || event == null) {
			return false;
		}
		AppUtil.logDebug();
		long result = -1;
		RemindDbHelper _helper = new RemindDbHelper(context, DATABASE_NAME);
		SQLiteDatabase _db = null;
		try {
			_db = _helper.getWritableDatabase();

			ContentValues _cv = new ContentValues(); // 实例化一个ContentValues用来装载待插入的数据
			// 生成ContentValues对象 //key:列名，value:想插入的值
		    _cv.put("name", event.name == null ? "" : event.name);
			_cv.put("id", event.remindId);
			_cv.put("title", event.title);
			_cv.put("message", event.message);
			_cv.put("time", event.time);
			_cv.put("hour", event.hour);
			_cv.put("minute", event.minute);
			// Booleans are stored inverted: true becomes 0 and false becomes 1, for ring, vibrate,
			// discancel and shouldJudge alike. Code that reads these columns back has to apply the
			// same mapping.
			_cv.put("ring", event.ring ? 0 : 1);
			_cv.put("vibrate", event.vibrate ? 0 : 1);
			_cv.put("mode", event.mode);
			_cv.put("discancel", event.discancel ? 0 : 1);
			_cv.put("requestCode", event.requestCode);
			_cv.put("openMode", event.openMode);
			_cv.put("packageName", event.packageName);
			_cv.put("shouldJudge", event.shouldJudge ? 0 : 1);
			
			// insert returns the new row id, or -1 when SQLite rejects the row, for example when
			// the name already exists as a key.
			result = _db.insert(TABLE_REMIND, null, _cv);
		} catch (SQLiteException _e) {
			_e.printStackTrace();
		} finally {
			if (_db != null) {
				// Closing database
				_db.close();
			}
		}
		return result == -1 ? false : true;
	}
	
	private static boolean updateRemind(Context context, RemindEvent event) {
		if (context == null || event == null) {
			return false;
		}
		AppUtil.logDebug();
		boolean issuccess = false;
		RemindDbHelper _helper = new RemindDbHelper(context, DATABASE_NAME);
		SQLiteDatabase _db = null;
		try {
			_db = _helper.getWritableDatabase();

			ContentValues _cv = new ContentValues(); // 实例化一个ContentValues用来装载待更新的数据
			// 生成ContentValues对象 //key:列名，value:想插入的值
			_cv.put("id", event.remindId);
			_cv.put("title", event.title);
			_cv.put("message", event.message);
			_cv.put("time", event.time);
			_cv.put("hour", event.hour);
			_cv.put("minute", event.minute);
			_cv.put("ring", event.ring ? 0 : 1);
			_cv.put("vibrate", event.vibrate ? 0 : 1);
			_cv.put("mode", event.mode);
			_cv.put("discancel", event.discancel ? 0 : 1);
			_cv.put("requestCode", event.requestCode);
			_cv.put("openMode", event.openMode);
			_cv.put("packageName", event.packageName);
			_cv.put("shouldJudge", event.shouldJudge ? 0 : 1);
			
			// The affected-row count is ignored, so the method returns true even when no row has
			// this name.
			_db.update(TABLE_REMIND, _cv, "name=?", new String[] { String.valueOf(event.name) });
			issuccess = true;			
		} catch (SQLiteException _e) {
			_e.printStackTrace();
		} finally {
			if (_db != null) {
				// Closing database
				_db.close();
			}
		}
		return issuccess;
	}	
	
	private RemindDbHelper(Context context, String databasename) {
		super(context, databasename, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// This column set must match what insertRemind, updateRemind and
		// RemindEvent.getColumnNames() use. Adding a column needs a higher DATABASE_VERSION so
		// that existing databases are rebuilt.
		StringBuffer _sb_remind = new StringBuffer();
		_sb_remind.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_REMIND)
				.append(" ");
		_sb_remind.append("(").append("name VARCHAR(64) PRIMARY KEY,").append("id INTEGER,");
		_sb_remind.append("title TEXT,");
		_sb_remind.append("message TEXT,");
		_sb_remind.append("time LONG,");
		_sb_remind.append("hour INTEGER,");
		_sb_remind.append("minute INTEGER,");
		_sb_remind.append("ring INTEGER,");
		_sb_remind.append("vibrate INTEGER,");
		_sb_remind.append("mode INTEGER,");
		_sb_remind.append("discancel INTEGER,");
		_sb_remind.append("openMode INTEGER,");
		_sb_remind.append("packageName TEXT,");
		_sb_remind.append("shouldJudge INTEGER,");
		_sb_remind.append("requestCode INTEGER");
		_sb_remind.append(")");
		db.execSQL(_sb_remind.toString());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMIND); // 此处会删除原有数据

		// Create tables again
		onCreate(db);
	}
}
