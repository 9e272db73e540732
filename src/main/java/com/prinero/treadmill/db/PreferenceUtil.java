/*
 * Static helpers over one private SharedPreferences file named treadmill_prefs. Each read takes
 * the caller's default for a missing key, and each write is stored straight away.
 */
package com.prinero.treadmill.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file.
 */
public class PreferenceUtil {

	private static final String PREFS_NAME = "treadmill_prefs";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		// commit writes to disk on the calling thread before it returns, unlike apply; a read made
		// right after it sees the new value.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}
