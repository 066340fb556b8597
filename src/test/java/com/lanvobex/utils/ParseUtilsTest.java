package com.lanvobex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number and colour parsing that skins, colour preferences and tag lists rest on. */
public class ParseUtilsTest {
	@Test
	public void parsesHashColoursOfEveryLength() {
		assertEquals(0xFFFF1100, ParseUtils.parseColor(-2, "#F10"));
		assertEquals(0x88FF1100, ParseUtils.parseColor(-2, "#8F10"));
		assertEquals(0xFF102030, ParseUtils.parseColor(-2, "#102030"));
		assertEquals(0x80102030, ParseUtils.parseColor(-2, "#80102030"));
		assertEquals(0xFF000000, ParseUtils.parseColor(-2, "#000"));
		assertEquals(0xFF000000, ParseUtils.parseColor(-2, "#000000"));
		assertEquals(0, ParseUtils.parseColor(-2, "#00000000"));
	}

	@Test
	public void rejectsMalformedColours() {
		assertEquals(-2, ParseUtils.parseColor(-2, "102030"));
		assertEquals(-2, ParseUtils.parseColor(-2, "#-10203"));
		assertEquals(-2, ParseUtils.parseColor(-2, "#10203"));
		assertEquals(-2, ParseUtils.parseColor(-2, "#1234567890"));
		assertEquals(-2, ParseUtils.parseColor(-2, ""));
	}

	@Test
	public void parsesIntegersWithinBoundsAndReportsWhereTheyStop() {
		int[] stopped = new int[1];
		assertEquals(123, ParseUtils.parseIntAt("x123abc", 1, -1, 10, -1, stopped));
		assertEquals(4, stopped[0]);
		assertEquals(-1, ParseUtils.parseIntAt("123abc", 0, 6, 10, -1, null));
		assertEquals(Integer.MIN_VALUE, ParseUtils.parseInt("-2147483648", 0, -1, 10, 0));
		assertEquals(7, ParseUtils.parseInt("2147483648", 0, -1, 10, 7));
		assertEquals(255, ParseUtils.parseInt("ff", 0, -1, 16, 0));
		assertEquals(9, ParseUtils.parseInt("-", 0, -1, 10, 9));
	}
}
