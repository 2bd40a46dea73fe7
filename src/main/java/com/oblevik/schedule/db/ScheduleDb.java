/*
 * Stores schedule entries in one SQLite table keyed by a unique millisecond time, and supports
 * insert, listing by day, lookup by time, deletion by id and alarm registration for upcoming
 * entries. open must run before any other call, because db is only assigned there. All query
 * methods share the cur field and close the previous cursor before assigning a new one. A cursor
 * returned by getSchList is therefore closed by the next getSch, setSchReceiver, closeCur or close
 * call.
 */
package com.oblevik.schedule.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblevik.schedule.AlarmHelper;
import com.oblevik.schedule.ObjectPool;

import java.util.Calendar;

public class ScheduleDb {

	public ScheduleDb(Context c) {
		this.context = c;
	}

	private static final String DB_TABLE = "sch_table";

	public static final String SCH_ID = "_id";
	public static final String SCH_CON = "con";
	public static final String SCH_FLAG = "flag";
	public static final String SCH_DAY = "day";
	public static final String SCH_TIME = "time";
	// 当天的几点几分
	public static final String SCH_DAY_TIME = "daytime";

	/**
	 * The time column is UNIQUE, so inserting a second schedule with the same millisecond time
	 * fails, and db.insert then returns -1.
	 */
	private static final String DB_CREATE = "CREATE TABLE sch_table (_id INTEGER PRIMARY KEY,time long UNIQUE,day TEXT,con TEXT,daytime TEXT,flag INTEGER);";

	/**
	 * Reused by every insert to split a schedule's time into hour and minute, overwriting the
	 * previous value.
	 */
	Calendar mCa = Calendar.getInstance();

	private SQLiteDatabase db;
	private DBOpenHelp dbopen;
	private Context context;

	private static final String DB_NAME = "schedule.db";

	private static final int DB_VERSION = 1;

	private static class DBOpenHelp extends SQLiteOpenHelper {

		public DBOpenHelp(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored schedule and rebuilds the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}

	}

	public void open() {
		dbopen = new DBOpenHelp(context);
		try {
			db = dbopen.getWritableDatabase();
		} catch (Exception e) {
			// Used only when opening for writing throws, so later inserts and deletes depend on
			// which mode succeeded.
			db = dbopen.getReadableDatabase();
		}
	}

	public void close() {
		// Closes the shared cursor before the database so no open cursor outlives it.
		closeCur();
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public long insert(Schedule sch) {
		mCa.setTimeInMillis(sch.getTime());
		ContentValues va = new ContentValues();
		// getSchList matches this exact text, so callers must pass the day in the same string
		// form.
		va.put(SCH_DAY, sch.getDay().toString());
		va.put(SCH_TIME, sch.getTime());

		// Minutes are not zero-padded: 9:05 is stored as 9时5分.
		va.put(SCH_DAY_TIME, mCa.get(Calendar.HOUR_OF_DAY) + "时"
				+ mCa.get(Calendar.MINUTE) + "分");
		va.put(SCH_CON, sch.getCon());
		va.put(SCH_FLAG, sch.getFlag());

		return db.insert(DB_TABLE, null, va);
	}

	public Cursor getSchList(String date) {
		if (cur != null) {
			cur.close();
			cur = null;
		}
		// The result is ordered by time ascending and is the shared cursor, so the caller must not
		// close it separately or use it after another query.
		cur = db.query(DB_TABLE, new String[] { SCH_ID, SCH_TIME, SCH_DAY,
				SCH_CON, SCH_FLAG, SCH_DAY_TIME }, SCH_DAY + "=?",
				new String[] { date }, null, null, SCH_TIME);
		return cur;
	}

	public Schedule getSch(long time) {
		// Returns a new object carrying the requested time and default content text; only content
		// and day-time are overwritten, from the first matching row.
		Schedule sch = new Schedule();
		sch.setTime(time);
		sch.setCon("您有日程哦");
		if (cur != null) {
			cur.close();
			cur = null;
		}
		cur = db.query(DB_TABLE, new String[] { SCH_ID, SCH_TIME, SCH_DAY,
				SCH_CON, SCH_FLAG, SCH_DAY_TIME }, SCH_TIME + "=" + time, null,
				null, null, SCH_TIME);
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			sch.setCon(cur.getString(cur.getColumnIndex(SCH_CON)));
			sch.setDayTime(cur.getString(cur.getColumnIndex(SCH_DAY_TIME)));
		}
		return sch;
	}

	/**
	 * Sets an alarm for each schedule at or after currentTime, earliest first. The cursor stays
	 * open until closeCur, close or the next query.
	 */
	public void setSchReceiver(long currentTime) {
		// Replaces the shared helper on every call.
		ObjectPool.mAlarmHelper = new AlarmHelper(context);
		if (cur != null) {
			cur.close();
			cur = null;
		}
		cur = db.query(DB_TABLE, new String[] { SCH_ID, SCH_TIME, SCH_DAY,
				SCH_CON, SCH_FLAG, SCH_DAY_TIME }, SCH_TIME + ">="
				+ currentTime, null, null, null, SCH_TIME);
		// moveToFirst returns false on an empty result, so no alarm is set.
		if (cur != null && cur.moveToFirst()) {
			do {
				ObjectPool.mAlarmHelper.openAlarm(cur.getLong(cur
						.getColumnIndex(SCH_TIME)));
			} while (cur.moveToNext());
		}
	}

	public long deleteOne(long id) {
		// Returns the number of rows removed, which is 0 when the id does not exist.
		return db.delete(DB_TABLE, SCH_ID + "=" + id, null);
	}

	Cursor cur;

	public void closeCur() {
		if (cur != null) {
			cur.close();
			cur = null;
		}
	}

}
