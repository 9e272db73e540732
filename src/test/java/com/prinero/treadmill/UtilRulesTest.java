/*
 * Unit tests for the rules in DataUtil, DateUtil and StringUtil: decoding scale frames, matching a
 * weight to a member, BMI bands and best-weight ranges, and unit, colour, date and number
 * conversions. frame builds an array with only the header and weight bytes set. member appends to
 * the static GVariable.memberList that checkPeople searches.
 */
package com.prinero.treadmill;

import static org.junit.Assert.*;

import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.util.DataUtil;
import com.prinero.treadmill.util.DateUtil;
import com.prinero.treadmill.util.StringUtil;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules in util/ that the scale, member and trend jobs rest on. */
public class UtilRulesTest extends AppHarness {

	private static byte[] frame(int first, int high, int low, int length) {
		byte[] b = new byte[length];
		b[0] = (byte) first;
		b[4] = (byte) high;
		b[5] = (byte) low;
		return b;
	}

	private static MemberInfo member(String lastWeight) {
		MemberInfo m = new MemberInfo();
		m.setLastWeight(lastWeight);
		// checkPeople reads members from this static list, so each member added here is visible to
		// it.
		GVariable.memberList.add(m);
		return m;
	}

	/** Scale frames: 0x5A header, 20 bytes, unsigned low byte; anything else weighs 0. */
	@Test
	public void weightFromFrame() {
		assertEquals(50.0f, DataUtil.getWeight(frame(0x5A, 0x03, 0xE8, 20)), 0);
		// 0x0190 is 400, which gives 20.0. Reading the low byte 0x90 as signed would give 144 and
		// 7.2 instead.
		assertEquals(20.0f, DataUtil.getWeight(frame(0x5A, 0x01, 0x90, 20)), 0);
		assertEquals(0f, DataUtil.getWeight(frame(0x5B, 0x03, 0xE8, 20)), 0);
		assertEquals(0f, DataUtil.getWeight(frame(0x5A, 0x03, 0xE8, 19)), 0);
		assertEquals(0f, DataUtil.getWeight(null), 0);
		// Each byte becomes two upper-case hex digits, with 0x0F padded to 0F.
		assertEquals("5A0FE8", DataUtil.ByteToString(new byte[] {0x5A, 0x0F, (byte) 0xE8}));
	}

	/** A weighing goes to the nearest member within 5; members without a numeric weight are skipped. */
	@Test
	public void memberForWeight() {
		member("");
		member("abc");
		member("58");
		MemberInfo near = member("61");
		// 60 is 2 from 58 and 1 from 61, so 61 wins; 67 is 6 from 61, which is over the limit.
		assertSame(near, DataUtil.checkPeople(60f));
		assertNull(DataUtil.checkPeople(67f));
		assertTrue(DataUtil.isNum("-1.5") && DataUtil.isNum(".5"));
		assertFalse(DataUtil.isNum("5.") || DataUtil.isNum("6kg"));
	}

	/** Body index, its bands at each lower edge, best-weight range and pounds. */
	@Test
	public void healthRules() {
		// 65 / 1.7² is 22.49 and comes out as 22.4, so the result is cut to one decimal rather
		// than rounded.
		assertEquals(22.4f, DataUtil.getHealth("170", "65"), 0);
		assertEquals(0f, DataUtil.getHealth("170", ""), 0);
		assertThrows(NullPointerException.class, () -> DataUtil.getHealth(null, "65"));
		assertEquals("偏瘦", DataUtil.getHealthSuggest(18.9f));
		assertEquals("标准", DataUtil.getHealthSuggest(19f));
		assertEquals("超重", DataUtil.getHealthSuggest(24f));
		assertEquals("肥胖", DataUtil.getHealthSuggest(29f));
		assertEquals("非常肥胖", DataUtil.getHealthSuggest(34f));
		assertEquals("异常肥胖", DataUtil.getHealthSuggest(39f));
		// For 170 cm these equal BMI 22, 19 and 24 times 2.89, cut to one decimal: 63.58, 54.91
		// and 69.36.
		assertEquals(63.5f, DataUtil.getBestWeight("170"), 0);
		assertEquals(54.9f, DataUtil.getBestFloorLevel("170"), 0);
		assertEquals(69.3f, DataUtil.getBestUpperLevel("170"), 0);
		assertEquals(22.0f, DataUtil.getPound(10f), 0);
		// At fraction 0.5, each channel lies 127.5 of the way from 0x00 to 0xFF and comes out as
		// 0x7F.
		assertEquals(0xFF7F7F7F, DataUtil.evaluate(0.5f, 0xFF000000, 0xFFFFFFFF));
	}

	/** Today's date, zero-padded, and text-to-int truncation. */
	@Test
	public void dateAndNumberText() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String before = f.format(new Date());
		String today = DateUtil.formatDate();
		// Accepting the date from either before or after the call keeps the check valid across
		// midnight.
		assertTrue(today, today.equals(before) || today.equals(f.format(new Date())));
		assertEquals(3, StringUtil.stringToInt("3.9"));
		assertEquals(0, StringUtil.stringToInt(null));
		assertThrows(NumberFormatException.class, () -> StringUtil.stringToInt("abc"));
	}
}
