/*
 * Drives the account screens end to end under Robolectric against the in-process backend that
 * JobTestBase starts. Each test opens a screen, types into its fields, clicks, and follows the
 * activities the app starts through reach. Assertions read the latest toast, the started intents
 * and the UserInfo singleton, which holds the login type, the mobile number, the hashed password
 * and the sub code. The profile test also works the dialogs, a wheel and the pick-then-crop result
 * chain. It stops and restarts the server to reach the refusal and failure paths before the
 * registration that succeeds.
 */
package cn.galvalix.tuoguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import cn.galvalix.tuoguang.RegisterActivity.LoginType;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.server.BackendServer;
import cn.galvalix.tuoguang.util.Tools;
import cn.galvalix.tuoguang.wxapi.WXEntryActivity;
import cn.galvalix.tuoguang.ziwei.MarriagePowerActivity;

import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WeChat sign-in, the intro video, mobile login, mobile registration, profile registration. */
public class AccountJobsTest extends JobTestBase {
	/**
	 * A number that is not among the seeded accounts, so registering it is accepted until
	 * something takes it. The profile test takes it once itself, then counts on the restarted
	 * server being seeded afresh.
	 */
	private static final String NEW_NUMBER = "13900000001";

	/**
	 * setup runs create, start and resume. A null intent becomes a bare explicit intent for the
	 * class, so the activity's getIntent carries no extras.
	 */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup().get();
	}

	/**
	 * The cast means the id must name an EditText, otherwise this throws ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void weChatButtonAsksWeChatAndItsResultReachesTheLoadingScreen() {
		// Clears any listener left by an earlier test, so the only listener present later is the
		// one the loading screen sets when it opens.
		WXLoginHandler.getInstance().setHandlerListener(null);
		LoadingActivity loading = open(LoadingActivity.class, null);
		loading.findViewById(R.id.login_wechat).performClick();
		// The test environment has no WeChat installed, so authorization fails, yet the login type
		// is already saved as WeChat.
		assertEquals("微信授权失败,您未安装微信。", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginType.Login_WeChat, UserInfo.getInstance().getLoginType(app));

		// WeChat hands back "user cancelled" (-2): the entry screen passes it on and closes
		Intent answer = new Intent(app, WXEntryActivity.class).putExtra(BaseResp.KEY_ERR_CODE, -2);
		WXEntryActivity entry = open(WXEntryActivity.class, answer);
		assertTrue(entry.isFinishing());
		// Takes the newest broadcast in the list, which is the one the entry screen sent while it
		// was being set up.
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(WXEntryActivity.ACTION_Support, sent.getAction());
		assertEquals(-2, sent.getIntExtra(WXEntryActivity.INTENT_ErrorCode, 0));
		// the loading screen is the handler's listener, and it takes the result (nothing else starts)
		assertTrue(WXLoginHandler.getInstance().setCode(null, -5));
		assertNull(shadowOf(loading).getNextStartedActivity());
		assertFalse(loading.isFinishing());
	}

	@Test
	public void introVideoButtonOpensTheVideo() {
		LoadingActivity loading = open(LoadingActivity.class, null);
		loading.findViewById(R.id.play).performClick();
		Intent view = shadowOf(loading).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.tudou.com/programs/view/4dWZbj79dXY/", view.getDataString());
	}

	@Test
	public void mobileLoginReachesMainTabs() {
		open(LoadingActivity.class, null).findViewById(R.id.login_moble).performClick();
		// reach waits until the app has asked for the activity, then builds it with that intent.
		MobileLoginActivity login = reach(MobileLoginActivity.class);
		type(login, R.id.mobile_number, MAN);
		type(login, R.id.mobile_password_input, PASSWORD);
		login.findViewById(R.id.sure).performClick();
		reach(MainActivity.class);
		// subCodeOf reads the seeded account's code from the backend. The password is saved as its
		// MD5 hash, so the comparison hashes the typed text.
		assertEquals(server.subCodeOf(MAN), UserInfo.getInstance().getSubCode());
		assertEquals(LoginType.Login_Mobile, UserInfo.getInstance().getLoginType(app));
		assertEquals(MAN, UserInfo.getInstance().getMobileNo(app));
		assertEquals(Tools.getMD5(PASSWORD), UserInfo.getInstance().getMobilePassword(app));
	}

	@Test
	public void mobileLoginRefusesBadNumberShortPasswordAndWrongPassword() {
		MobileLoginActivity login = open(MobileLoginActivity.class, null);
		// Ten digits, one short. The toast is already there on the next line, so this check runs
		// locally with no request.
		type(login, R.id.mobile_number, "1380000000");
		type(login, R.id.mobile_password_input, PASSWORD);
		login.findViewById(R.id.sure).performClick();
		assertEquals("手机号不正确，请确认后输入。", ShadowToast.getTextOfLatestToast());
		type(login, R.id.mobile_number, MAN);
		// Five characters, under the length the password check accepts.
		type(login, R.id.mobile_password_input, "12345");
		login.findViewById(R.id.sure).performClick();
		assertEquals("密码格式不正确，请确认后输入。", ShadowToast.getTextOfLatestToast());
		// Well formed but not the seeded password, so only the server refuses it. That reply is
		// asynchronous, which is why this waits instead of asserting at once.
		type(login, R.id.mobile_password_input, "654321");
		login.findViewById(R.id.sure).performClick();
		waitUntil("the refusal", () -> "登陆失败，请确认手机号和密码。".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedService());
	}

	@Test
	public void mobileRegistrationChecksTheNumberThenOpensTheProfileStep() {
		open(MobileLoginActivity.class, null).findViewById(R.id.register).performClick();
		MobileRegisterActivity reg = reach(MobileRegisterActivity.class);
		// WOMAN is seeded, so the server's "already registered" check refuses it.
		type(reg, R.id.mobile_number, WOMAN);
		type(reg, R.id.mobile_password_edittext, "654321");
		type(reg, R.id.mobile_password_edittext_again, "654321");
		reg.findViewById(R.id.next_step).performClick();
		waitUntil("the number taken", () -> "用户已经注册，不能重复注册".equals(ShadowToast.getTextOfLatestToast()));

		type(reg, R.id.mobile_number, NEW_NUMBER);
		reg.findViewById(R.id.next_step).performClick();
		// The profile step receives the number and the plain password in the "MobileInfo" bundle,
		// and the number step finishes itself.
		Bundle info = reach(RegisterActivity.class).getIntent().getBundleExtra("MobileInfo");
		assertEquals(NEW_NUMBER, info.getString("username"));
		assertEquals("654321", info.getString("password"));
		assertTrue(reg.isFinishing());
	}

	@Test
	public void mobileRegistrationRefusesBadNumberMismatchedAndShortPasswords() {
		MobileRegisterActivity reg = open(MobileRegisterActivity.class, null);
		// The number is checked first. This one fails before the password fields, which are still
		// empty, are looked at.
		type(reg, R.id.mobile_number, "12900000001");
		reg.findViewById(R.id.next_step).performClick();
		assertEquals(app.getString(R.string.mobile_error), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.mobile_number, NEW_NUMBER);
		type(reg, R.id.mobile_password_edittext, "654321");
		// Equal lengths but different texts: the mismatch is reported before the length check.
		type(reg, R.id.mobile_password_edittext_again, "654322");
		reg.findViewById(R.id.next_step).performClick();
		assertEquals("两次输入的密码不同，请重新输入。", ShadowToast.getTextOfLatestToast());
		// Both fields match but have five characters, so only the length rule fails.
		type(reg, R.id.mobile_password_edittext, "65432");
		type(reg, R.id.mobile_password_edittext_again, "65432");
		reg.findViewById(R.id.next_step).performClick();
		assertEquals("密码长度过短，请重新输入。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void profileRegistrationRegistersLogsInAndOpensTheFirstChart() throws Exception {
		// The same bundle that MobileRegisterActivity passes on, built by hand so the test can
		// start at the profile step.
		Bundle info = new Bundle();
		info.putString("username", NEW_NUMBER);
		info.putString("password", "654321");
		RegisterActivity reg = open(RegisterActivity.class,
				new Intent(app, RegisterActivity.class).putExtra("MobileInfo", info));

		reg.findViewById(R.id.sex).performClick();
		ListView sexes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Row 1 of the sex dialog is the female choice. performItemClick needs the row's view, so
		// the adapter builds one.
		sexes.performItemClick(sexes.getAdapter().getView(1, null, sexes), 1, 0);
		assertEquals("女", ((android.widget.TextView) reg.findViewById(R.id.sex)).getText().toString());
		type(reg, R.id.username, "林小满");

		// the birthday: the hint, then the wheels; lunar 2000 正月初一 at 晚子时 counts as 正月初二
		reg.findViewById(R.id.birthday).performClick();
		// The first dialog is only the hint. Its confirm button opens the wheel dialog, which
		// becomes the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		Dialog wheels = ShadowDialog.getLatestDialog();
		wheels.findViewById(R.id.userinfo_lunar).performClick();
		// Drags the hour wheel 12 rows from its first entry. The lunar switch must come first so
		// that the date wheels are lunar when this is confirmed.
		turn((WheelView) wheels.findViewById(R.id.userinfo_time), 12);
		wheels.findViewById(R.id.userinfo_date_ok).performClick();
		assertFalse(wheels.isShowing());
		assertEquals("2000年正月初一23:00-23:59晚子时",
				((android.widget.TextView) reg.findViewById(R.id.birthday)).getText().toString());

		// the avatar: pick from the gallery, then crop
		reg.findViewById(R.id.head_pic).performClick();
		ShadowActivity shadow = shadowOf(reg);
		// Picking the avatar starts a content pick for a result. Feeding back a content URI makes
		// the screen start a crop for a result in turn.
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadow.receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop answer carries a 356×356 bitmap under "data". The screen saves it as the
		// temporary icon file that the next line expects.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(356, 356, Bitmap.Config.ARGB_8888)));
		assertNotNull(UserInfo.getInstance().getTempFileUserIcon(reg));

		reg.findViewById(R.id.user_agreement).performClick();
		Dialog agreement = ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		agreement.findViewById(R.id.back).performClick();
		assertFalse(agreement.isShowing());

		// another phone took the number meanwhile: the refusal closes the progress dialog
		Tools.uploadSubmit(Constants.URL_LOGIN + "/register.action", Map.of("username", NEW_NUMBER, "password", "x",
				"subname", "x", "birthdate", "20000206000000", "gender", "1"), UserInfo.getInstance().getTempFileUserIcon(reg));
		reg.findViewById(R.id.accomplish).performClick();
		waitUntil("the refusal", () -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the backend unreachable: the failed upload closes it too, and says so
		server.stop();
		reg.findViewById(R.id.accomplish).performClick();
		waitUntil("the failure", () -> app.getString(R.string.internet_fale).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// back up, seeded afresh (the number is free again): the third try goes through
		server = BackendServer.start();
		reg.findViewById(R.id.accomplish).performClick();
		MarriagePowerActivity chart = reach(MarriagePowerActivity.class);
		// The chart screen is told it came from registration through the "ActivityFrom" entry of
		// its "bundle" extra.
		assertEquals("RegisterActivity", chart.getIntent().getBundleExtra("bundle").getString("ActivityFrom"));
		assertEquals(server.subCodeOf(NEW_NUMBER), UserInfo.getInstance().getSubCode());
		assertEquals("林小满", UserInfo.getInstance().getUserName());
		// 农历2000年正月初二 is 公历2000-02-06; 子时 is sent as 00:00
		assertEquals("20000206000000", UserInfo.getInstance().getBirthday());
		assertEquals(NEW_NUMBER, UserInfo.getInstance().getMobileNo(app));
		assertEquals(Tools.getMD5("654321"), UserInfo.getInstance().getMobilePassword(app));
	}
}
