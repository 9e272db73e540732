/*
 * Wraps android.util.Log at info, debug and verbose levels, and joins method and message inside
 * the DEBUG check, so release builds neither log nor join. For example, i("Scale", "connect",
 * "ok") logs "connect: ok" under the tag Scale.
 */
package com.prinero.treadmill.util;

import android.util.Log;

import com.prinero.treadmill.BuildConfig;

/**
 * Writes "method: msg" under tag, only while BuildConfig.DEBUG is on.
 */
public class LogUtil {

	public static void i(String tag, String method, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, method + ": " + msg);
		}
	}

	public static void d(String tag, String method, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, method + ": " + msg);
		}
	}

	public static void v(String tag, String method, String msg) {
		if (BuildConfig.DEBUG) {
			Log.v(tag, method + ": " + msg);
		}
	}
}
