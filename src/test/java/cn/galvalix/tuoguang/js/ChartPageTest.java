/*
 * Tests the chart page's rules through the same JS queue the app uses, with the app's exact
 * argument texts. js queues every call and waits until each has answered, and the answers come
 * back in queue order. Save calls set the people or the session, and the following getters read
 * charts derived from them. chart turns the twelve palace sections into a compact placement
 * summary.
 */
package cn.galvalix.tuoguang.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvalix.tuoguang.JobTestBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The chart page's rules, called through the app's JS queue with the app's own argument texts. */
public class ChartPageTest extends JobTestBase {
	/**
	 * The twelve branches in order. Index k is the branch that palace section k must carry.
	 */
	private static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";

	/** Queues the calls as the app does, one answer each, and returns the answers in order. */
	private List<String> js(String... calls) {
		List<String> out = new ArrayList<>();
		for (String c : calls) {
			// Every call goes under the same code. The callback appends, so each answer's index
			// matches its call's index.
			app.runJsFunction(9, "javascript:" + c, (code, data) -> out.add(data));
		}
		waitUntil("the page's answers", () -> out.size() == calls.length);
		return out;
	}

	/** MainApplication.setUserInfo's text (solar), or UserInfoActivity's (lunar). */
	private static String saveUserInfo(String gender, String birthday, boolean lunar) {
		// The two texts differ only in spacing, copying each caller's exact string.
		return lunar ? "saveUserInfo(\"{'sysFont':'0', 'name' : 'A','gender' : '" + gender + "', 'birthday' : '" + birthday + "', 'isLunarDate' :'true'}\")"
				: "saveUserInfo(\"{'sysFont':'0','name':'A','gender':'" + gender + "','birthday':'" + birthday + "', 'isLunarDate' :'false'}\")";
	}

	private static String saveTa(String gender, String birthday) {
		return "saveTaInformation(\"{'sysFont':'0','name':'TA','gender':'" + gender + "','birthday':'" + birthday + "', 'isLunarDate' :'false'}\")";
	}

	@Test
	public void baZiOfKnownBirths() {
		// Save calls sit at even indexes and their getBaZi answers at odd ones, hence indexes 1,
		// 3, 5 and 7 below.
		List<String> a = js(saveUserInfo("男", "2000-1-1-午时", false), "getBaZi()",
				saveUserInfo("女", "2000-2-3-子时", false), "getBaZi()", // the day before 立春: still 己卯, 丑 month
				saveUserInfo("女", "2000-2-5-子时", false), "getBaZi()", // after 立春: 庚辰, 寅 month
				saveUserInfo("男", "1990-05-10-午时", true), "getBaZi()"); // lunar = solar 1990-06-02, before 芒种
		assertEquals("己卯-丙子-戊午-戊午", a.get(1));
		assertEquals("己卯-丁丑-辛卯-戊子", a.get(3));
		assertEquals("庚辰-戊寅-癸巳-壬子", a.get(5));
		assertEquals("庚午-辛巳-戊戌-戊午", a.get(7));
	}

	/** Lunar birth, hour → "命宫 身宫 五行局 紫微", each palace by its branch. */
	private String chart(String gender, String lunarDate, String hour) throws JSONException {
		// The basic-info call answers with a token that every section call below must carry.
		String token = js("saveUserBasicInfo(\"0,A," + gender + "," + lunarDate + "," + hour + ",true\")").get(0);
		String[] calls = new String[24];
		for (int k = 0; k < 12; k++) {
			// The first twelve calls ask for section k in year 2025, and the next twelve for the
			// stars of section k.
			calls[k] = "getLiuNianMingPanSection(\"" + token + ",2025," + k + "\")";
			calls[12 + k] = "getLiuNianMingPanSectionStars(\"" + token + "," + k + "\")";
		}
		List<String> a = js(calls);
		String ming = "", shen = "", ju = "", ziWei = "";
		for (int k = 0; k < 12; k++) {
			JSONObject s = new JSONObject(a.get(k));
			String b = s.getString("diZhi");
			// Proves section k carries branch k, so the results can be read by branch.
			assertEquals(ZHI.substring(k, k + 1), b);
			// One palace can be both the life palace and the body palace, hence the test on both
			// ends of its title.
			if (s.getString("gongWei").startsWith("命宫")) ming = b;
			if (s.getString("gongWei").endsWith("身宫")) shen = b;
			// Every section carries the same bureau, so keeping the last one is enough.
			ju = s.getString("mingJu");
			JSONArray stars = new JSONArray(a.get(12 + k));
			for (int i = 0; i < stars.length(); i++) {
				if ("紫微".equals(stars.getJSONObject(i).getString("name"))) ziWei = b;
			}
		}
		return ming + " " + shen + " " + ju + " " + ziWei;
	}

	@Test
	public void chartPlacementsOfKnownBirths() throws JSONException {
		assertEquals("子 子 火六局 巳", chart("男", "1990-5-10", "午时"));
		assertEquals("辰 寅 木三局 午", chart("男", "1989-8-17", "巳时")); // 补数 1, odd: back from 未
		assertEquals("亥 未 金四局 辰", chart("女", "1992-2-12", "辰时"));
		assertEquals("午 午 土五局 子", chart("女", "1984-5-7", "子时")); // 补数 3, odd: back from 卯
		assertEquals("子 辰 水二局 丑", chart("男", "1984-1-1", "寅时"));
	}

	@Test
	public void derivedValuesStayInTheirRanges() throws JSONException {
		// Sets the session before any index or forecast is asked for.
		js("saveSession('2025,3,7')");
		// 我夫妻宫寅 + TA 命宫亥 六合, TA 夫妻宫酉 + 我命宫辰 六合 → 3 + 3
		assertEquals("6", js(saveUserInfo("男", "1989-9-16-巳时", false), saveTa("女", "1992-3-15-辰时"), "getMarriageIndex()").get(2));
		// 夫妻宫戌 + 命宫午 三合, 夫妻宫辰 + 命宫子 三合 → 2 + 2
		assertEquals("4", js(saveUserInfo("男", "1990-6-2-午时", false), saveTa("女", "1984-6-6-子时"), "getMarriageIndex()").get(2));

		Set<String> indexes = new HashSet<>(), energies = new HashSet<>();
		// three births whose index and energy all differ
		for (int i : new int[] {1, 4, 5}) {
			// Example for i = 4: year 1972, gender 男, hour branch ZHI[20 % 12] = 申, and the date
			// below is 1972-5-1.
			String y = String.valueOf(1960 + 3 * i), g = i % 2 == 0 ? "男" : "女", h = ZHI.charAt(i * 5 % 12) + "时";
			String date = y + "-" + (1 + i % 12) + "-" + (1 + i * 7 % 28);
			// Answer indexes: 0 save, 1 extended info, 2 forecast, 3 save partner, 4 marriage
			// index, 5 basic info, 6 energy report.
			List<String> a = js(saveUserInfo(g, date + "-" + h, false), "getPersonalExtendInfo()", "getMarriageEneryForecast()",
					saveTa(i % 2 == 0 ? "女" : "男", (1975 + i) + "-" + (12 - i % 12) + "-" + (28 - i) + "-" + ZHI.charAt(i % 12) + "时"),
					"getMarriageIndex()", "saveUserBasicInfo(\"0,A," + g + "," + date + "," + h + ",true\")", "getEneryEvaluateReport()");
			JSONObject ext = new JSONObject(a.get(1)), f = new JSONObject(a.get(2));
			for (String k : new String[] {"career", "wealth", "charm"}) inRange(a.get(1), ext.getJSONObject("male").getInt(k), 1, 3);
			for (String k : new String[] {"vanves", "keepHouse"}) inRange(a.get(1), ext.getJSONObject("female").getInt(k), 1, 3);
			inRange(a.get(2), f.getInt("year"), 1, 3);
			inRange(a.get(2), f.getInt("month"), 1, 3);
			inRange(a.get(2), f.getInt("day"), 1, 3);
			inRange("index", Integer.parseInt(a.get(4)), 0, 6);
			inRange("energy", Integer.parseInt(a.get(6)), 1, 3);
			indexes.add(a.get(4));
			energies.add(a.get(6));
		}
		// derived from the charts, not fixed
		assertEquals(3, indexes.size());
		assertEquals(3, energies.size());
	}

	private static void inRange(String what, int v, int min, int max) {
		assertTrue(what + ": " + v, v >= min && v <= max);
	}
}
