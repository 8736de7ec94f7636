/*
 * Checks LunarCalendar's conversions between solar and lunar dates, including leap months and the
 * turn of the year, plus Tools' month and day picker lists and its shi-chen names, against fixed
 * known dates.
 */
package cn.galvalix.tuoguang.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** 农历换算与时辰名。 */
public class LunarCalendarTest {

	private static Date solar(String ymd) throws Exception {
		// Parsed in the default time zone at midnight; text formats with the same pattern, so the
		// comparisons are by date only.
		return new SimpleDateFormat("yyyy-MM-dd").parse(ymd);
	}

	private static String text(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	@Test
	public void solarToLunar() throws Exception {
		// The solar date is lunar new year's day, which comes out as lunar 2024-01-01 in
		// toFormatHttp's yyyy-MM-dd form.
		assertEquals("2024-01-01", new LunarCalendar(solar("2024-02-10")).toFormatHttp());
		// 闰四月初一
		assertEquals("2020-闰04-01", new LunarCalendar(solar("2020-05-23")).toFormatHttp());
		// 公历 1901-01-01 落在农历 1900 年冬月十一
		LunarCalendar first = new LunarCalendar(solar("1901-01-01"));
		assertEquals(1900, first.getYear());
		assertEquals("1900-11-11", first.toFormatHttp());
	}

	@Test
	public void lunarToSolarWithLeapMonthAndNextDay() throws Exception {
		// The leap second month starts 30 days after the regular one (2023-02-20, then
		// 2023-03-22).
		assertEquals("2023-03-22", text(new LunarCalendar("2023年", "闰二月", "初一").getDate()));
		assertEquals("2023-02-20", text(new LunarCalendar("2023年", "二月", "初一").getDate()));
		// 晚子时：腊月三十的下一天是新年正月初一
		LunarCalendar next = new LunarCalendar("2023年", "腊月", "三十").getNextDay();
		assertEquals(2024, next.getYear());
		assertEquals("2024-02-10", text(next.getDate()));
		assertEquals("2024-02-10", new Solar(next).toFormatHttp());
	}

	@Test
	public void lunarYearFirstAndLastDay() throws Exception {
		LunarCalendar mid = new LunarCalendar(solar("2024-06-01"));
		assertEquals("2024-02-10", text(mid.getThisYearFirstDay().getDate()));
		assertEquals("2025-01-28", text(mid.getThisYearEndDay().getDate()));
	}

	@Test
	public void pickerListsFollowTheLeapMonth() {
		String[] months = Tools.getAllMonth(2023, true);
		assertEquals(13, months.length);
		// The leap month sits right after its regular month: index 0 is 正月, 1 is 二月 and 2 is 闰二月.
		assertEquals("闰二月", months[2]);
		assertEquals(12, Tools.getAllMonth(2024, true).length);
		// 位置 3 是闰二月（29 天），位置 4 是三月
		assertEquals(29, Tools.getAllDays(2023, 3, true).length);
		assertEquals(29, Tools.getAllDays(2024, 2, false).length);
	}

	@Test
	public void shiChenNamesAndHoursArePairs() {
		String[] names = { "子时", "丑时", "寅时", "卯时", "辰时", "巳时", "午时", "未时", "申时", "酉时", "戌时", "亥时" };
		for (String name : names) {
			String hhmmss = Tools.getTime(name);
			// getTime gives six digits, HHmmss; its first two digits parsed as an hour must map
			// back to the same name.
			assertEquals(6, hhmmss.length());
			assertEquals(name, Tools.getChineseTime(Integer.parseInt(hhmmss.substring(0, 2))));
		}
		// 子时 wraps midnight, so hour 23 belongs to it, and hour 2 falls in 丑时.
		assertEquals("子时", Tools.getChineseTime(23));
		assertEquals("丑时", Tools.getChineseTime(2));
	}
}
