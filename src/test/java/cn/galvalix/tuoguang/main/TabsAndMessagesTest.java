/*
 * Tests of MainActivity's tab bar and of the private-message tab, using Robolectric shadows to
 * read state. They check which activity and icon each tab shows, the unread badge driven by a
 * broadcast, and the intro dialog that repeats until acknowledged. They also cover recreation from
 * saved state, the double back press, and the contact list opening a chat. Each test signs in a
 * seeded member through JobTestBase.
 */
package cn.galvalix.tuoguang.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvalix.tuoguang.JobTestBase;
import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.sixin.ChatActivity;
import cn.galvalix.tuoguang.sixin.SiXinPerson;
import cn.galvalix.tuoguang.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main tabs and the private-message tab. */
public class TabsAndMessagesTest extends JobTestBase {

	private static int icon(MainActivity main, int id) {
		// The shadow reports the resource a drawable was inflated from, so tests compare against
		// the pressed and normal drawables instead of pixels.
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The text of the shown badge on the 私信 button, or null when none shows. */
	private static String badge(MainActivity main) {
		// The badge is looked for among the siblings of the button in its parent. Only a visible
		// BadgeView counts, so a hidden badge reads as null.
		ViewGroup box = (ViewGroup) main.findViewById(R.id.main_sixin).getParent();
		for (int i = 0; i < box.getChildCount(); i++) {
			View v = box.getChildAt(i);
			if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) {
				return ((BadgeView) v).getText().toString();
			}
		}
		return null;
	}

	/** The 紫微 intros showing, latest last. */
	private static List<Dialog> intros() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs already dismissed, so only dialogs still showing
			// and holding the but view count as intros.
			if (d.isShowing() && d.findViewById(R.id.but) != null) {
				shown.add(d);
			}
		}
		return shown;
	}

	private void sendNumbers(int puTong, int zunGui) {
		Bundle numbers = new Bundle();
		numbers.putInt("SiXin_PuTong", puTong);
		numbers.putInt("SiXin_ZunGui", zunGui);
		// SiXin_Look is always 7 here, yet the assertions below get 4 from 1 and 3, so it never
		// enters the badge.
		numbers.putInt("SiXin_Look", 7);
		app.sendBroadcast(new Intent("com.tian.main.sixin.number").putExtra("SiXin_Number", numbers));
		// The broadcast is delivered on the main looper, and idling it runs the receiver before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsIconsBadgeIntroAndDoubleBack() {
		MainActivity main = signIn(WOMAN);
		// 速配 first, its icon highlighted; the 紫微 intro over it
		assertTrue(main.getCurrentActivity() instanceof SuPeiActivity);
		assertEquals(R.drawable.main_supei_p, icon(main, R.id.main_supei));
		assertEquals(R.drawable.main_sixin_n, icon(main, R.id.main_sixin));
		assertEquals(1, intros().size());
		Dialog intro = intros().get(0);

		// the seeded two unread messages from 刘浩然 come back from the 速配 tab as the badge
		waitUntil("the unread badge", () -> "2".equals(badge(main)));
		sendNumbers(1, 3);
		// The badge sums the two counts, 1 + 3 = 4, and both being zero hides it.
		assertEquals("4", badge(main));
		sendNumbers(0, 0);
		assertNull(badge(main));

		main.findViewById(R.id.main_wo).performClick();
		assertTrue(main.getCurrentActivity() instanceof WoActivity);
		assertEquals(R.drawable.main_wo_p, icon(main, R.id.main_wo));
		assertEquals(R.drawable.main_supei_n, icon(main, R.id.main_supei));
		main.findViewById(R.id.main_sixin).performClick();
		assertTrue(main.getCurrentActivity() instanceof SiXinActivity);
		assertEquals(R.drawable.main_sixin_p, icon(main, R.id.main_sixin));
		assertEquals(R.drawable.main_wo_n, icon(main, R.id.main_wo));

		// the intro comes back on each start until its button is tapped once
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(2, intros().size());
		intro.findViewById(R.id.but).performClick();
		assertFalse(intro.isShowing());
		// Tapping the first intro's button stores the flag. The second intro stays open and the
		// next start adds none, so the count stays at 1.
		assertTrue(UserInfo.getInstance().isShowZiWei(app));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, intros().size());

		// recreated from its saved state (as after process death): it restarts from the launcher,
		// calling through to super.onCreate (else Android throws SuperNotCalledException)
		Bundle saved = new Bundle();
		main.onSaveInstanceState(saved);
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create(saved);
		// mCalled is the framework field Activity.onCreate sets. Finding it true shows the
		// restored activity called through to super before finishing.
		assertTrue(ReflectionHelpers.<Boolean>getField(again.get(), "mCalled"));
		assertTrue(again.get().isFinishing());
		started(LoadingActivity.class);
		// The recreated activity is destroyed so it does not linger in later assertions.
		again.destroy();

		// back once warns, twice within a second exits
		main.onBackPressed();
		assertEquals("连续点击两次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void contactListShowsUnreadDotsAndATapOpensTheChat() {
		MainActivity main = signIn(WOMAN);
		main.findViewById(R.id.main_sixin).performClick();
		SiXinActivity sixin = (SiXinActivity) main.getCurrentActivity();
		ListView list = (ListView) sixin.findViewById(R.id.list);
		// Contacts load asynchronously. Two are expected because the seeded data has two partners.
		waitUntil("the contacts", () -> list.getAdapter().getCount() == 2);

		// 刘浩然 wrote last and two of his messages are unread; 周明宇 only greeted
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("刘浩然", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.red_point).getVisibility());
		assertEquals("周明宇", ((TextView) second.findViewById(R.id.name)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.red_point).getVisibility());

		// With position 0 and id 0 this runs the list's item click listener as a tap on the first
		// row would.
		list.performItemClick(first, 0, 0);
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity is read once.
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertStarted(ChatActivity.class, chat);
		Bundle info = chat.getBundleExtra(ChatActivity.ChatPersonInfo);
		assertEquals(server.subCodeOf(MAN), info.getString("subCode"));
		assertEquals("刘浩然", info.getString("subName"));
		assertTrue(info.getString("avatar").endsWith(".png"));
		// The chat target is also handed over through the static mSiXinPerson field, so both it
		// and the bundle extras are checked.
		assertTrue(ChatActivity.mSiXinPerson instanceof SiXinPerson);
		assertEquals(server.subCodeOf(MAN), ChatActivity.mSiXinPerson.subCode);
	}
}
