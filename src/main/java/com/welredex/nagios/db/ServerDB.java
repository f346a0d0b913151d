/*
 * SQLite store of saved server profiles in one servers table, which the nested helper creates on
 * first open. The constructor opens a writable database once. Each of delete, deleteAll, insert
 * and update runs on that database and then closes it, while getItemById and getAllByOrder read
 * through query and then close the helper. An instance should therefore not be reused after any of
 * these calls. Rows come back as ContentValues keyed by the DataColumns names.
 */
package com.welredex.nagios.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;

public class ServerDB {

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "nagios.db";
		private static final int DATABASE_VERSION = 1;

		/**
		 * Every column except id is text, interval_time included, and autoincrement keeps the ids
		 * of deleted rows from being handed out again.
		 */
		private static final String DATABASE_CREATE = "create table servers ("
				+ "id integer primary key autoincrement, "
				+ "name text," + "domain text," + "base_url text," + "account text," + "password text," +  "interval_time text," +  "user_agent text," + "c1 text," + "c2 text," + "c3 text," + "c4 text," + "c5 text" + " );";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when nagios.db does not exist yet.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static final String DATABASE_TABLE = "servers";

	/**
	 * Column names used both in SQL and as ContentValues keys. ID is the table's own id column,
	 * not BaseColumns._ID.
	 */
	public interface DataColumns extends BaseColumns {
		static final String ID = "id";
		static final String NAME = "name";
		static final String DOMAIN = "domain";
		static final String BASE_URL = "base_url";
		static final String ACCOUNT = "account";
		static final String PASSWORD = "password";
		static final String INTERVAL_TIME = "interval_time";
		static final String USER_AGENT = "user_agent";
		static final String C1 = "c1";
		static final String C2 = "c2";
		static final String C3 = "c3";
		static final String C4 = "c4";
		static final String C5 = "c5";
	}

	private DatabaseHelper dbHelper;
	private SQLiteDatabase sqliteDB;

	public ServerDB(Context context) {
		this.dbHelper = new DatabaseHelper(context);
		try {
			// If opening fails, the error is only printed and sqliteDB stays null. In that case
			// delete, deleteAll and update return 0, and insert throws.
			sqliteDB = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		dbHelper.close();
	}

	public int delete(long id, String where, String[] whereArgs) {
		// The id filter always applies, and an optional where is ANDed in parentheses: id 5 with
		// where "name = ?" gives "id = 5 AND (name = ?)". whereArgs fills only the placeholders in
		// where. The number of removed rows is returned.
		int count = sqliteDB == null ? 0 : sqliteDB.delete(
				DATABASE_TABLE,
				"id = " + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);
		if (sqliteDB != null)
			sqliteDB.close();
		return count;
	}
	
	
	public int deleteAll() {
		// A null where clause deletes every row, and the number removed is returned.
		int count = sqliteDB == null ? 0 : sqliteDB.delete(DATABASE_TABLE, null, null);
		if (sqliteDB != null)
			sqliteDB.close();
		return count;
	}
	
	public long insert(ContentValues values) {

		// SQLiteDatabase.insert returns -1 on failure, and a missing database is also mapped to
		// -1, so both end in the SQLException below. On success the new id is at least 1.
		long rowID = sqliteDB == null ? -1 : sqliteDB.insert(DATABASE_TABLE, "", values);
		if (sqliteDB != null)
			sqliteDB.close();
		if (rowID > 0) {
			return rowID;
		}

		throw new SQLException("Failed to insert");
	}

	public Cursor query(String[] projection, String where, String[] whereArgs,
			String sortBy) {
		// Unlike the write methods, this leaves the database open, and the caller must close the
		// returned Cursor.
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

		sqlBuilder.setTables(DATABASE_TABLE);

		// A null or empty sort order falls back to the highest id first.
		if (sortBy == null || "".equals(sortBy))
			sortBy = DataColumns.ID + " desc";

		return sqlBuilder.query(sqliteDB, projection, where, whereArgs,
				null, null, sortBy);
	}

	public int update(long id, ContentValues values, String where,
			String[] whereArgs) {
		int count = sqliteDB == null ? 0 : sqliteDB.update(
				DATABASE_TABLE,
				values,
				"id = " + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);
		if (sqliteDB != null)
			sqliteDB.close();
		return count;
	}
	
	
	public ContentValues getItemById(String id) {
		ContentValues ret = new ContentValues();
		Cursor c = null;
		try {
			// id is bound as a string argument. Because id is the primary key, at most one row
			// matches, and an unknown id gives an empty ContentValues. Any exception returns
			// whatever was filled so far, and the finally block still runs.
			c = query(null, DataColumns.ID + " = ?", new String[] { id }, "");
			if (c.moveToFirst()) {
				do {
					ret.put(DataColumns.ID, c.getInt(c.getColumnIndex(DataColumns.ID)));
					ret.put(DataColumns.NAME, c.getString(c.getColumnIndex(DataColumns.NAME)));
					ret.put(DataColumns.DOMAIN, c.getString(c.getColumnIndex(DataColumns.DOMAIN)));
					ret.put(DataColumns.BASE_URL, c.getString(c.getColumnIndex(DataColumns.BASE_URL)));
					ret.put(DataColumns.ACCOUNT, c.getString(c.getColumnIndex(DataColumns.ACCOUNT)));
					ret.put(DataColumns.PASSWORD, c.getString(c.getColumnIndex(DataColumns.PASSWORD)));
					ret.put(DataColumns.INTERVAL_TIME, c.getString(c.getColumnIndex(DataColumns.INTERVAL_TIME)));
					ret.put(DataColumns.USER_AGENT, c.getString(c.getColumnIndex(DataColumns.USER_AGENT)));
					ret.put(DataColumns.C1, c.getString(c.getColumnIndex(DataColumns.C1)));
					ret.put(DataColumns.C2, c.getString(c.getColumnIndex(DataColumns.C2)));
					ret.put(DataColumns.C3, c.getString(c.getColumnIndex(DataColumns.C3)));
					ret.put(DataColumns.C4, c.getString(c.getColumnIndex(DataColumns.C4)));
					ret.put(DataColumns.C5, c.getString(c.getColumnIndex(DataColumns.C5)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			return ret;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			// Closes the helper as well as the cursor, so the instance's database is closed after
			// this read.
			close();
		}
		return ret;
	}
	
	public ArrayList<ContentValues> getAllByOrder(String order) {
		ArrayList<ContentValues> ret = new ArrayList<ContentValues>();
		Cursor c = null;
		try {
			// Null becomes id descending here, and query maps an empty string to the same order.
			if(order == null) order = DataColumns.ID + " desc";
			c = query(null, null, null, order);
			if (c.moveToFirst()) {
				do {
					ContentValues cv = new ContentValues();
					cv.put(DataColumns.ID, c.getInt(c.getColumnIndex(DataColumns.ID)));
					cv.put(DataColumns.NAME, c.getString(c.getColumnIndex(DataColumns.NAME)));
					cv.put(DataColumns.DOMAIN, c.getString(c.getColumnIndex(DataColumns.DOMAIN)));
					cv.put(DataColumns.BASE_URL, c.getString(c.getColumnIndex(DataColumns.BASE_URL)));
					cv.put(DataColumns.ACCOUNT, c.getString(c.getColumnIndex(DataColumns.ACCOUNT)));
					cv.put(DataColumns.PASSWORD, c.getString(c.getColumnIndex(DataColumns.PASSWORD)));
					cv.put(DataColumns.INTERVAL_TIME, c.getString(c.getColumnIndex(DataColumns.INTERVAL_TIME)));
					cv.put(DataColumns.USER_AGENT, c.getString(c.getColumnIndex(DataColumns.USER_AGENT)));
					cv.put(DataColumns.C1, c.getString(c.getColumnIndex(DataColumns.C1)));
					cv.put(DataColumns.C2, c.getString(c.getColumnIndex(DataColumns.C2)));
					cv.put(DataColumns.C3, c.getString(c.getColumnIndex(DataColumns.C3)));
					cv.put(DataColumns.C4, c.getString(c.getColumnIndex(DataColumns.C4)));
					cv.put(DataColumns.C5, c.getString(c.getColumnIndex(DataColumns.C5)));
					// One ContentValues is added per row, in the query's order, so a table with no
					// rows gives an empty list.
					ret.add(cv);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			return ret;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			close();
		}
		return ret;
	}
}
