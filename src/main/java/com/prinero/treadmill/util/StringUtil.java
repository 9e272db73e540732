/*
 * Parses a decimal string and truncates toward zero, e.g. "12.9" gives 12; null gives 0.
 */
package com.prinero.treadmill.util;

public class StringUtil {
	public static int stringToInt(String string) {
		if (string == null) {
			return 0;
		}
		float f = Float.parseFloat(string);
		return (int) f;
	}

}
