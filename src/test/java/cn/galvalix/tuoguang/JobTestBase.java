package cn.galvalix.tuoguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.galvalix.tuoguang.RegisterActivity.LoginType;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.server.BackendServer;
import cn.galvalix.tuoguang.util.Tools;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as Android starts it (MainApplication from the manifest), the backend replacement in
 * this process, and the page in the WebView stand-in. Seeded accounts use the password "123456".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected static final String WOMAN = "13800000001", MAN = "13800000005", PASSWORD = "123456";
	protected BackendServer server;
	protected MainApplication app;

	// Several checkouts on one machine share the backend's ports: one test at a time holds them.
	private static java.nio.channels.FileChannel portsLock;

	@Before
	public void startBackend() throws Exception {
		portsLock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "tuoguang-ports.lock"),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
		portsLock.lock();
		server = BackendServer.start();
		app = MainApplication.getInstance();
		// LoadingActivity opens the chat DB first whenever the app starts
		app.openChatDB();
	}

	@After
	public void stopBackend() throws Exception {
		if (server != null) {
			server.stop();
		}
		portsLock.close();
	}

	/** Runs the main looper with the clock moving on, and starts the services the app asked for. */
	protected void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				try {
					Robolectric.buildService(Class.forName(service.getComponent().getClassName())
							.asSubclass(android.app.Service.class), service).create().startCommand(0, 0);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the app starts an activity of the class, and returns its intent unbuilt. */
	protected Intent started(Class<?> cls) {
		Intent[] next = new Intent[1];
		waitUntil(cls.getSimpleName(), () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
				next[0] = i;
			}
			return next[0] != null;
		});
		return next[0];
	}

	/** Waits for the app to start the given activity and builds it as Android would. */
	protected <T extends Activity> T reach(Class<T> cls) {
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/** A saved mobile login, as MobileLoginActivity leaves it. */
	protected void saveMobileLogin(String mobile) {
		UserInfo.getInstance().saveLoginType(app, LoginType.Login_Mobile);
		UserInfo.getInstance().saveMobileNO(app, mobile);
		UserInfo.getInstance().saveMobilePassword(app, Tools.getMD5(PASSWORD));
	}

	/** Starts the launcher with a saved login and waits until the main tabs are up. */
	protected cn.galvalix.tuoguang.main.MainActivity signIn(String mobile) {
		saveMobileLogin(mobile);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		cn.galvalix.tuoguang.main.MainActivity main = reach(cn.galvalix.tuoguang.main.MainActivity.class);
		assertNotNull(UserInfo.getInstance().getLoginToken());
		return main;
	}

	protected static void assertStarted(Class<?> cls, Intent intent) {
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}
}
