package cn.galvalix.tuoguang.testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for TabActivity's child-activity host (LocalActivityManager), which Robolectric cannot
 * run: each tab's activity is built as Robolectric builds activities, with the tab activity as its
 * parent, and its window handed to the TabHost; the tab shown is resumed while the parent is, the
 * one left is paused. Robolectric's own TabHost, TabSpec, TabActivity and ActivityGroup shadows
 * launch no tab content, so the nested shadows below let the real classes run. All are registered
 * with shadows= in robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {
	@RealObject
	private LocalActivityManager real;
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private ActivityController<? extends Activity> current;
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// An id that was already started keeps its activity and ignores the new intent.
		// LocalActivityManager restarts it when the intent differs, or calls onNewIntent for
		// single-top.
		ActivityController<? extends Activity> next = children.get(id);
		if (next == null) {
			try {
				next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			next.create();
			ReflectionHelpers.setField(next.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
			next.start().postCreate(null);
			children.put(id, next);
		}
		if (next != current && resumed) {
			if (current != null) {
				current.pause();
			}
			next.resume();
		}
		current = next;
		return next.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null) {
			current.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (resumed && current != null) {
			current.pause();
		}
		resumed = false;
	}

	/**
	 * This body is empty, so child activities are never stopped here, while LocalActivityManager
	 * stops them all.
	 */
	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> child : children.values()) {
			child.stop().destroy();
		}
		children.clear();
		current = null;
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}
}
