package cn.galvalix.tuoguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.sixin.ChatService;

import org.junit.Test;

/** Job 1: auto sign-in from a saved mobile login. */
public class SignInTest extends JobTestBase {

	@Test
	public void savedMobileLoginReachesMainTabs() {
		MainActivity main = signIn(WOMAN);
		assertTrue(ChatService.isLoadingSuccess);
		assertEquals(server.subCodeOf(WOMAN), UserInfo.getInstance().getSubCode());
		assertEquals("李晓雪", UserInfo.getInstance().getUserName());
		assertTrue(main.findViewById(R.id.main_supei) != null);
	}
}
