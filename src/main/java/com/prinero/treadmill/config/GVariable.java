/*
 * Static fields shared across the app: open activities, loaded members, the current page index and
 * a device address, null until set.
 */
package com.prinero.treadmill.config;

import android.app.Activity;

import com.prinero.treadmill.bean.MemberInfo;

import java.util.ArrayList;

public class GVariable {
	public static ArrayList<Activity> activityList = new ArrayList<Activity>();
	public static ArrayList<MemberInfo> memberList = new ArrayList<MemberInfo>();
	public static int curPageIndex = 0;
	public static String deviceAddress = null;
}
