/*
 * Keeps one SQLite table of connection rows, which DatabaseHelper creates on first open and drops
 * and rebuilds on a version change. open() must run before any other call, because db stays null
 * until then and every row method uses it. Callers insert rows with a row number and eleven text
 * values, read them back oldest first, trim the oldest row, and later fill in the package and app
 * names for every row of a uid.
 */
package com.elvitor.connectiontrackerfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The connection table the service fills on every refresh. Its columns, in this order, are the
 * contract the service reads by index.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "connectiontracker.db";
	private static final int DATABASE_VERSION = 1;
	private static final String CONNECTION_TABLE = "connection_table";
	/**
	 * Same order as the CREATE TABLE columns, so cursor index i is COLUMNS[i]. Index 2 is the
	 * package name, 3 the app name and 9 the uid, and the methods below address them by those
	 * indexes. Reordering the array shifts every reader.
	 */
	private static final String[] COLUMNS = {"row_no", "date", "package_name", "app_name", "local_ip",
			"local_port", "remote_ip", "remote_port", "status", "uid", "data_in", "data_out"};

	private final DatabaseHelper helper;
	/**
	 * Null until open() runs; after close() any use of it throws IllegalStateException.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public long insertTitle_CONNECTION_TABLE(int rowNo, String date, String packageName, String appName,
			String localIp, String localPort, String remoteIp, String remotePort, String status, String uid,
			String dataIn, String dataOut) {
		// values[i] goes to COLUMNS[i + 1], so date lands in "date" at index 1 and dataOut in
		// "data_out" at index 11; row_no at index 0 is put separately as an integer.
		String[] values = {date, packageName, appName, localIp, localPort, remoteIp, remotePort, status, uid,
				dataIn, dataOut};
		ContentValues row = new ContentValues();
		row.put(COLUMNS[0], rowNo);
		for (int i = 0; i < values.length; i++) {
			row.put(COLUMNS[i + 1], values[i]);
		}
		// SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails.
		return db.insert(CONNECTION_TABLE, null, row);
	}

	public Cursor getAllRows_CONNECTION_TABLE() {
		// Ordering by rowid gives insertion order, the same order delete1row trims from.
		return db.query(CONNECTION_TABLE, COLUMNS, null, null, null, null, "rowid");
	}

	/** Deletes the oldest row. */
	public boolean delete1row() {
		// The subquery picks the smallest rowid. On an empty table nothing matches and the method
		// returns false.
		return db.delete(CONNECTION_TABLE, "rowid = (SELECT min(rowid) FROM " + CONNECTION_TABLE + ")", null) > 0;
	}

	/** Names every row of the given uid. */
	public int insertEntryWhereEquals(String packageName, String appName, int uid) {
		ContentValues names = new ContentValues();
		names.put(COLUMNS[2], packageName);
		names.put(COLUMNS[3], appName);
		// uid is a TEXT column, so the int is matched as its decimal string, e.g. 10001 matches
		// "10001". Returns the number of rows renamed, 0 when none match.
		return db.update(CONNECTION_TABLE, names, COLUMNS[9] + " = ?", new String[] {String.valueOf(uid)});
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + CONNECTION_TABLE + " (row_no INTEGER, date TEXT, package_name TEXT, app_name TEXT, "
					+ "local_ip TEXT, local_port TEXT, remote_ip TEXT, remote_port TEXT, status TEXT, uid TEXT, "
					+ "data_in TEXT, data_out TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change throws away every stored row before the table is recreated.
			db.execSQL("DROP TABLE IF EXISTS " + CONNECTION_TABLE);
			onCreate(db);
		}
	}
}
