/*
 * Helpers for forms and pickers: MD5 text, conversion between hours and the twelve two-hour
 * periods, date parsing, phone and password checks, a multipart upload over HttpURLConnection,
 * bitmap compression, level pictures, and month and day lists for Gregorian or lunar pickers. The
 * lunar lists come from LunarCalendar, and getAllDays expects the month position that getAllMonth
 * produced for the same year.
 */
package cn.galvalix.tuoguang.util;

import android.graphics.Bitmap;

import cn.galvalix.tuoguang.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class Tools {
	private static final String TAG = "Tools";

	// 十二时辰，下标即地支序号
	private static final String[] SHI_CHEN = { "子时", "丑时", "寅时", "卯时", "辰时", "巳时",
			"午时", "未时", "申时", "酉时", "戌时", "亥时" };
	// 每个时辰记录的钟点：子时记 0 点（晚子已由调用方移到次日），其余取时辰起点 1,3,5…21
	private static final int[] SHI_CHEN_HOUR = { 0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21 };

	private static final int[] ZHI_SHU_PIC = { R.drawable.zhishu_level_0,
			R.drawable.zhishu_level_1, R.drawable.zhishu_level_2,
			R.drawable.zhishu_level_3 };

	private static final String BOUNDARY_PREFIX = "----TuoGuangFormBoundary";
	private static final String LINE_END = "\r\n";

	// 32 位小写十六进制 MD5
	public static String getMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// String.valueOf turns null into "null", so a null input hashes those four characters.
			byte[] digest = md.digest(String.valueOf(s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask and %02x give two digits per byte, so the result is always 32
				// characters.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// 时辰名 → "HHmmss"，如 "寅时" → "030000"；未知名称按子时
	public static String getTime(String shiChen) {
		int hour = 0;
		for (int i = 0; i < SHI_CHEN.length; i++) {
			// Example: "寅时" is index 2, SHI_CHEN_HOUR gives 3, and the result is "030000". No
			// match leaves hour 0 and gives "000000".
			if (SHI_CHEN[i].equals(shiChen)) {
				hour = SHI_CHEN_HOUR[i];
				break;
			}
		}
		return String.format(Locale.US, "%02d0000", hour);
	}

	// 钟点 0–23 → 时辰名：23、0 点为子时，1–2 丑时 … 21–22 亥时
	public static String getChineseTime(int hour) {
		// Wraps any int into 0..23, e.g. -1 becomes 23. Then (h + 1) / 2 maps two hours to one
		// period: 23 gives 12, which mod 12 is 0, 子时; 1 and 2 give 1, 丑时; 3 gives 2, 寅时.
		int h = ((hour % 24) + 24) % 24;
		return SHI_CHEN[((h + 1) / 2) % 12];
	}

	// 按格式解析日期，失败返回 null
	public static Date StringToDate(String text, String pattern) {
		if (text == null || pattern == null) {
			return null;
		}
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
			// is lenient by default, so out-of-range fields roll over instead of failing.
			return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
		} catch (Exception e) {
			TLog.e(TAG, "StringToDate " + text + " " + e);
			return null;
		}
	}

	// 大陆手机号：11 位，1 开头，第二位 3–9
	public static boolean isMobileNumber(String s) {
		// matches must cover the whole string, so spaces or a leading country code fail.
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/**
	 * 0 表示合格。与注册一致：6 位及以上即可；null 或过短返回 1。
	 */
	public static int isPassword(String s) {
		if (s == null || s.length() < 6) {
			return 1;
		}
		return 0;
	}

	/**
	 * multipart/form-data 提交：文字参数各一段，文件字段名 "file"（file 为 null 时不传文件）。
	 * 在工作线程调用，返回服务器回复的内容。
	 */
	public static String uploadSubmit(String url, Map<String, String> params, File file)
			throws IOException {
		// The timestamp makes each request's boundary different.
		String boundary = BOUNDARY_PREFIX + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					sb.append(LINE_END);
					// A null value is sent as an empty field.
					sb.append(entry.getValue() == null ? "" : entry.getValue());
					sb.append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			if (file != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("--").append(boundary).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
						.append(file.getName()).append("\"").append(LINE_END);
				// The file part is always declared as JPEG, whatever the file holds.
				sb.append("Content-Type: image/jpeg").append(LINE_END);
				sb.append(LINE_END);
				out.write(sb.toString().getBytes("UTF-8"));
				copy(new FileInputStream(file), out);
				out.write(LINE_END.getBytes("UTF-8"));
			}
			// The closing boundary ends with an extra "--".
			out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			// The body must be fully written and closed before getResponseCode sends the request
			// and reads the reply.
			out.close();

			int code = conn.getResponseCode();
			// For 4xx and 5xx the reply body is in the error stream, and either stream may be
			// null.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			// Any code other than 200, including other 2xx codes, throws an IOException that
			// carries the reply body.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + body.toString("UTF-8"));
			}
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on any exception.
			conn.disconnect();
		}
	}

	// 把 in 全部写入 out，然后关闭 in
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Closes in even when reading or writing fails, and leaves out open for the caller.
			in.close();
		}
	}

	// 位图压缩成字节（PNG 或 JPEG），needRecycle 为 true 时压缩后回收
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Bitmaps with alpha go to PNG, which ignores the quality 90; all others go to JPEG at 90.
		Bitmap.CompressFormat format = bmp.hasAlpha() ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		bmp.compress(format, 90, output);
		if (needRecycle) {
			// Recycling comes after compress, which still needs the pixels.
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 指数等级 0–3（不限/低/中/高）对应的图，超出范围取边界
	public static int getZhiShuPicByLevel(int level) {
		// Out-of-range levels are clamped, e.g. -2 gives level 0 and 7 gives level 3.
		if (level < 0) {
			level = 0;
		} else if (level >= ZHI_SHU_PIC.length) {
			level = ZHI_SHU_PIC.length - 1;
		}
		return ZHI_SHU_PIC[level];
	}

	/**
	 * 某年的月份列表。公历 "1月"…"12月"；农历 正月…腊月，有闰月时在该月后插入 "闰X月"。
	 */
	public static String[] getAllMonth(int year, boolean isLunar) {
		if (!isLunar) {
			String[] months = new String[12];
			for (int i = 0; i < 12; i++) {
				months[i] = (i + 1) + "月";
			}
			return months;
		}
		int leap = LunarCalendar.getLeapMonth(year);
		// With leap month 4 the list has 13 entries, and 闰四月 sits right after 四月 at 0-based index
		// 4.
		String[] months = new String[leap == 0 ? 12 : 13];
		int index = 0;
		for (int m = 1; m <= 12; m++) {
			months[index++] = LunarCalendar.getMonthName(m, false);
			if (m == leap) {
				months[index++] = LunarCalendar.getMonthName(m, true);
			}
		}
		return months;
	}

	/**
	 * 某月的日列表。month 是 getAllMonth 列表中从 1 起的位置（农历闰年中闰月之后的位置比月份数大 1）。
	 * 公历 "1日"…"N日"；农历 初一…廿九/三十。
	 */
	public static String[] getAllDays(int year, int month, boolean isLunar) {
		int count;
		if (!isLunar) {
			// Uses the default time zone. getActualMaximum gives 28 or 29 for February, depending
			// on the year.
			Calendar cal = new GregorianCalendar(year, month - 1, 1);
			count = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			String[] days = new String[count];
			for (int i = 0; i < count; i++) {
				days[i] = (i + 1) + "日";
			}
			return days;
		}
		int leap = LunarCalendar.getLeapMonth(year);
		int lunarMonth = month;
		boolean isLeap = false;
		// Example with leap month 4: positions 1 to 4 are months 1 to 4, position 5 is 闰四月 and
		// position 6 is 五月. Without a leap month, the position is the month.
		if (leap != 0 && month > leap) {
			lunarMonth = month - 1;
			isLeap = (month == leap + 1);
		}
		count = LunarCalendar.getMonthDays(year, lunarMonth, isLeap);
		String[] days = new String[count];
		// Copies the first 29 or 30 names, ending at 廿九 or 三十.
		System.arraycopy(LunarCalendar.DAY_NAMES, 0, days, 0, count);
		return days;
	}
}
