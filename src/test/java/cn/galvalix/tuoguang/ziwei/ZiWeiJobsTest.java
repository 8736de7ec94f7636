/*
 * Exercises the marriage chart screen (MarriagePowerActivity), which draws a chart on a PaipanView
 * surface from its own thread, and the private analysis screen (PrivateResolveActivity) for the
 * user and for a partner. The DrawableSurface shadow, installed for the whole class by @Config,
 * replaces SurfaceView's holder so that drawing gets a recording canvas; its static volatile
 * fields are reset by each test and polled with waitUntil. The chart tests read the drawn text
 * back from that canvas, and the analysis tests tap list rows and wait until the answer under a
 * question becomes visible.
 */
package cn.galvalix.tuoguang.ziwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvalix.tuoguang.JobTestBase;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.MingPanData;
import cn.galvalix.tuoguang.data.XingYaoData;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.ui.PaipanView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/** The yearly marriage chart and the private analyses (mine and the partner's). */
@Config(shadows = ZiWeiJobsTest.DrawableSurface.class)
public class ZiWeiJobsTest extends JobTestBase {

	/** Robolectric's surface hands out no canvas; this one gives a recording canvas, as a device gives a real one. */
	@Implements(SurfaceView.class)
	public static class DrawableSurface extends ShadowSurfaceView {
		/**
		 * The last canvas posted; volatile because the drawing thread writes it while the test
		 * thread polls it, and static so each test must clear it first.
		 */
		static volatile Canvas posted;
		// gone: no surface yet, as before surfaceCreated; locker: the last thread that asked for a canvas
		static volatile boolean gone;
		static volatile Thread locker;
		/**
		 * A single holder per shadow, so every getHolder call on the same view returns this
		 * instance.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// The thread is recorded before gone is checked, so even a refused canvas shows
				// that a draw was attempted.
				locker = Thread.currentThread();
				// A fresh Canvas has a ShadowCanvas that records drawText calls for the test to
				// read back.
				return gone ? null : new Canvas();
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// Only the last posted canvas is kept.
				posted = canvas;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	public void marriageChartDrawsTwelvePalacesThenGoesOn() {
		// Cleared here because the static value would otherwise be left over from an earlier test.
		DrawableSurface.posted = null;
		signIn(MAN);
		// as RegisterActivity opens it after the first login
		Bundle from = new Bundle();
		// This extra marks the first-login path, which shows Next and hides Back.
		from.putString(MarriagePowerActivity.ActivityFrom, MarriagePowerActivity.AcrivityFromName);
		MarriagePowerActivity a = Robolectric.buildActivity(MarriagePowerActivity.class,
				new Intent(app, MarriagePowerActivity.class).putExtra("bundle", from)).setup().get();
		waitUntil("the chart drawn", () -> DrawableSurface.posted != null);

		// every palace drawn with its stem-branch and its palace name
		ShadowCanvas canvas = shadowOf(DrawableSurface.posted);
		Set<String> ganZhi = new TreeSet<>(), names = new TreeSet<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			String t = canvas.getDrawnTextEvent(i).text;
			// A two-character text starting with a heavenly stem counts as a stem-branch, and only
			// its branch is kept, so twelve distinct palaces give twelve distinct branches.
			if (t.length() == 2 && "甲乙丙丁戊己庚辛壬癸".indexOf(t.charAt(0)) >= 0) ganZhi.add(t.substring(1));
			if ("命宫兄弟夫妻子女财帛疾厄迁移交友官禄田宅福德父母".contains(t) && t.length() == 2) names.add(t);
		}
		assertEquals(12, ganZhi.size());
		assertEquals(12, names.size());

		// the energy level picks the image and the text of the same level
		int level = 0;
		int[] images = {R.drawable.marriage_energy_1, R.drawable.marriage_energy_2, R.drawable.marriage_energy_3};
		for (int i = 0; i < 3; i++) {
			// The level is the 1-based index of the image resource the drawable was created from;
			// it stays 0 if none matches, and the assertion reports it.
			if (shadowOf(((ImageView) a.findViewById(R.id.marriage_energr)).getDrawable()).getCreatedFromResId() == images[i]) {
				level = i + 1;
			}
		}
		int[] texts = {R.string.marriage_marriage_power_1, R.string.marriage_marriage_power_2, R.string.marriage_marriage_power_3};
		assertTrue("energy level " + level, level >= 1);
		// The text must come from the same index as the image, so texts[level - 1] pairs with
		// images[level - 1].
		assertEquals(a.getString(texts[level - 1]), ((TextView) a.findViewById(R.id.setvip)).getText().toString());

		a.findViewById(R.id.setvip).performClick();
		// Tapping the level text opens ChargeActivity.
		assertStarted(ChargeActivity.class, shadowOf(a).getNextStartedActivity());
		// first login: Next (no Back) goes on to the first-login private analysis, then to the main tabs
		assertEquals(View.GONE, a.findViewById(R.id.back).getVisibility());
		a.findViewById(R.id.next_step).performClick();
		assertTrue(a.isFinishing());
		PrivateResolveActivity p = reach(PrivateResolveActivity.class);
		assertEquals(View.GONE, p.findViewById(R.id.back).getVisibility());
		p.findViewById(R.id.next_step).performClick();
		assertStarted(MainActivity.class, shadowOf(p).getNextStartedActivity());

		// from the Me tab: Back, no Next
		MarriagePowerActivity fromMe = Robolectric.buildActivity(MarriagePowerActivity.class,
				new Intent(app, MarriagePowerActivity.class)).setup().get();
		assertEquals(View.GONE, fromMe.findViewById(R.id.next_step).getVisibility());
		fromMe.findViewById(R.id.back).performClick();
		assertTrue(fromMe.isFinishing());
	}

	@Test
	public void chartReadyBeforeItsSurfaceIsDrawnWhenTheSurfaceComes() throws Exception {
		// Captures any exception thrown on the drawing thread, which would otherwise go unseen by
		// the test thread; the previous handler is restored in finally.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// No surface at first: lockCanvas returns null, as it does before surfaceCreated.
		DrawableSurface.gone = true;
		DrawableSurface.locker = null;
		DrawableSurface.posted = null;
		try {
			signIn(MAN);
			MarriagePowerActivity a = Robolectric.buildActivity(MarriagePowerActivity.class,
					new Intent(app, MarriagePowerActivity.class)).setup().get();
			waitUntil("the chart's draw", () -> DrawableSurface.locker != null);
			// Joining that thread makes sure its attempt on the missing surface has fully ended
			// before the surface appears.
			DrawableSurface.locker.join();
			DrawableSurface.gone = false;
			PaipanView v = a.findViewById(R.id.paipanview);
			// The surface is created by hand, and the already computed chart must then be drawn
			// onto it.
			v.surfaceCreated(v.getHolder());
			waitUntil("the chart drawn", () -> DrawableSurface.posted != null);
			assertNull(crash[0]);
		} finally {
			// Reset so later tests get canvases again.
			DrawableSurface.gone = false;
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void malformedFlowingStarsLeaveThePalacesWithoutThem() {
		MingPanData chart = new MingPanData(2024);
		// An empty string stands for flowing-star data that cannot be read; palace 1 must then get
		// no stars and nothing may throw.
		chart.initXingYao(XingYaoData.XingYaoType.XingYao_LiuYao, "");
		assertEquals(0, chart.getGongWeiData().get(1).getXingYaoDatas().size());
	}

	private ActivityController<PrivateResolveActivity> privateResolve(int type, String taBirthday) {
		Bundle b = new Bundle();
		// type is MY or TA; the partner's birthday is written yyyyMMddHHmmss, so 19920315080000 is
		// 1992-03-15 08:00:00.
		b.putInt(PrivateResolveActivity.SIMI_TYPE, type);
		b.putString(PrivateResolveActivity.TA_Brithday, taBirthday);
		// setup() runs create, start and resume; the controller is returned so a test can later
		// pause, stop and restart the same activity.
		return Robolectric.buildActivity(PrivateResolveActivity.class,
				new Intent(app, PrivateResolveActivity.class).putExtra(PrivateResolveActivity.FROM, b)).setup();
	}

	/** Taps question i and waits until its answer is open under it; returns the answer. */
	private String answer(ListView list, int i) {
		// getChildAt(i) matches position i only while the list is not scrolled, which holds for
		// two questions.
		list.performItemClick(list.getChildAt(i), i, i);
		return opened(list, i);
	}

	/** Waits until the answer to question i is open under it; returns the answer. */
	private String opened(ListView list, int i) {
		View[] row = new View[1];
		waitUntil("the answer", () -> {
			// The row is inflated again on each poll to read its current state, and the
			// one-element array carries it out of the lambda.
			row[0] = list.getAdapter().getView(i, null, list);
			return row[0].findViewById(R.id.simi_detail).getVisibility() == View.VISIBLE;
		});
		return ((TextView) row[0].findViewById(R.id.simi_detail)).getText().toString();
	}

	private static String question(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.simi_question)).getText().toString();
	}

	@Test
	public void myAnalysisOpensUnderTheQuestion() {
		signIn(MAN); // 刘浩然, solar 1989-09-16 10:00: 命宫 in 辰 holds 七杀
		PrivateResolveActivity a = privateResolve(PrivateResolveActivity.MY, null).get();
		ListView list = a.findViewById(R.id.simi_list);
		waitUntil("the questions", () -> list.getAdapter().getCount() == 2);
		assertEquals("我的私密解析", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("我的性格", question(list, 0));
		// the second question tapped just before the first: each answer opens under its own
		list.performItemClick(list.getChildAt(1), 1, 1);
		// prepend + analysis + append
		assertEquals("命宫主星：七杀。你勇敢独立，敢闯敢拼，不服输，喜欢挑战，行动力强但有时过于急躁。", answer(list, 0));
		// Only waits here without tapping: the earlier tap already opened this answer, and a
		// second tap would fold it away.
		assertEquals("夫妻宫主星：武曲。你的婚姻偏重现实，伴侣能干务实；感情表达较少，宜用行动多表达关心。", opened(list, 1));
		// a second tap folds it away
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.simi_detail).getVisibility());
	}

	@Test
	public void partnersAnalysisUsesTheirChartThenPutsMeBack() {
		signIn(MAN);
		// as SupeiItemDetail opens it for 李晓雪, solar 1992-03-15 08:00: 夫妻宫 酉 is empty, 卯 opposite holds 天机
		ActivityController<PrivateResolveActivity> c = privateResolve(PrivateResolveActivity.TA, "19920315080000");
		PrivateResolveActivity a = c.get();
		ListView list = a.findViewById(R.id.simi_list);
		waitUntil("the questions", () -> list.getAdapter().getCount() == 2);
		assertEquals("TA的私密解析", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("TA的婚姻", question(list, 1));
		assertEquals("夫妻宫主星：天机。TA在感情中重视沟通与默契；TA想法多变，需要你多些耐心和安全感。", answer(list, 1));

		// Taking the partner's screen off screen must put the user's own chart back in the page,
		// which getMingGongStar then reports.
		c.pause().stop();
		String[] mine = new String[1];
		app.runJsFunction(1, "javascript:getMingGongStar()", (code, data) -> mine[0] = data);
		waitUntil("the page's answer", () -> mine[0] != null);
		assertTrue(mine[0], mine[0].contains("\"request\":\"七杀\""));
		// back on the screen (home, then return): the partner's chart again
		c.restart().resume();
		// 命宫 亥 holds 天同
		assertEquals("命宫主星：天同。TA温和随性，好相处，爱享受生活；和TA在一起轻松愉快，但要多给TA动力。", answer(list, 0));
	}
}
