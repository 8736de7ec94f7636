/*
 * Tests of UserInfoActivity's profile editing and photo dialog, of the PlaceSelect and
 * UserDateSelect pickers, and of ImageLoad. Profile fields are set through dialogs whose wheels
 * are turned with JobTestBase.turn. Saving posts to the server, and the test waits for UserInfo to
 * be fetched again before checking stored values. The photo test feeds gallery and crop results
 * through ShadowActivity and reads the photo order from UserInfo after each upload, head change
 * and deletion.
 */
package cn.galvalix.tuoguang.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.galvalix.tuoguang.JobTestBase;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.ui.PlaceSelect;
import cn.galvalix.tuoguang.ui.UserDateSelect;
import cn.galvalix.tuoguang.util.ImageLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing the profile (name, birthday, height, place) and the photos. */
public class UserInfoJobTest extends JobTestBase {

	/**
	 * getChildAt counts only laid-out children, so the adapter position is offset by the first
	 * visible one. Both position and id are passed as the position to the item click listener.
	 */
	static void pick(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	@Test
	public void profileChangesReachTheServer() {
		signIn(WOMAN);
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(app, UserInfoActivity.class)).setup().get();
		TextView name = a.findViewById(R.id.name);
		assertEquals("李晓雪", name.getText().toString());
		name.setText("");
		a.findViewById(R.id.height).performClick();
		// Row 30 of the height list is picked. The 170 assertions at the end show the height it
		// stands for after saving.
		pick((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list), 30);
		a.findViewById(R.id.sure).performClick();
		// An empty name stops the save with a toast, while the height just picked stays on screen
		// for the later save.
		assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());

		name.setText("李小雪");
		// birthday: solar 2000-01-01 (the wheels' start), hour wheel down to 午时
		a.findViewById(R.id.birthday).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		turn(d.findViewById(R.id.userinfo_time), 6);
		d.findViewById(R.id.userinfo_date_ok).performClick();
		assertEquals("公历2000年1月1日11时", ((TextView) a.findViewById(R.id.birthday)).getText().toString());
		// place: province wheel to 浙江, city wheel two down
		a.findViewById(R.id.liveplace).performClick();
		d = ShadowDialog.getLatestDialog();
		turn(d.findViewById(R.id.userinfo_bath_place_pro),
				Arrays.asList(a.getResources().getStringArray(R.array.province)).indexOf("浙江"));
		turn(d.findViewById(R.id.userinfo_bath_place_city), 2);
		d.findViewById(R.id.usering_place_ok).performClick();
		assertEquals("浙江-温州", ((TextView) a.findViewById(R.id.liveplace)).getText().toString());

		a.findViewById(R.id.sure).performClick();
		UserInfo u = UserInfo.getInstance();
		// The name is the value changed here, so its return in the refetched profile marks the
		// save as done.
		waitUntil("the profile fetched again", () -> "李小雪".equals(u.getUserName()));
		assertEquals("用户信息更新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(170, u.getHeight());
		assertEquals("浙江-温州", u.getLivePlace());
		assertEquals("20000101110000", u.getBirthday());
		assertEquals("己卯丙子戊午戊午", u.getBaZi());
		assertEquals("170cm", ((TextView) a.findViewById(R.id.height)).getText().toString());
	}

	@Test
	public void photosUploadSetHeadAndDelete() {
		signIn(WOMAN);
		// WoActivity opens the profile with this bundle to show the photos at once
		Intent i = new Intent(app, UserInfoActivity.class).putExtra(UserInfoActivity.USERINFO_PIC, new Bundle());
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		UserInfo u = UserInfo.getInstance();
		waitUntil("the photo list", () -> u.getAllPic() != null && u.getAllPic().size() == 2);
		AdapterView<?> grid = ShadowDialog.getLatestDialog().findViewById(R.id.pic_gridview);
		// Six cells: the two photos and four empty slots.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("2张", ((TextView) a.findViewById(R.id.pic)).getText().toString());
		int oldHead = u.getAllPic().get(0).photoId;

		// an empty cell: gallery pick, then crop, then upload
		pick(grid, 2);
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.IntentForResult gallery = sa.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// receiveResult routes the result to onActivityResult by matching the started intent, and
		// handling it starts the crop.
		sa.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		sa.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(356, 356, Bitmap.Config.ARGB_8888)));
		waitUntil("the uploaded photo", () -> u.getAllPic().size() == 3);
		// The upload appends the new photo at index 2, after the two existing ones.
		int added = u.getAllPic().get(2).photoId;

		// the new photo as head
		pick(grid, 2);
		// Row 0 of the options list sets the tapped photo as head, and row 1 (used below) deletes
		// it.
		pick((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list), 0);
		waitUntil("the new head", () -> u.getAllPic().get(0).photoId == added);
		assertTrue(u.getAllPic().get(0).isAvatar);
		assertTrue(u.getAvatar().endsWith(u.getAllPic().get(0).picName));

		// the old head is now a plain photo: delete it
		assertEquals(oldHead, u.getAllPic().get(1).photoId);
		pick(grid, 1);
		pick((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list), 1);
		waitUntil("the deleted photo gone", () -> u.getAllPic().size() == 2);
		assertTrue(u.getAllPic().stream().noneMatch(p -> p.photoId == oldHead));
		assertEquals("2张", ((TextView) a.findViewById(R.id.pic)).getText().toString());

		// a cell tapped before the photos are handed over is an empty slot, as it shows
		new PictureDialog(a).init();
		pick((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.pic_gridview), 1);
	}

	@Test
	public void placeAndDatePickersOpenAgainAfterClosing() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> got = new ArrayList<>();
		PlaceSelect place = new PlaceSelect(a, R.layout.userinfo_place);
		place.setPlaceSelectListener(got::add);
		UserDateSelect date = new UserDateSelect(a, R.layout.userinfo_date);
		date.setUsetDateSelectClickListener(got::add);
		// Two rounds check that each picker can show again after its dialog closed. Each OK adds
		// one value, so 2 rounds × 2 pickers = 4.
		for (int i = 0; i < 2; i++) {
			place.showSelectDialog();
			ShadowDialog.getLatestDialog().findViewById(R.id.usering_place_ok).performClick();
			date.showSelectDialog();
			ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_date_ok).performClick();
		}
		assertEquals(4, got.size());
	}

	@Test
	public void aPhotoIsLoadedAgainAfterAFailedLoad() {
		List<Integer> got = new ArrayList<>();
		// The handler runs on the main looper and records only each message's what code, in
		// arrival order.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.what);
			}
		};
		// the same file name: first from where the server has none, then from where it has it
		ImageLoad.loadImageItme(app, h, Constants.URL_BASE + "/photos/none/s01_a.png");
		waitUntil("the failed load", () -> got.size() == 1);
		ImageLoad.loadImageItme(app, h, Constants.URL_BASE + "/photos/s01_a.png");
		waitUntil("the second load", () -> got.size() == 2);
		// Failure code first, then success, in the order the two loads were made.
		assertEquals(Arrays.asList(ImageLoad.LOAD_FALE, ImageLoad.LOAD_OK), got);
	}
}
