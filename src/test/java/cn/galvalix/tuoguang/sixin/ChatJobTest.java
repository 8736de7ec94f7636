/*
 * Drives the chat screen end to end against the BackendServer that JobTestBase provides. Each test
 * signs in, opens a ChatActivity and then polls its pull-to-refresh list with waitUntil until a
 * row of the expected ChatDataItem view type and text shows up, because rows arrive from the chat
 * socket on other threads. The other party is played by a second raw socket, kept in the field
 * other: connectAs registers it with a heartbeat and waits for SUCCESS, and say then writes one
 * JSON command per line. PickedImages answers the image picker's query, and shownDetails counts
 * the open details dialogs.
 */
package cn.galvalix.tuoguang.sixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvalix.tuoguang.JobTestBase;
import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.main.SuPeiPerson;
import cn.galvalix.tuoguang.server.BackendServer;
import cn.galvalix.tuoguang.supei.SupeiItemDetail;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screen over the backend's chat socket. */
public class ChatJobTest extends JobTestBase {
	/**
	 * The second party's connection; it is null until connectAs runs and is closed by closeOther
	 * after every test, whether the test passed or failed.
	 */
	private Socket other;

	/** The gallery's answer to a pick: the picked file's path in the DATA column. */
	public static class PickedImages extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance from its class, so the test can
		 * only reach it through the class; it must be set before the pick result is delivered.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The uri, projection, selection and sort are all ignored: every query returns exactly
			// one row holding only the DATA column with the current path.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// A fixed type for any uri.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The three write methods do nothing and report no rows changed; nothing in these
			// tests writes to the provider.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void closeOther() throws Exception {
		if (other != null) {
			other.close();
		}
	}

	/** Signs in and opens the chat with the named contact from the 私信 tab. */
	private ChatActivity openChat(String me, String name) {
		// The contacts tab hosts its own activity, so the list is looked up through
		// getCurrentActivity rather than on MainActivity itself.
		MainActivity main = signIn(me);
		main.findViewById(R.id.main_sixin).performClick();
		ListView contacts = (ListView) main.getCurrentActivity().findViewById(R.id.list);
		// The contacts load from the server asynchronously, so the rows are only read once the
		// adapter has at least one.
		waitUntil("the contacts", () -> contacts.getAdapter().getCount() > 0);
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			// getView with no convert view inflates a fresh row just to read its name; the loop
			// does not break, so every row with that name is clicked.
			View row = contacts.getAdapter().getView(i, null, contacts);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				contacts.performItemClick(row, i, 0);
			}
		}
		// reach hands back the ChatActivity that the item click started.
		return reach(ChatActivity.class);
	}

	private static Adapter rows(ChatActivity chat) {
		Adapter a = ((PullToRefreshListView) chat.findViewById(R.id.pull_listview)).getRefreshableView().getAdapter();
		// When the pull-to-refresh list carries header or footer views its adapter is a
		// HeaderViewListAdapter, and unwrapping it keeps positions and view types the chat
		// adapter's own: with one header, wrapped position 1 is inner position 0.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The last row of the given view type showing the given text (null: any), or null. */
	private static View row(ChatActivity chat, int type, String text) {
		Adapter a = rows(chat);
		// Scanning from the end makes the newest matching row win, so a freshly sent or received
		// message is found even if the history holds the same text.
		for (int i = a.getCount() - 1; i >= 0; i--) {
			if (a.getItemViewType(i) != type) {
				continue;
			}
			View v = a.getView(i, null, null);
			TextView t = (TextView) v.findViewById(R.id.tv_text);
			// Image rows may have no tv_text, so t is null there; a non-null text then matches
			// only rows that have a text view with exactly that content.
			if (text == null || t != null && text.equals(t.getText().toString())) {
				return v;
			}
		}
		return null;
	}

	private static int shownDetails() {
		int n = 0;
		// ShadowDialog keeps every dialog ever shown, so the tests compare this count before and
		// after a click rather than expecting an absolute number.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.greet) != null) {
				n++;
			}
		}
		return n;
	}

	/** Connects to the chat socket as another subscriber, as ChatService does. */
	private void connectAs(String subCode) throws Exception {
		other = new Socket(ChatService.HOST, ChatService.PORT);
		// A 10 s read timeout makes the loop below end with an exception instead of blocking
		// forever if the server never answers.
		other.setSoTimeout(10000);
		say("HTBT", new JSONObject().put("subCode", subCode));
		InputStream in = other.getInputStream();
		StringBuilder got = new StringBuilder();
		// Reads byte by byte, casting each to char, which is enough to spot the ASCII token
		// SUCCESS; it stops at that token or at end of stream (-1), and the assertion shows what
		// did arrive.
		for (int c; got.indexOf("SUCCESS") < 0 && (c = in.read()) >= 0;) {
			got.append((char) c);
		}
		assertTrue(got.toString(), got.indexOf("SUCCESS") >= 0);
	}

	private void say(String cmd, JSONObject data) throws Exception {
		// One command is one JSON object followed by CRLF, such as {"cmd":"TXT","data":{...}} then
		// \r\n, encoded as UTF-8 because contents are Chinese.
		String line = new JSONObject().put("cmd", cmd).put("data", data) + "\r\n";
		other.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
		other.getOutputStream().flush();
	}

	@Test
	public void historySendReceiveAndNoticeInBackground() throws Exception {
		ChatActivity chat = openChat(WOMAN, "刘浩然");
		String me = server.subCodeOf(WOMAN), him = server.subCodeOf(MAN);
		assertEquals("刘浩然", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		// A received image row is the sign that the history has loaded; the text rows are checked
		// only after that.
		waitUntil("the history", () -> row(chat, ChatDataItem.VIEW_Type_Left_Image, null) != null);
		assertTrue(row(chat, ChatDataItem.VIEW_Type_Left_Text, "你好，看了你的资料，很想认识你。") != null);
		assertTrue(row(chat, ChatDataItem.VIEW_Type_Right_Text, "你好呀，谢谢你的招呼。") != null);
		// The history opens with a time row at position 0, ahead of any message.
		assertEquals(ChatDataItem.VIEW_Type_Time, rows(chat).getItemViewType(0));

		// sent text reaches the server and comes back through ChatService into the list
		EditText edit = (EditText) chat.findViewById(R.id.chat_comment);
		edit.setText("好呀，周六下午吧");
		chat.findViewById(R.id.chat_send).performClick();
		// The edit box clears at once on send, while the sent row only appears after the server
		// echoes the message back through ChatService.
		assertEquals("", edit.getText().toString());
		waitUntil("my text", () -> row(chat, ChatDataItem.VIEW_Type_Right_Text, "好呀，周六下午吧") != null);

		// 刘浩然 answers from his own connection
		connectAs(him);
		// src is the other party and dst the signed-in user, so the server routes it to the chat's
		// connection and it shows on the left.
		say("TXT", new JSONObject().put("src", him).put("dst", me).put("content", "那就周六见"));
		waitUntil("his text", () -> row(chat, ChatDataItem.VIEW_Type_Left_Text, "那就周六见") != null);
		Adapter a = rows(chat);
		// The new message is appended at the end of the list.
		assertEquals(ChatDataItem.VIEW_Type_Left_Text, a.getItemViewType(a.getCount() - 1));
		// a text longer than one read of the socket arrives whole
		String plan = "周六上午先去爬山，下午再去看展览。".repeat(100);
		say("TXT", new JSONObject().put("src", him).put("dst", me).put("content", plan));
		waitUntil("his long text", () -> row(chat, ChatDataItem.VIEW_Type_Left_Text, plan) != null);

		// in the background a message raises a notice that opens the app; the running ChatService
		// ranks the process as a service then (in the foreground Robolectric reports IMPORTANCE_FOREGROUND)
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Messages received while in the foreground have raised no notification so far.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo();
		away.processName = app.getPackageName();
		away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		// Reporting the app's only process as IMPORTANCE_SERVICE makes the app judge itself to be
		// in the background for the next message.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(away));
		say("TXT", new JSONObject().put("src", him).put("dst", me).put("content", "在吗？"));
		waitUntil("the notice", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		// The notice's content intent targets LoadingActivity, not ChatActivity.
		assertEquals(LoadingActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sendPickedImageViewItFullCopyTextAndOpenTheHead() throws Exception {
		ChatActivity chat = openChat(WOMAN, "刘浩然");
		waitUntil("the history", () -> row(chat, ChatDataItem.VIEW_Type_Left_Image, null) != null);

		// the gallery hands back a picked image; it goes over the socket and comes back as my image
		File picked = File.createTempFile("picked", ".png");
		picked.deleteOnExit();
		// The fixture image is copied to a temp file so the app gets a real path to read, and
		// deleteOnExit removes it afterwards.
		Files.copy(new File("stubs/server/data/photos/s01_a.png").toPath(), picked.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		PickedImages.path = picked.getPath();
		// The authority picked.images matches the content uri handed back as the pick result
		// below.
		Robolectric.setupContentProvider(PickedImages.class, "picked.images");
		chat.findViewById(R.id.chat_pic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// receiveResult delivers the result to the chat, which resolves the uri through
		// PickedImages and gets the temp file's path.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picked.images/1")));
		// The toast appears immediately, while the image row only comes back after the round trip
		// over the socket.
		assertEquals("图片发送中。。。", ShadowToast.getTextOfLatestToast());
		waitUntil("my image", () -> row(chat, ChatDataItem.VIEW_Type_Right_Image, null) != null);

		// an image opens full screen, a tap closes it
		row(chat, ChatDataItem.VIEW_Type_Left_Image, null).findViewById(R.id.tv_image).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		View shown = full.findViewById(android.R.id.content);
		// The full-screen dialog's content view holds the image as its first child, and tapping
		// that image dismisses the dialog.
		ImageView image = (ImageView) ((android.view.ViewGroup) shown).getChildAt(0);
		image.performClick();
		assertFalse(full.isShowing());

		// a long press copies a text
		View text = row(chat, ChatDataItem.VIEW_Type_Left_Text, "周末有空一起去看展览吗？");
		text.findViewById(R.id.tv_text).performLongClick();
		assertEquals("内容已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("周末有空一起去看展览吗？", clip.getText().toString());

		// his head opens his details; my own head opens nothing
		int before = shownDetails();
		row(chat, ChatDataItem.VIEW_Type_Right_Text, null).findViewById(R.id.tv_head).performClick();
		assertEquals(before, shownDetails());
		text.findViewById(R.id.tv_head).performClick();
		assertEquals(before + 1, shownDetails());
		TextView name = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name);
		assertTrue(name.getText().toString().startsWith("刘浩然"));
	}

	/** The chat server is unreachable when the network changes; chat connects again once it is back. */
	@Test
	public void chatConnectsAgainOnceTheServerIsBack() throws Exception {
		ChatActivity chat = openChat(WOMAN, "刘浩然");
		String me = server.subCodeOf(WOMAN), him = server.subCodeOf(MAN);
		// With the server stopped, the connectivity broadcast makes the chat try to connect while
		// nothing is listening.
		server.stop();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A wall-clock deadline 1 s ahead gives that attempt time to fail before the server comes
		// back.
		long tried = System.currentTimeMillis() + 1000;
		waitUntil("the reconnect while the server is down", () -> System.currentTimeMillis() > tried);
		server = BackendServer.start();
		connectAs(him);
		say("TXT", new JSONObject().put("src", him).put("dst", me).put("content", "网络好了吗？"));
		// His text can only reach the list if the chat connected again to the new server by
		// itself.
		waitUntil("his text", () -> row(chat, ChatDataItem.VIEW_Type_Left_Text, "网络好了吗？") != null);
	}

	/** A chat opened from a greet holds a plain SuPeiPerson; the head still opens the details. */
	@Test
	public void chatOpenedFromAGreetOpensTheDetailsOnTheHead() throws Exception {
		String her = "13800000003", his = server.subCodeOf("13800000006");
		server.setRole(her, "DPL", true);
		MainActivity main = signIn(her);
		SuPeiPerson person = null;
		// The contact list is read straight from the server; person stays null if no contact
		// carries his subCode.
		JSONArray contacts = post(me(), "/message/queryContacts.action").getJSONArray("body");
		for (int i = 0; i < contacts.length(); i++) {
			if (his.equals(contacts.getJSONObject(i).getString("subCode"))) {
				person = new SuPeiPerson(contacts.getJSONObject(i));
			}
		}
		// TAG2 is the tab activity the details view is built on; clicking greet in the details
		// dialog opens the chat.
		Activity supei = main.getLocalActivityManager().getActivity("TAG2");
		new SupeiItemDetail(supei).initDetailView(person);
		ShadowDialog.getLatestDialog().findViewById(R.id.greet).performClick();
		ChatActivity chat = reach(ChatActivity.class);
		// assertSame on the class rules out any subclass: the chat must hold exactly a
		// SuPeiPerson.
		assertSame(SuPeiPerson.class, ChatActivity.mSiXinPerson.getClass());

		waitUntil("the history", () -> row(chat, ChatDataItem.VIEW_Type_Left_Text, "我们都在广州，有机会一起喝杯茶吧。") != null);
		int before = shownDetails();
		row(chat, ChatDataItem.VIEW_Type_Left_Text, null).findViewById(R.id.tv_head).performClick();
		assertEquals(before + 1, shownDetails());
		TextView name = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name);
		assertTrue(name.getText().toString().startsWith("赵子轩"));
	}
}
