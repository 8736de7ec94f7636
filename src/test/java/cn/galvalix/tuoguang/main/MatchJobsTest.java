/*
 * Tests the match tab, signed in through JobTestBase with tab helpers from MatchTestBase. Each
 * test loads the tab's grid, then clicks entries, dialogs and pickers. It checks the cross-member
 * effects (visits, greetings, reported position) by calling the backend as a member over HTTP.
 * server.setRole gives the signed-in member a role first where the behaviour depends on
 * membership. Stopping the server exercises the tab's failure paths.
 */
package cn.galvalix.tuoguang.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.sixin.ChatActivity;
import cn.galvalix.tuoguang.ui.DoubleSelection;
import cn.galvalix.tuoguang.ziwei.PrivateResolveActivity;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The match tab, its filter, a match's details, and the location report. */
public class MatchJobsTest extends MatchTestBase {
	/**
	 * A seeded member who appears in the man's match list.
	 */
	private static final String WANG = "13800000002";
	private SuPeiActivity supei;
	private PullToRefreshGridView ptr;
	private GridView grid;

	/** Signs in, opens the match tab and waits for its first list. */
	private void openMatches(String mobile, int count) {
		supei = tab(signIn(mobile), R.id.main_supei, SuPeiActivity.class);
		ptr = supei.findViewById(R.id.supei_gridview);
		grid = ptr.getRefreshableView();
		// Waits for the grid's first load to reach exactly the expected count.
		waitUntil(count + " matches", () -> grid.getAdapter().getCount() == count);
	}

	private static int unseenVisits(String mobile) {
		// Logs in as that member from outside the app and reads their count of unseen visits.
		return post(login(mobile), "/message/queryUncheckedMsgNum.action").optJSONObject("body").optInt("uncheckedVisitLogNum");
	}

	/** The details dialog of the grid's entry at the position, once its greeters' heads arrived. */
	private Dialog details(int position) {
		// Clicks by position with no view. The dialog it opens is the latest one.
		grid.performItemClick(null, position, position);
		Dialog d = ShadowDialog.getLatestDialog();
		AdapterView<?> heads = d.findViewById(R.id.greet_list);
		// The greeter list fills asynchronously after the dialog shows, so this waits for its
		// first entry.
		waitUntil("greeters' heads", () -> heads.getAdapter() != null && heads.getAdapter().getCount() > 0);
		return d;
	}

	@Test
	public void matchTabUploadsChartListsNearbyAndRecordsVisits() {
		openMatches(MAN, 2);
		JSONObject info = post(me(), "/comm/getUsrInfo.action").optJSONObject("body");
		assertTrue(info.optBoolean("hasMainStarInfo") && info.optBoolean("hasSubExtInfo"));
		String[] energy = new String[1];
		app.runJsFunction(99, "javascript:getMarriageEneryForecast()", (code, s) -> energy[0] = s);
		waitUntil("the day's energy", () -> energy[0] != null);
		// The day value that the app stored must match the page's own forecast.
		int day = UserInfo.getInstance()._MarriagePower_Day;
		assertTrue(energy[0].contains("\"day\":" + day));
		// the banner: the day's energy, then one visitor (no unread mail)
		ViewPager news = supei.findViewById(R.id.supei_news);
		assertEquals(2, news.getAdapter().getCount());
		StringBuilder banner = new StringBuilder();
		for (int i = 0; i < news.getChildCount(); i++) {
			banner.append(((TextView) news.getChildAt(i)).getText());
		}
		// Day value 3 reads as positive energy, and anything else as negative.
		assertTrue(banner.toString(), banner.toString().contains(day == 3 ? "正能量" : "负能量"));
		assertTrue(banner.toString(), banner.toString().contains("有1位MM刚刚查看了你的资料"));
		assertEquals("附近", ((TextView) supei.findViewById(R.id.title_near)).getText().toString());
		assertEquals(Arrays.asList("李晓雪", "王诗涵"), names(grid));
		// 李晓雪 is a master's pick, masked for non-VIP: the prompt leads to the VIP screen, no visit
		grid.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		started(ChargeActivity.class);
		grid.performItemClick(null, 1, 1);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.greet) != null);
		// Opening the second entry records a visit on the server.
		waitUntil("the visit recorded", () -> unseenVisits(WANG) == 1);
		assertEquals(2, unseenVisits(WOMAN));
	}

	@Test
	public void newsStripStopsTurningWithTheTabs() {
		saveMobileLogin(MAN);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// Keeps the controller so the main activity can be driven through pause, stop and destroy.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
		ViewPager news = tab(main.get(), R.id.main_supei, SuPeiActivity.class).findViewById(R.id.supei_news);
		waitUntil("two news pages", () -> news.getAdapter().getCount() == 2);
		// After the main activity is destroyed, four seconds of looper time must leave the page
		// unchanged, so the timer that turns the pages has stopped.
		main.pause().stop().destroy();
		int shown = news.getCurrentItem();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(shown, news.getCurrentItem());
		}
	}

	@Test
	public void withoutLocationAProvinceIsChosenAndPagesLoad() {
		register("13900000001", "1", "新人", null);
		// i runs from 10 to 27: eighteen members in one province, exactly one page.
		for (int i = 10; i < 28; i++) {
			register("139000000" + i, "0", "会员" + i, "浙江-宁波");
		}
		supei = tab(signIn("13900000001"), R.id.main_supei, SuPeiActivity.class);
		ptr = supei.findViewById(R.id.supei_gridview);
		grid = ptr.getRefreshableView();
		waitUntil("the province dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AdapterView<?> provinces = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		// Picks the row whose index is the province's position in the resource array.
		provinces.performItemClick(null, Arrays.asList(supei.getResources().getStringArray(R.array.province)).indexOf("浙江"), 0);
		waitUntil("a full page", () -> grid.getAdapter().getCount() == 18);
		assertEquals("浙江", ((TextView) supei.findViewById(R.id.title_near)).getText().toString());
		// A pull from the bottom loads more only once the last entry is on screen, hence the
		// selection and the wait.
		grid.setSelection(17);
		waitUntil("the last entry shown", () -> grid.getLastVisiblePosition() == 17);
		pull(ptr, false);
		waitUntil("the next page", () -> grid.getAdapter().getCount() == 19);
		assertEquals("周明宇", names(grid).get(18));
		grid.setSelection(0);
		waitUntil("the first entry shown", () -> grid.getFirstVisiblePosition() == 0);
		pull(ptr, true);
		waitUntil("the first page again", () -> grid.getAdapter().getCount() == 18 && !ptr.isRefreshing());
		// the backend gone: a pull empties the list and its request fails; the grid keeps no old cell
		server.stop();
		pull(ptr, true);
		waitUntil("the reload given up", () -> grid.getAdapter().getCount() == 0 && !ptr.isRefreshing());
		pull(ptr, false);
		assertEquals(0, grid.getChildCount());
	}

	@Test
	public void vipFilterSearchesByPlaceRangesStatusAndLevels() {
		server.setRole(MAN, "PLV", true);
		openMatches(MAN, 2);
		supei.findViewById(R.id.title_near).performClick();
		Dialog find = ShadowDialog.getLatestDialog();
		find.findViewById(R.id.place).performClick();
		((AdapterView<?>) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		find.findViewById(R.id.item_input_2).performClick();
		Dialog range = ShadowDialog.getLatestDialog();
		((WheelView) range.findViewById(R.id.select_1)).setCurrentItem(166 - 140);
		((WheelView) range.findViewById(R.id.select_2)).setCurrentItem(155 - 140);
		range.findViewById(R.id.usering_place_ok).performClick();
		find.findViewById(R.id.item_input_5).performClick();
		((AdapterView<?>) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list)).performItemClick(null, 2, 0);
		find.findViewById(R.id.item_input_6).performClick();
		((AdapterView<?>) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list)).performItemClick(null, 2, 0);
		// The field shows the smaller value first, even though the first wheel holds the larger
		// one.
		assertEquals("155-166", ((TextView) find.findViewById(R.id.item_input_2)).getText().toString());
		find.findViewById(R.id.sure).performClick();
		// 直辖市 leaves out 陈静怡 (广州), 155–166cm 张雨桐 (168), 性谐 中 李晓雪 (高)
		waitUntil("the filtered list", () -> grid.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("王诗涵"), names(grid));
		assertEquals("直辖市", ((TextView) supei.findViewById(R.id.title_near)).getText().toString());
	}

	@Test
	public void rangePickerOpensAgainAfterClosing() {
		// The picker is built on a bare activity, away from the match tab.
		DoubleSelection range = new DoubleSelection(Robolectric.buildActivity(Activity.class).setup().get());
		ArrayList<String> ages = new ArrayList<>(Arrays.asList("18", "60"));
		ArrayList<String> got = new ArrayList<>();
		range.setDoubleSelectionListener((s1, s2) -> got.add(s1 + "-" + s2));
		range.setSelection(ages, ages);
		for (int i = 0; i < 2; i++) {
			range.show();
			ShadowDialog.getLatestDialog().findViewById(R.id.usering_place_ok).performClick();
		}
		// With no turning, each show delivers the first item of both lists. A second entry proves
		// the picker opened again after it closed.
		assertEquals(Arrays.asList("18-18", "18-18"), got);
	}

	@Test
	public void filtersOtherThanPlaceSendNonVipToTheVipScreen() {
		openMatches(MAN, 2);
		supei.findViewById(R.id.title_near).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.item_input_1).performClick();
		started(ChargeActivity.class);
	}

	@Test
	public void detailsShowPhotosInfoGreetersAndGreet() {
		openMatches(MAN, 2);
		Dialog d = details(1);
		assertEquals(2, ((AdapterView<?>) d.findViewById(R.id.supei_item_detail_pic)).getAdapter().getCount());
		assertTrue(((TextView) d.findViewById(R.id.detail_info)).getText().toString().contains("165cm | 北京"));
		// The number after the heart rises by one after a successful greeting.
		assertEquals("王诗涵  ❤️ 1", ((TextView) d.findViewById(R.id.name)).getText().toString());
		d.findViewById(R.id.greet).performClick();
		waitUntil("the greeting", () -> "打招呼成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("王诗涵  ❤️ 2", ((TextView) d.findViewById(R.id.name)).getText().toString());
		// The server now lists two greeter heads for that member.
		JSONObject heads = post(me(), "/personal/getGreetMeSubAvatars.action", "type", "TA", "anotherSubCode",
				server.subCodeOf(WANG));
		assertEquals(2, heads.optJSONArray("body").length());
		// not a mail member: no chat; the partner's analysis and the VIP badge lead to the VIP screen
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
		d.findViewById(R.id.ta_simi).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.main).performClick();
		started(ChargeActivity.class);
		d.findViewById(R.id.kaitong).performClick();
		started(ChargeActivity.class);
	}

	@Test
	public void mailMemberGreetingAgainOpensTheChat() {
		server.setRole(MAN, "DPL", true);
		openMatches(MAN, 2);
		Dialog d = details(1);
		// greeted meanwhile from another phone: the server answers 1043
		post(me(), "/supei/greet.action", "destSubCode", server.subCodeOf(WANG));
		d.findViewById(R.id.greet).performClick();
		Intent chat = started(ChatActivity.class);
		assertEquals(server.subCodeOf(WANG), chat.getBundleExtra("ChatPersonInfo").getString("subCode"));
		assertEquals("打招呼成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void diamondMemberSeesLevelsAndThePartnersAnalysis() {
		server.setRole(MAN, "MDV", true);
		openMatches(MAN, 2);
		Dialog d = details(1);
		assertEquals(View.GONE, d.findViewById(R.id.kaitong).getVisibility());
		ImageView level = d.findViewById(R.id.image_wanguf_shiye);
		// The level image is checked by the resource it was created from.
		assertEquals(R.drawable.zhishu_level_0, shadowOf(level.getDrawable()).getCreatedFromResId());
		d.findViewById(R.id.ta_simi).performClick();
		Intent simi = started(PrivateResolveActivity.class);
		assertEquals(PrivateResolveActivity.TA, simi.getBundleExtra("Bunlde").getInt("SIMI"));
		// The partner's birthday reaches the analysis screen as a fourteen-digit timestamp.
		assertEquals("19940720120000", simi.getBundleExtra("Bunlde").getString("TA_Brithday"));
	}

	@Test
	public void locationFixIsReportedAndNearbyFollowsIt() {
		openMatches(WOMAN, 1);
		assertEquals(Arrays.asList("刘浩然"), names(grid));
		Location hangzhou = new Location(LocationManager.GPS_PROVIDER);
		hangzhou.setLatitude(30.2741);
		hangzhou.setLongitude(120.1551);
		// Feeds a position through the location manager's shadow, as the provider would deliver
		// it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(hangzhou);
		waitUntil("the fix on the server", () -> post(me(), "/comm/getUsrInfo.action").optJSONObject("body")
				.optJSONObject("logInfo").optDouble("latitude") == 30.2741);
		// A refresh after the server has the new position must list the members near it.
		pull(ptr, true);
		waitUntil("the new nearby list", () -> !ptr.isRefreshing() && grid.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("周明宇"), names(grid));
	}
}
