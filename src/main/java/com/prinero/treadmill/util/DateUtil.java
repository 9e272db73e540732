/*
 * Builds today's date in the default time zone as year-MM-dd, zero-padding month and day to two
 * digits.
 */
package com.prinero.treadmill.util;

import java.util.Calendar;

public class DateUtil {

	public static String formatDate() {
		StringBuilder strBuilder = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH );		
		int day = calendar.get(Calendar.DAY_OF_MONTH);		
		// Calendar.MONTH is zero-based, so index 2 is printed as "03".
		int showMonth = month + 1;
		strBuilder.append(year+"-");
		if(showMonth < 10){		
			strBuilder.append("0"+showMonth).append("-");
		}else{
			strBuilder.append(showMonth).append("-");
		}
		if(day < 10){
			strBuilder.append("0"+day);
		}else{
			strBuilder.append(day);
		}
		
		return strBuilder.toString();
	}
	
	
}
