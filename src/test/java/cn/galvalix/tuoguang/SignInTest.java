/*
 * Checks automatic sign-in from a saved mobile login: signIn stores the login, starts the launcher
 * and waits for the main tabs, then the tests read the app's state and the server's record of the
 * login.
 */
package cn.galvalix.tuoguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.sixin.ChatService;
import cn.galvalix.tuoguang.util.ComUtil;

import org.junit.Test;

/** Auto sign-in from a saved mobile login. */
public class SignInTest extends JobTestBase {

	@Test
	public void savedMobileLoginReachesMainTabs() {
		MainActivity main = signIn(WOMAN);
		// A static flag that the chat service sets once its loading is done.
		assertTrue(ChatService.isLoadingSuccess);
		assertEquals(server.subCodeOf(WOMAN), UserInfo.getInstance().getSubCode());
		assertEquals("李晓雪", UserInfo.getInstance().getUserName());
		assertTrue(main.findViewById(R.id.main_supei) != null);
	}

	@Test
	public void withoutWifiTheLoginReportsTheInterfaceAddress() {
		signIn(WOMAN);
		// no Wi-Fi address here, so the first non-loopback IPv4 address, if any
		String ip = ComUtil.getLocalIPAddress();
		assertEquals(ip == null ? "0.0.0.0" : ip,
				post(me(), "/comm/getUsrInfo.action").optJSONObject("body").optJSONObject("logInfo").optString("ip"));
	}
}
