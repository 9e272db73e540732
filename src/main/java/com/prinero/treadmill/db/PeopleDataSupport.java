/*
 * Keeps people profiles in an SQLite table of five text columns, name, photo, sex, birthday and
 * height, behind one lazily created helper. Callers pass and get String arrays in exactly that
 * column order. The constructor opens the database at once, creating the table on first run, and
 * all methods share that handle.
 */
package com.prinero.treadmill.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class PeopleDataSupport extends SQLiteOpenHelper {

	private static final String TAG = PeopleDataSupport.class.getSimpleName();

	public static final String DATABASE_NAME = "peopleDatabase";
	private static int version = 1;

	private SQLiteDatabase mSDB;
	private static PeopleDataSupport mDataSupport;
	private final String TABLE_NAME = "peopleInfo";

	PeopleDataSupport(Context context) {
		super(context, DATABASE_NAME, null, version);
		mSDB = getReadableDatabase();
	}

	/**
	 * Builds the helper on the first call only; later calls ignore their context and return that
	 * same instance.
	 */
	public static PeopleDataSupport getInstance(Context context) {
		if (mDataSupport == null) {
			mDataSupport = new PeopleDataSupport(context);
		}
		return mDataSupport;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTableSql = "create table " + TABLE_NAME + " " + "(" +
				"_id integer primary key autoincrement," +
				"name text not null,photo text,sex text not null,birthday text  not null,height text not null" + ")";
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version bump reaches this path: the table is dropped and created anew.
		String sql = "drop table if exists " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * Needs at least five elements in column order; a null sex, birthday or height breaks a NOT
	 * NULL constraint and execSQL throws. With _id never supplied and no other unique column, OR
	 * REPLACE has nothing to replace, so each call adds a row.
	 */
	public void insertData(String[] data) {
		String sql = "INSERT OR REPLACE into " + TABLE_NAME + "(name,photo,sex,birthday,height" + ") values(?,?,?,?,?)";
		Object[] obj = {data[0], data[1], data[2], data[3],data[4] };
		mSDB.execSQL(sql, obj);
	}

	/**
	 * Rows are matched by name, data[0], which is not itself rewritten; every row with that name
	 * is changed, and none if it is absent.
	 */
	public void updateData(String[] data) {
		ContentValues cv = new ContentValues();
		cv.put("photo", data[1]);
		cv.put("sex", data[2]);
		cv.put("birthday", data[3]);
		cv.put("height", data[4]);
		String[] args = { String.valueOf(data[0]) };
		mSDB.update(TABLE_NAME, cv, "name=?", args);
	}

	public String[] queryData(String name) {
		logd("queryData", "name=" + name);
		String[] peopleData = null;
		String sql = "select * from " + TABLE_NAME + " where name" + " = ? ";
		String[] parm = { name };
		Cursor c = mSDB.rawQuery(sql, parm);
		// Each row overwrites the last, so with duplicate names the last row read is returned, and
		// null when none match.
		while (c.moveToNext()) {
			peopleData = new String[]{
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("photo")),
					c.getString(c.getColumnIndex("sex")),
					c.getString(c.getColumnIndex("birthday")),
					c.getString(c.getColumnIndex("height")) };
		}
		if (c != null) {
			c.close();
		}
		logd("queryDate", "height=" + peopleData);
		return peopleData;
	}
	
	
	/**
	 * Returns an empty list, never null, when the table has no rows.
	 */
	public ArrayList<String[]> queryAllData(){
		ArrayList<String[]> data = new ArrayList<String[]>();
		String sql = "select * from " + TABLE_NAME;
		Cursor c = mSDB.rawQuery(sql, null);
		if (c != null) {
			while (c.moveToNext()) {
				String[] peopleData = {
						c.getString(c.getColumnIndex("name")),
						c.getString(c.getColumnIndex("photo")),
						c.getString(c.getColumnIndex("sex")),
						c.getString(c.getColumnIndex("birthday")),
						c.getString(c.getColumnIndex("height")) };
				data.add(peopleData);
			}
			if (c != null) {
				c.close();
			}
		}
		return data;
	}
	
	public void deleteAllData() {
		String sql = "delete from " + TABLE_NAME ;
		mSDB.execSQL(sql);
	}

	private static void logd(String methodName, String msg) {
		Log.d(TAG, TAG + "-->" + methodName + "-->" + msg);
	}
}
