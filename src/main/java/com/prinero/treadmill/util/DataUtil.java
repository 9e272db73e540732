/*
 * Helpers for the scale data: interpolating ARGB colours, hex-encoding bytes, decoding a weight
 * from a BLE packet, and matching a weight to the closest stored member. Other helpers derive BMI,
 * ideal-weight bounds, a BMI category label and pounds. The numeric helpers truncate to one
 * decimal by scaling to tenths, casting to int and dividing by 10.
 */
package com.prinero.treadmill.util;

import android.text.TextUtils;

import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.config.GVariable;

public class DataUtil {
	/**
	 * Interpolates each 8-bit ARGB channel linearly; e.g. from 0xFF000000 to 0xFFFFFFFF at
	 * fraction 0.5, each colour channel becomes 0 + (int) 127.5 = 127.
	 */
	public static Object evaluate(float fraction, Object startValue,
			Object endValue) {
		int startInt = (Integer) startValue;
		int startA = (startInt >> 24) & 0xff;
		int startR = (startInt >> 16) & 0xff;
		int startG = (startInt >> 8) & 0xff;
		int startB = startInt & 0xff;

		int endInt = (Integer) endValue;
		int endA = (endInt >> 24) & 0xff;
		int endR = (endInt >> 16) & 0xff;
		int endG = (endInt >> 8) & 0xff;
		int endB = endInt & 0xff;

		return (startA + (int) (fraction * (endA - startA))) << 24
				| (startR + (int) (fraction * (endR - startR))) << 16
				| (startG + (int) (fraction * (endG - startG))) << 8
				| (startB + (int) (fraction * (endB - startB)));
	}

	private static char findHex(byte b) {
		int t = b;
		t = t < 0 ? t + 16 : t;

		if ((0 <= t) && (t <= 9)) {
			return (char) (t + 48);
		}

		return (char) (t - 10 + 65);
	}

	public static String ByteToString(byte[] b) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < b.length; ++i) {
			// High nibble first, so each byte becomes two uppercase hex digits.
			buffer.append(findHex((byte) ((b[i] & 240) >> 4)));
			buffer.append(findHex((byte) (b[i] & 15)));
		}
		return buffer.toString();
	}

	public static MemberInfo checkPeople(float fWeight) {

		MemberInfo data = null;

		// A starting gap of 1000 means a member whose last weight is 1000 or more away is never
		// chosen.
		float dValue = 1000;

		for (int i = 0; i < GVariable.memberList.size(); i++) {

			MemberInfo temp = GVariable.memberList.get(i);
			String last = temp.getLastWeight();
			if (!TextUtils.isEmpty(last) && isNum(last)) {

				float lW = Float.parseFloat(temp.getLastWeight());
				float cha = Math.abs(lW - fWeight);
				if (dValue > cha) {
					dValue = cha;
					data = temp;
				}

			}

		}
		// Only a gap under 5 counts as a match; an empty member list, or one with no numeric last
		// weight, leaves dValue at 1000 and returns null.
		if (dValue < 5) {
			return data;
		} else {
			return null;
		}

	}

	public static boolean isNum(String str) {

		return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");

	}

	public static float getWeight(byte[] bleBy) {

		float weight = 0;

		// Packets shorter than 20 bytes, or whose first byte is not 0x5A, yield 0.
		if (bleBy != null && bleBy.length >= 20) {
			if (bleBy[0] == 0X5A
			) {

				int high = bleBy[4];
				int low = bleBy[5];

				// Java bytes are signed, so the low byte is moved back into 0..255; e.g. bytes
				// 0x01 and 0xF4 give 1*256 + 244 = 500, then (500+1)/2 = 250, a weight of 25.0.
				low = low < 0 ? low + 256 : low;

				int total = high * 256 + low;

				int totalWeight = (total + 1) / 2;

				weight = totalWeight / 10f;

			}

		}

		return weight;

	}



	public static float getHealth(String height,String weight) {
		if (weight == null || weight.isEmpty()) {
			return 0;
		}
		float h = Float.parseFloat(height);
		float w = Float.parseFloat(weight);
		// Height is taken in centimetres: h=170 and w=65 give 65/28900*100000 = 224.9, truncated
		// to 224, so the result is 22.4.
		int a = (int)(w/(h*h)*100000);

		return a/10f;
	}

	public static float getBestWeight(String height) {
		float h = Float.parseFloat(height);
		// 22 × height² in cm, scaled to tenths: h=170 gives 635.8, then 635, then 63.5; the floor
		// and upper helpers use 19 and 24 the same way.
		int a = (int) (22.f * h * h / 1000);
		return a / 10f;
	}
	public static float getBestFloorLevel(String height) {
		float h = Float.parseFloat(height);
		int a = (int) (19.f * h * h / 1000);
		return a / 10f;
	}
	public static float getBestUpperLevel(String height) {
		float h = Float.parseFloat(height);
		int a = (int) (24.f * h * h / 1000);
		return a / 10f;
	}


	public static String getHealthSuggest(float health) {
		String r = "";
		if (health < 19f) {
			r = "偏瘦";
		} else if (health < 24f && health >= 19f) {
			r = "标准";
		} else if (health < 29f && health >= 24f) {
			r = "超重";
		} else if (health >= 29f && health < 34f) {
			r = "肥胖";
		} else if (health >= 34f && health < 39f) {
			r = "非常肥胖";
		} else {
			r = "异常肥胖";
		}
		return r;
	}

	public static float getPound(float kg) {
		// Converts to pounds truncated to one decimal: 70 kg gives 1543.2, then 1543, then 154.3.
		int a = (int) (22.046227f * kg);
		return a / 10f;
	}

}
