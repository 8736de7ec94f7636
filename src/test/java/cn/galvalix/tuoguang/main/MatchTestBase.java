/*
 * Shared helpers for the match and me tab tests, built on JobTestBase. After every test it clears
 * the static location fields. It reads grid names by inflating each adapter row, switches tabs
 * through MainActivity, and fakes a vertical finger drag. It also registers extra members by
 * hand-building a multipart request, and sends a second, signed-in request only when a place is
 * given.
 */
package cn.galvalix.tuoguang.main;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvalix.tuoguang.JobTestBase;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

/** Helpers of the match and me tab tests: the tabs, a finger's pull, and other members' requests. */
abstract class MatchTestBase extends JobTestBase {
	/**
	 * Runs after every test in subclasses, failed ones included, so each test starts with no
	 * location fix.
	 */
	@After
	public void forgetFix() {
		// a location fix is kept in static fields and later logins would send it
		MainApplication.latitude = null;
		MainApplication.lontitude = null;
	}

	/** The names the match grid shows, in order. */
	protected static List<String> names(GridView grid) {
		List<String> out = new ArrayList<String>();
		// The count comes from the adapter, not from laid-out children, and getView with a null
		// convertView inflates a fresh row, so rows are read even when the grid has not been
		// measured.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name)).getText().toString());
		}
		return out;
	}

	/** Taps a tab button and returns the activity MainActivity shows in the tab. */
	protected static <T extends Activity> T tab(MainActivity main, int button, Class<T> cls) {
		main.findViewById(button).performClick();
		// The cast throws ClassCastException when the tab shows another activity, so a wrong tab
		// fails the test at this line.
		return cls.cast(main.getCurrentActivity());
	}

	/** Drags a finger down (pull to reload) or up (next page) over the view. */
	protected static void pull(View view, boolean down) {
		long t = SystemClock.uptimeMillis();
		// Example: for a 500 px high view, up starts at y 490 and steps by -40 eight times to 170.
		// Down starts at 10 and ends at 330.
		float y = down ? 10 : view.getHeight() - 10, step = down ? 40 : -40;
		// All events share the down time t and advance 10 ms each, so the gesture lasts 100 ms at
		// a fixed x of 100.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y + 8 * step, 0));
	}

	/** Registers a member with a photo (no location); a place is then set from their phone. */
	protected static void register(String mobile, String gender, String name, String place) {
		StringBuilder body = new StringBuilder();
		// Field names and values alternate, and the loop below reads them two at a time. The
		// password goes as its MD5 from Tools.getMD5.
		String[] kv = { "username", mobile, "password", Tools.getMD5(PASSWORD), "subname", name, "birthdate", "19950505100000", "gender", gender };
		for (int i = 0; i < kv.length; i += 2) {
			// Each part opens with the boundary tc, which the content type passed to send
			// declares.
			body.append("--tc\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n")
					.append(kv[i + 1]).append("\r\n");
		}
		// The file part has a one-character body. The closing boundary with trailing dashes ends
		// the multipart body.
		body.append("--tc\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n\r\nx\r\n--tc--\r\n");
		try {
			send("/comm/register.action", "multipart/form-data; boundary=tc", body.toString());
		} catch (Exception e) {
			// Checked exceptions from send become an AssertionError, so a failed registration
			// fails the calling test and callers need no throws clause.
			throw new AssertionError(e);
		}
		if (place != null) {
			// The profile change needs a signed-in session, which login(mobile) returns. With a
			// null place no second request is sent.
			post(login(mobile), "/comm/modifySubInfo.action", "subName", name, "livePlace", place);
		}
	}
}
