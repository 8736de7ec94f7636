/*
 * Tests of SettingActivity, reached from the me tab, and of ChargeActivity's purchase. The first
 * test follows each settings link. It then logs out through the confirm dialog and checks four
 * results: the server sees her chat connection drop, stored messages and sign-in data are cleared,
 * the me tab closes, and the launcher stays up. The second test drives the role radio group and
 * buy button against PayService's test switch. The After hook resets that switch and the UserInfo
 * singleton, so paid state and profile do not carry into the next test.
 */
package cn.galvalix.tuoguang.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.galvalix.tuoguang.JobTestBase;
import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.RegisterActivity.LoginType;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.sixin.ChatData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pay.PayService;

/** Settings and the VIP purchase. */
public class SettingsAndChargeTest extends JobTestBase {
	/**
	 * Kept as a field so the log-out test can check afterwards that the me tab activity finished.
	 */
	private Activity wo;

	@After
	public void resetBilling() {
		PayService.setPaidForTest(false);
		UserInfo.clearData();
	}

	/** Signs in and opens the settings from the 我 tab. */
	private SettingActivity openSettings(String mobile) {
		MainActivity main = signIn(mobile);
		main.findViewById(R.id.main_wo).performClick();
		wo = main.getCurrentActivity();
		wo.findViewById(R.id.setting).performClick();
		return reach(SettingActivity.class);
	}

	private Intent clickAndGetStarted(SettingActivity setting, int id) {
		setting.findViewById(id).performClick();
		// Returns null when the click started nothing, since the queue is then empty.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Whether his contact list shows her online. */
	private static boolean online(String[] him, String her) {
		JSONArray contacts = post(him, "/message/queryContacts.action").optJSONArray("body");
		for (int i = 0; i < contacts.length(); i++) {
			if (her.equals(contacts.optJSONObject(i).optString("subCode"))) {
				return contacts.optJSONObject(i).optBoolean("online");
			}
		}
		// A missing contact fails the test instead of returning false, which would let the wait
		// for her going offline pass for the wrong reason.
		throw new AssertionError("not his contact: " + her);
	}

	@Test
	public void linksAndLogOutBackToAScreenThatDoesNotSignInAgain() throws Exception {
		SettingActivity setting = openSettings(WOMAN);
		assertStarted(UserInfoActivity.class, clickAndGetStarted(setting, R.id.user_info));
		assertStarted(ChargeActivity.class, clickAndGetStarted(setting, R.id.vip));
		// no app store to rate in: a toast, and rating is not marked done
		shadowOf(app).checkActivities(true);
		setting.findViewById(R.id.pingjia).performClick();
		assertEquals("没有应用市场，无法评论。", ShadowToast.getTextOfLatestToast());
		assertFalse(UserInfo.getInstance().getIsComment(app));
		// Turned off again so the rating intent is simply recorded and can be read back.
		shadowOf(app).checkActivities(false);
		Intent rating = clickAndGetStarted(setting, R.id.pingjia);
		assertEquals(Intent.ACTION_VIEW, rating.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), rating.getDataString());
		assertTrue(UserInfo.getInstance().getIsComment(app));
		Intent appLink = clickAndGetStarted(setting, R.id.ziwei);
		assertEquals(Intent.ACTION_VIEW, appLink.getAction());
		assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=cn.galvalix.ziwei", appLink.getDataString());
		setting.findViewById(R.id.share).performClick();
		assertEquals("微信分享失败,您未安装微信。", ShadowToast.getTextOfLatestToast());

		// a stored message, then log out through the confirm dialog
		String him = server.subCodeOf(MAN);
		// JSONObject.put declares JSONException, which is why this test declares throws Exception.
		app.insertChatItem(new JSONObject().put("senderSubCode", him).put("receiverSubCode", UserInfo.getInstance().getSubCode())
				.put("sendTime", 1709723400000L).put("messageType", "T").put("content", "你好"));
		// Counted before log-out so that the later isEmpty shows log-out removed the stored
		// messages.
		assertEquals(2, ChatData.getAllMessage(him).size());
		// Her subcode is read while she is still signed in, because log-out clears UserInfo.
		String[] he = login(MAN);
		String her = UserInfo.getInstance().getSubCode();
		// She must be online first, so the later offline wait proves log-out caused the change.
		assertTrue(online(he, her));
		setting.findViewById(R.id.sure).performClick();
		// The first sure button opens the confirm dialog and the dialog's own sure button
		// confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		assertTrue(setting.isFinishing());
		LoadingActivity loading = reach(LoadingActivity.class);
		// the chat service stopped and closed her connection
		waitUntil("her chat connection closed", () -> !online(he, her));
		// the 我 tab hears the log-out and closes (on a device its parent, the main tabs, with it)
		assertTrue(wo.isFinishing());
		assertTrue(ChatData.getAllMessage(him).isEmpty());
		assertEquals(LoginType.Login_None, UserInfo.getInstance().getLoginType(app));
		assertNull(UserInfo.getInstance().getMobileNo(app));

		// the launcher stays on its buttons: nothing signs in again
		long end = System.currentTimeMillis() + 3000;
		waitUntil("a while", () -> System.currentTimeMillis() > end);
		// Every queued intent is drained, and none may target MainActivity.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			assertFalse(MainActivity.class.getName().equals(i.getComponent().getClassName()));
		}
		assertFalse(loading.isFinishing());
	}

	@Test
	public void buyingAsksBillingAndGrantsTheRoleOnlyWhenPaid() {
		SettingActivity setting = openSettings(MAN);
		setting.findViewById(R.id.vip).performClick();
		ChargeActivity charge = reach(ChargeActivity.class);
		TextView result = (TextView) charge.findViewById(R.id.charge_result);

		((RadioGroup) charge.findViewById(R.id.charge_roles)).clearCheck();
		charge.findViewById(R.id.charge_buy).performClick();
		assertEquals(charge.getString(R.string.charge_choose), result.getText().toString());

		// the billing stand-in answers unpaid: nothing granted, the screen stays
		charge.findViewById(R.id.charge_mdv).performClick();
		charge.findViewById(R.id.charge_buy).performClick();
		assertEquals(charge.getString(R.string.charge_unpaid), result.getText().toString());
		assertEquals(charge.getString(R.string.charge_unpaid), ShadowToast.getTextOfLatestToast());
		assertFalse(UserInfo.getInstance().isDaminVIP());
		assertFalse(charge.isFinishing());

		// Once the switch reports paid, the same button grants both VIP flags and closes the
		// screen.
		PayService.setPaidForTest(true);
		charge.findViewById(R.id.charge_buy).performClick();
		assertTrue(UserInfo.getInstance().isDaminVIP());
		assertTrue(UserInfo.getInstance().getIsVIP());
		assertTrue(charge.isFinishing());
	}
}
