/*
 * Tests of the me tab, WoActivity, reached through MatchTestBase.tab. The first test gives the
 * woman a role on the server before sign-in. It then checks the profile line's image spans, the
 * photo and greeter lists with their timed rotation, and the share and rating links. It goes on to
 * the marriage-index hearts, the partner analysis dialog and the links to other screens. The
 * second test registers a fresh member with no place, whose reward button leads to profile editing
 * instead.
 */
package cn.galvalix.tuoguang.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.setting.SettingActivity;
import cn.galvalix.tuoguang.setting.UserInfoActivity;
import cn.galvalix.tuoguang.ziwei.MarriagePowerActivity;
import cn.galvalix.tuoguang.ziwei.PrivateResolveActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The me tab. */
public class WoJobTest extends MatchTestBase {
	/**
	 * Entry i is the heart drawable expected for a marriage index of i. Only indexes 0 to 6 are
	 * covered, and any other value throws when used as an index.
	 */
	private static final int[] HEARTS = { R.drawable.heart6_0, R.drawable.heart6_1, R.drawable.heart6_2,
			R.drawable.heart6_3, R.drawable.heart6_4, R.drawable.heart6_5, R.drawable.heart6_6 };

	private static int res(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void meTabShowsProfileRewardsPartnerHeartsAndLinks() {
		// The role is set on the server before signIn, so the profile fetched at sign-in already
		// carries it.
		server.setRole(WOMAN, "DPL", true);
		WoActivity wo = tab(signIn(WOMAN), R.id.main_wo, WoActivity.class);
		// profile line: 💎 ✉️ ⭐ icons (only the mail membership active), age, height, city, greetings
		Spanned line = (Spanned) ((TextView) wo.findViewById(R.id.userinfo)).getText();
		assertTrue(line.toString(), line.toString().contains("岁 | 163cm | 北京 |") && line.toString().endsWith("❤️ 2"));
		List<Integer> icons = new ArrayList<Integer>();
		// Each ImageSpan's drawable is mapped back to its resource id. Order is not asserted, only
		// which icons appear.
		for (ImageSpan span : line.getSpans(0, line.length(), ImageSpan.class)) {
			icons.add(res(span.getDrawable()));
		}
		assertTrue(icons.toString(), icons.contains(R.drawable.ic_zungui_act) && icons.contains(R.drawable.ic_di_unact)
				&& icons.contains(R.drawable.ic_dashi_unact));
		AdapterView<?> photos = wo.findViewById(R.id.wo_head), greeters = wo.findViewById(R.id.greet_list);
		// The greeter list has no adapter until its data arrives, so the null check must come
		// before reading the count.
		waitUntil("photos and greeters", () -> photos.getAdapter().getCount() == 2
				&& greeters.getAdapter() != null && greeters.getAdapter().getCount() == 1);
		// two greeters, each head shown 3 s: the second still shows 3.5 s on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(1, greeters.getAdapter().getCount());
		wo.findViewById(R.id.to_share).performClick();
		assertEquals("微信分享失败,您未安装微信。", ShadowToast.getTextOfLatestToast());
		wo.findViewById(R.id.pingjia).performClick();
		Intent market = shadowOf(app).getNextStartedActivity();
		// Action and data are joined into one string so a failure message shows both.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=" + wo.getPackageName(), market.getAction() + " " + market.getDataString());
		// the partner's birthday (the picker's first date) → the page's marriage index as hearts
		wo.findViewById(R.id.ta_date).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_date_ok).performClick();
		String[] index = new String[1];
		// The page is asked for the same index; the callback stores the string in a one-element
		// array so the lambda can write it.
		app.runJsFunction(98, "javascript:getMarriageIndex()", (code, s) -> index[0] = s);
		ImageView star = wo.findViewById(R.id.star);
		// The wait passes only once the page has answered and the star shows the heart for that
		// parsed index.
		waitUntil("the hearts", () -> index[0] != null && res(star.getDrawable()) == HEARTS[Integer.parseInt(index[0])]);
		assertEquals("2000-01-01-000000", ((TextView) wo.findViewById(R.id.ta_date)).getText().toString());
		// complete profile: the master's analysis of the partner (question 201 → getWuXingJu)
		assertEquals(wo.getString(R.string.wo_wanshan_after), ((TextView) wo.findViewById(R.id.wo_jiangli2_button)).getText());
		wo.findViewById(R.id.wo_jiangli2_button).performClick();
		waitUntil("the master's analysis", () -> UserInfo.getInstance().getDaShiTa(wo) != null);
		String analysis = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
		// The back-reference \1 requires the three characters after 五行局： to appear again after
		// TA属.
		assertTrue(analysis, analysis.matches("五行局：(.{3})。TA属\\1，.+"));
		wo.findViewById(R.id.setting).performClick();
		started(SettingActivity.class);
		wo.findViewById(R.id.wo_hunlian).performClick();
		started(MarriagePowerActivity.class);
		wo.findViewById(R.id.wo_simi).performClick();
		// The bundle key Bunlde is used as the code spells it.
		assertEquals(PrivateResolveActivity.MY, started(PrivateResolveActivity.class).getBundleExtra("Bunlde").getInt("SIMI"));
	}

	@Test
	public void incompleteProfileRewardOpensProfileEditing() {
		// The null place skips the profile update, which keeps the profile incomplete.
		register("13900000001", "1", "新人", null);
		WoActivity wo = tab(signIn("13900000001"), R.id.main_wo, WoActivity.class);
		wo.findViewById(R.id.wo_jiangli2_button).performClick();
		started(UserInfoActivity.class);
	}
}
