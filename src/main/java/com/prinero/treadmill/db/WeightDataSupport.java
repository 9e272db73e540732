/*
 * Keeps weight records in an SQLite table where each row holds time, date, name, height and weight
 * as text, exchanged with callers as String arrays in that order. One lazily created helper opens
 * the database in its constructor and all methods share that handle. The time value acts as the
 * record key for updateData and queryData, while the name and date queries return every matching
 * row.
 */
package com.prinero.treadmill.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class WeightDataSupport extends SQLiteOpenHelper {

	private static final String TAG = WeightDataSupport.class.getSimpleName();

	public static final String DATABASE_NAME = "bleweight";
	/**
	 * Raising this makes onUpgrade drop the table, losing all stored records.
	 */
	private static int version = 1;

	private SQLiteDatabase mSDB;
	private static WeightDataSupport mDataSupport;
	private final String TABLE_NAME = "dayweight";

	WeightDataSupport(Context context) {
		super(context, DATABASE_NAME, null, version);
		mSDB = getReadableDatabase();
	}

	public static WeightDataSupport getInstance(Context context) {
		if (mDataSupport == null) {
			mDataSupport = new WeightDataSupport(context);
		}
		return mDataSupport;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTableSql = "create table " + TABLE_NAME + " " + "(" +
				"_id integer primary key autoincrement," +
				"time text not null, " +
				" date text not null," +
				"name text not null," +
				"height text not null," +
				"weight text not null" +
				")";
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "drop table if exists " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	public void insertData(String[] data) {
		// No column besides the generated _id is unique, so OR REPLACE never replaces and two
		// records may share a time.
		String sql = "INSERT OR REPLACE into " + TABLE_NAME + "(time, date,name,height,weight" + ") values(?,?,?,?,?)";
		Object[] obj = { data[0], data[1], data[2], data[3], data[4] };
		mSDB.execSQL(sql, obj);
	}

	/**
	 * Matches rows by time, data[0]; unlike the people table this can also rename a record, and
	 * every row with that time is changed.
	 */
	public void updateData(String[] data) {
		ContentValues cv = new ContentValues();
		cv.put("date", data[1]);
		cv.put("name", data[2]);
		cv.put("height", data[3]);
		cv.put("weight", data[4]);
		String[] args = { String.valueOf(data[0]) };
		mSDB.update(TABLE_NAME, cv, "time=?", args);
	}

	/**
	 * Without ORDER BY the list follows whatever order SQLite returns; an unknown name gives an
	 * empty list.
	 */
	public ArrayList<String[]> queryDataByName(String name) {
		ArrayList<String[]> data = new ArrayList<String[]>();
		String sql = "select * from " + TABLE_NAME + " where name" + " = ? ";
		String[] parm = { name };
		Cursor c = mSDB.rawQuery(sql, parm);
		while (c.moveToNext()) {
			String[] weightData = {
					c.getString(c.getColumnIndex("time")),
					c.getString(c.getColumnIndex("date")),
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("height")),
					c.getString(c.getColumnIndex("weight")) };
			data.add(weightData);
		}
		if (c != null) {
			c.close();
		}
		return data;
	}

	public ArrayList<String[]> queryDataByDate(String date) {
		logd("queryData", "date=" + date);
		ArrayList<String[]> data = new ArrayList<String[]>();
		// All columns are text, so the date matches only when the string is identical to the
		// stored one, format included.
		String sql = "select * from " + TABLE_NAME + " where date" + " = ? ";
		String[] parm = { date };
		Cursor c = mSDB.rawQuery(sql, parm);
		while (c.moveToNext()) {
			String[] weightData = {
					c.getString(c.getColumnIndex("time")),
					c.getString(c.getColumnIndex("date")),
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("height")),
					c.getString(c.getColumnIndex("weight")) };
			data.add(weightData);
		}
		if (c != null) {
			c.close();
		}
		return data;
	}

	public String[] queryData(String time) {
		logd("queryData", "time=" + time);
		String[] weightData = null;
		String sql = "select * from " + TABLE_NAME + " where time"
				+ "  = ?";
		String[] parm = { time };
		Cursor c = mSDB.rawQuery(sql, parm);
		// The last matching row wins when times repeat; null is returned when no row has this
		// time.
		while (c.moveToNext()) {
			weightData = new String[] {
					c.getString(c.getColumnIndex("time")),
					c.getString(c.getColumnIndex("date")),
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("height")),
					c.getString(c.getColumnIndex("weight")) };
		}
		if (c != null) {
			c.close();
		}
		logd("queryDate", "weight=" + weightData);
		return weightData;
	}

	public ArrayList<String[]> queryAllData(){
		ArrayList<String[]> data = new ArrayList<String[]>();
		String sql = "select * from " + TABLE_NAME;
		Cursor c = mSDB.rawQuery(sql, null);
		logd("queryAllData()","c="+c);
		if (c != null) {
			while (c.moveToNext()) {
				String[] weightData = {
						c.getString(c.getColumnIndex("time")),
						c.getString(c.getColumnIndex("date")),
						c.getString(c.getColumnIndex("name")),
						c.getString(c.getColumnIndex("height")),
						c.getString(c.getColumnIndex("weight")) };
				data.add(weightData);
				// Reads the current row's date again purely for the debug log.
				logd("queryAllData()","date="+c.getString(c.getColumnIndex("date")));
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

	/**
	 * Prefixes each message with the tag and method, giving for example
	 * WeightDataSupport-->queryAllData()-->c=... in the debug log.
	 */
	private static void logd(String methodName, String msg) {
		Log.d(TAG, TAG + "-->" + methodName + "-->" + msg);
	}
}
