/*
 * Base for the job tests: it brings up the backend replacement and the app singleton before each
 * test, and stops the backend afterwards. A lock file in the temp directory serializes test runs
 * across processes that would clash on the backend's ports. waitUntil is the single pump
 * everything relies on: each pass advances the main looper, and it creates and destroys the
 * services the app starts or stops. started, reach and signIn build on that pump. post and send
 * let a test act as any member by calling the backend over HTTP, beside the app.
 */
package cn.galvalix.tuoguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.galvalix.tuoguang.RegisterActivity.LoginType;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.server.BackendServer;
import cn.galvalix.tuoguang.util.Tools;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app as Android starts it (MainApplication from the manifest), the backend replacement in
 * this process, and the page in the WebView stand-in. Seeded accounts use the password "123456".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	/**
	 * Seeded account numbers. Every seeded account uses PASSWORD.
	 */
	protected static final String WOMAN = "13800000001", MAN = "13800000005", PASSWORD = "123456";
	protected BackendServer server;
	protected MainApplication app;

	// Several checkouts on one machine share the backend's ports: one test at a time holds them.
	private static java.nio.channels.FileChannel portsLock;
	// the running services, by class name
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void startBackend() throws Exception {
		// The lock file lives in the shared temp directory, so every checkout on the machine opens
		// the same file.
		portsLock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "tuoguang-ports.lock"),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
		// Blocks until no other JVM holds the lock. The lock is released only when the channel is
		// closed in stopBackend.
		portsLock.lock();
		server = BackendServer.start();
		// MainApplication is the instance Robolectric created from the manifest. The backend is
		// already listening before anything in the app can send a request.
		app = MainApplication.getInstance();
		// LoadingActivity opens the chat DB first whenever the app starts
		app.openChatDB();
	}

	@After
	public void stopBackend() throws Exception {
		// The server may be null if start failed in setUp. The lock must still be released below.
		if (server != null) {
			server.stop();
		}
		// Closing the channel releases the lock. This happens after the server stops, so its ports
		// are free before another process takes over.
		portsLock.close();
	}

	/** Runs the main looper with the clock moving on, and starts and stops the services the app asked for. */
	protected void waitUntil(String what, BooleanSupplier done) {
		// A thirty-second limit. When it runs out, the assertion fails the test and names what was
		// awaited.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Stop requests for services this helper never built are taken from the queue and
			// ignored.
			Intent stopped = shadowOf(app).getNextStoppedService();
			if (stopped != null && services.containsKey(stopped.getComponent().getClassName())) {
				services.remove(stopped.getComponent().getClassName()).destroy();
			}
			// Handles at most one start request per pass. A service is created once, and every
			// later start intent only calls startCommand, as on a device.
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				String name = service.getComponent().getClassName();
				if (!services.containsKey(name)) {
					try {
						services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				}
				services.get(name).startCommand(0, 0);
			}
			// The main looper is paused under Robolectric. idleFor moves its clock on by 50 ms so
			// delayed posts run, and the real sleep lets background threads such as HTTP replies
			// make progress.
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
		// A one-slot array, because the lambda can only capture effectively final locals.
		Intent[] next = new Intent[1];
		waitUntil(cls.getSimpleName(), () -> {
			// Each poll takes one started intent off the queue. Intents for other classes are
			// thrown away, so they can no longer be found afterwards.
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
		// The launcher signs in by itself from the saved login. Its controller is not kept.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		cn.galvalix.tuoguang.main.MainActivity main = reach(cn.galvalix.tuoguang.main.MainActivity.class);
		// A login token is present only after the backend accepted the login.
		assertNotNull(UserInfo.getInstance().getLoginToken());
		return main;
	}

	protected static void assertStarted(Class<?> cls, Intent intent) {
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	/** Drags a wheel by the given number of rows (positive: later items), as a finger would. */
	protected static void turn(WheelView wheel, int rows) {
		// Assumes five visible rows. A wheel not yet laid out (height under 5) uses 40 dp instead.
		// Example: height 250 gives 50 per row, and rows 12 moves the finger from 1000 to 400.
		int row = wheel.getHeight() >= 5 ? wheel.getHeight() / 5
				: (int) (40 * wheel.getResources().getDisplayMetrics().density);
		float from = 1000, to = from - rows * row;
		long t = SystemClock.uptimeMillis();
		// Down, move, then up at a fixed x, 50 ms apart, so the wheel sees one drag and not a tap.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/** The signed-in user's credentials as form pairs. */
	protected static String[] me() {
		UserInfo u = UserInfo.getInstance();
		// Key/value pairs in order, the shape post expects for its first argument.
		return new String[] { "acctCode", u.getAcctCode(), "subCode", u.getSubCode(), "loginToken", u.getLoginToken() };
	}

	/** Another member signs in on another phone: their credentials as form pairs. */
	protected static String[] login(String mobile) {
		// Logs in straight against the backend. UserInfo is never touched, so the app's own
		// session is left as it is.
		JSONObject b = post(null, "/comm/login.action", "username", mobile, "password", Tools.getMD5(PASSWORD)).optJSONObject("body");
		return new String[] { "acctCode", b.optString("acctCode"), "subCode", b.optString("subCode"), "loginToken",
				b.optString("loginToken") };
	}

	/** Posts a form as the given member (null: nobody) and returns the whole reply. */
	protected static JSONObject post(String[] who, String action, String... kv) {
		// The dummy "x=" lets every pair be appended with a leading '&'. Example: no member with
		// ("type","TA") gives "x=&type=TA". Only the values are URL-encoded.
		StringBuilder form = new StringBuilder("x=");
		try {
			// The member's credentials go first, then the action's own pairs.
			for (String[] pairs : new String[][] { who == null ? new String[0] : who, kv }) {
				for (int i = 0; i < pairs.length; i += 2) {
					form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
				}
			}
			return new JSONObject(send(action, "application/x-www-form-urlencoded", form.toString()));
		} catch (Exception e) {
			// Any failure, including an odd-length pair list or a reply that is not JSON, becomes
			// an AssertionError.
			throw new AssertionError(e);
		}
	}

	protected static String send(String action, String type, String body) throws Exception {
		// There is no status check: an error status makes getInputStream throw, and post turns
		// that into a test failure.
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_BASE + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
