/*
 * Converts between Gregorian dates and Chinese lunar dates through one number: the days since
 * lunar 1900 first-month day one. LUNAR_INFO gives each year's month lengths and leap month, and
 * YEAR_OFFSET sums them into the start day of each year. Every constructor ends with mOffset set
 * along with year, month, leap flag and day. setOffset and toOffset convert between the two forms.
 * Day stepping and year bounds are plain offset arithmetic, and toSolar turns an offset back into
 * a Gregorian date.
 */
package cn.galvalix.tuoguang.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 农历日期，范围为农历 1900 年正月初一（公历 1900-01-31）到农历 2050 年年底。
 * 月份 1..12，闰月用 mIsLeap 标记；toFormatHttp/toDayString 中闰月在月份前加 "闰"。
 */
public class LunarCalendar {
	private static final String TAG = "LunarCalendar";

	/**
	 * 1900–2050 年的农历数据，每年一项：
	 * 低 4 位为闰月月份（0 表示无闰月）；
	 * 第 15..4 位依次为正月..腊月的大小（1 = 大月 30 天，0 = 小月 29 天）；
	 * 第 16 位为闰月的大小（1 = 30 天）。
	 */
	private static final int[] LUNAR_INFO = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,	// 1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,	// 1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,	// 1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,	// 1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,	// 1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,	// 1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,	// 1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,	// 1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,	// 1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,	// 1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,	// 2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,	// 2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,	// 2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,	// 2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,	// 2040
		0x14b63																						// 2050
	};
	public static final int MIN_YEAR = 1900;
	/**
	 * 1900 plus the table length minus one, so adding a table entry extends the range by one year.
	 */
	public static final int MAX_YEAR = MIN_YEAR + LUNAR_INFO.length - 1;

	// 农历 1900 年正月初一 = 公历 1900-01-31
	private static final long BASE_EPOCH_DAY = epochDay(1900, 1, 31);
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// 每个农历年正月初一距基准日的天数，最后一项为范围末尾的下一天
	private static final int[] YEAR_OFFSET = new int[LUNAR_INFO.length + 1];
	static {
		for (int i = 0; i < LUNAR_INFO.length; i++) {
			YEAR_OFFSET[i + 1] = YEAR_OFFSET[i] + yearDays(MIN_YEAR + i);
		}
	}

	public static final String[] MONTH_NAMES = { "正月", "二月", "三月", "四月", "五月",
			"六月", "七月", "八月", "九月", "十月", "冬月", "腊月" };
	public static final String LEAP = "闰";
	public static final String[] DAY_NAMES = { "初一", "初二", "初三", "初四", "初五",
			"初六", "初七", "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五",
			"十六", "十七", "十八", "十九", "二十", "廿一", "廿二", "廿三", "廿四", "廿五",
			"廿六", "廿七", "廿八", "廿九", "三十" };

	private int mYear;
	private int mMonth;
	private int mDay;
	private boolean mIsLeap;
	private int mOffset;	// 距农历 1900 年正月初一的天数

	// 今天
	public LunarCalendar() {
		this(Calendar.getInstance());
	}

	public LunarCalendar(Date date) {
		this(toCalendar(date));
	}

	// 只取日历的年月日，忽略时分秒
	public LunarCalendar(Calendar calendar) {
		// Reads the calendar's own year, month and day, so the result depends on that calendar's
		// time zone, not on UTC.
		long day = epochDay(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
		// Throws IllegalArgumentException for a day before the base day or past the last lunar
		// year.
		setOffset((int) (day - BASE_EPOCH_DAY));
	}

	/**
	 * 由选择器的文字构造，如 ("1990年", "闰五月", "初一")。
	 * 指定的闰月在该年不存在时按普通月处理；日超出该月天数时取该月最后一天。
	 */
	public LunarCalendar(String year, String month, String day) {
		// parseNumber drops all non-digits, so "1990年" and "1990" both give 1990. A string with no
		// digits throws NumberFormatException.
		int y = parseNumber(year.replace("年", ""));
		String m = month.trim();
		boolean leap = m.startsWith(LEAP);
		if (leap) {
			m = m.substring(LEAP.length());
		}
		int mm = parseMonth(m);
		int dd = parseDay(day.trim());
		checkYear(y);
		// A "闰" month that the year does not have falls back to the normal month.
		if (leap && getLeapMonth(y) != mm) {
			leap = false;
		}
		int max = getMonthDays(y, mm, leap);
		// Clamps to the month's length, e.g. "三十" in a 29-day month becomes day 29.
		if (dd > max) {
			dd = max;
		}
		mYear = y;
		mMonth = mm;
		mDay = dd;
		mIsLeap = leap;
		mOffset = toOffset(y, mm, leap, dd);
	}

	private LunarCalendar(int offset) {
		setOffset(offset);
	}

	private static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	// 公历日期换算成天数（UTC，不受夏令时影响）
	private static long epochDay(int year, int month, int day) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day);
		// floorDiv rounds toward negative infinity, so dates before 1970 still give whole day
		// numbers, e.g. 1969-12-31 gives -1.
		return Math.floorDiv(c.getTimeInMillis(), DAY_MILLIS);
	}

	private static void checkYear(int year) {
		if (year < MIN_YEAR || year > MAX_YEAR) {
			throw new IllegalArgumentException("lunar year out of range: " + year);
		}
	}

	// 闰月月份，无闰月为 0
	static int getLeapMonth(int year) {
		checkYear(year);
		return LUNAR_INFO[year - MIN_YEAR] & 0xf;
	}

	// 某月天数：29 或 30
	static int getMonthDays(int year, int month, boolean leap) {
		checkYear(year);
		int info = LUNAR_INFO[year - MIN_YEAR];
		if (leap) {
			return (info & 0x10000) != 0 ? 30 : 29;
		}
		// Month m tests bit 0x10000 >> m. Month 1 tests 0x8000 and month 12 tests 0x10, and the
		// leap bit 0x10000 sits just above them.
		return (info & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	private static int yearDays(int year) {
		int sum = 0;
		for (int m = 1; m <= 12; m++) {
			sum += getMonthDays(year, m, false);
		}
		if (getLeapMonth(year) != 0) {
			sum += getMonthDays(year, getLeapMonth(year), true);
		}
		return sum;
	}

	private static int toOffset(int year, int month, boolean leap, int day) {
		// Example with leap month 4 and target 五月 day 3: months 1 to 4 and 闰四月 are added, and then
		// day 3 adds 2.
		int offset = YEAR_OFFSET[year - MIN_YEAR];
		int leapMonth = getLeapMonth(year);
		for (int m = 1; m < month; m++) {
			offset += getMonthDays(year, m, false);
			if (m == leapMonth) {
				offset += getMonthDays(year, m, true);
			}
		}
		// 闰月排在同名普通月之后
		if (leap) {
			// For a leap target, the normal month of the same number is added first. The leap
			// month's own days come from day.
			offset += getMonthDays(year, month, false);
		}
		return offset + day - 1;
	}

	private void setOffset(int offset) {
		if (offset < 0 || offset >= YEAR_OFFSET[LUNAR_INFO.length]) {
			throw new IllegalArgumentException("date out of lunar range, offset " + offset);
		}
		mOffset = offset;
		int y = MIN_YEAR;
		// Linear search over at most the table length. The range check above makes sure it stops
		// inside the table.
		while (YEAR_OFFSET[y - MIN_YEAR + 1] <= offset) {
			y++;
		}
		int rest = offset - YEAR_OFFSET[y - MIN_YEAR];
		int leapMonth = getLeapMonth(y);
		int m = 1;
		boolean leap = false;
		// Walks months in calendar order: after normal month m equal to leapMonth comes its leap
		// month, then m + 1. With leapMonth 4 the order is 1, 2, 3, 4, 闰4, 5. The range check
		// guarantees that rest falls inside the year, so the loop ends.
		while (true) {
			int days = getMonthDays(y, m, leap);
			if (rest < days) {
				break;
			}
			rest -= days;
			if (!leap && m == leapMonth) {
				leap = true;
			} else {
				leap = false;
				m++;
			}
		}
		mYear = y;
		mMonth = m;
		mIsLeap = leap;
		mDay = rest + 1;
	}

	private static int parseNumber(String s) {
		return Integer.parseInt(s.replaceAll("[^0-9]", ""));
	}

	private static int parseMonth(String s) {
		for (int i = 0; i < 12; i++) {
			if (MONTH_NAMES[i].equals(s)) {
				return i + 1;
			}
		}
		throw new IllegalArgumentException("bad lunar month: " + s);
	}

	private static int parseDay(String s) {
		for (int i = 0; i < DAY_NAMES.length; i++) {
			if (DAY_NAMES[i].equals(s)) {
				return i + 1;
			}
		}
		throw new IllegalArgumentException("bad lunar day: " + s);
	}

	// 月份文字，如 "正月"、"闰四月"
	static String getMonthName(int month, boolean leap) {
		return (leap ? LEAP : "") + MONTH_NAMES[month - 1];
	}

	// 对应的公历日期（当天 0 点，本地时区）
	public Calendar toSolar() {
		Calendar utc = new GregorianCalendar(UTC);
		// The base day plus the offset gives the UTC day number. Its fields are then copied into a
		// local Calendar cleared to midnight.
		utc.setTimeInMillis((BASE_EPOCH_DAY + mOffset) * DAY_MILLIS);
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DATE));
		return cal;
	}

	public Date getDate() {
		return toSolar().getTime();
	}

	// 下一天，跨月、跨闰月、跨年
	public LunarCalendar getNextDay() {
		// Throws IllegalArgumentException on the last day of the range.
		return new LunarCalendar(mOffset + 1);
	}

	// 本农历年正月初一
	public LunarCalendar getThisYearFirstDay() {
		return new LunarCalendar(YEAR_OFFSET[mYear - MIN_YEAR]);
	}

	// 本农历年最后一天（除夕）
	public LunarCalendar getThisYearEndDay() {
		// The next year's start day minus one. For the last table year this uses the extra end
		// entry of YEAR_OFFSET.
		return new LunarCalendar(YEAR_OFFSET[mYear - MIN_YEAR + 1] - 1);
	}

	public int getYear() {
		return mYear;
	}

	// 农历日期 "yyyy-MM-dd"，月日补零，闰月在月份前加 "闰"（如 "2020-闰04-01"），页面据此认出闰月
	public String toFormatHttp() {
		// A normal month gives plain digits, e.g. year 1990, month 5, day 1 gives "1990-05-01".
		return String.format(Locale.US, "%04d-%s%02d-%02d", mYear, mIsLeap ? LEAP : "", mMonth, mDay);
	}

	public String toDayString() {
		return toFormatHttp();
	}
}
