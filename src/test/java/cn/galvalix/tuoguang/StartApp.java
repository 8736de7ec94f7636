/*
 * Runs the app the way a person would launch it: seeds a saved login, builds the launcher, follows
 * it into the main tabs, and prints every screen it reaches with its visible texts. The texts are
 * gathered depth-first over the decor view, skipping hidden subtrees and empty texts.
 */
package cn.galvalix.tuoguang;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvalix.tuoguang.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): `mvn -B -q test -Dtest=StartApp`. Starts the backend replacement, then the
 * app from its launcher with a seeded account's saved mobile login, and prints each screen it
 * reaches with its visible texts. Not named *Test, so `mvn test` alone does not run it.
 */
public class StartApp extends JobTestBase {

	@Test
	public void start() {
		saveMobileLogin(WOMAN);
		show(Robolectric.buildActivity(LoadingActivity.class).setup().get());
		MainActivity main = reach(MainActivity.class);
		show(main);
		// This wait always ends by time. Three seconds of pumping let the match tab's replies
		// arrive before the screen is printed.
		long end = System.currentTimeMillis() + 3000;
		waitUntil("the match tab's replies", () -> System.currentTimeMillis() > end);
		// The main activity hosts the tabs, and getCurrentActivity gives the one on show.
		show(main.getCurrentActivity());
	}

	private static void show(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("== " + screen.getClass().getName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
