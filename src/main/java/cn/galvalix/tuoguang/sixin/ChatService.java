/*
 * Keeps one TCP connection to the chat server and bridges it to the rest of the app.
 * InitSocketThread connects; ReadThread splits the incoming byte stream into JSON values and hands
 * each one to setGetMessage. A 30-second heartbeat on a dedicated handler thread also detects
 * failures: a failed send tears the connection down and starts a new connect. Outgoing messages
 * arrive through ChatMessage. Images take two steps: a BIN header first, then the raw file bytes
 * once the server answers SUCREQ, after which the socket is rebuilt. Incoming TXT and BIN messages
 * are stored through MainApplication, broadcast as "com.tian.chat", and raise a notification when
 * the app is not visible.
 */
package cn.galvalix.tuoguang.sixin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.util.ImageLoad;
import cn.galvalix.tuoguang.util.TLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class ChatService extends Service implements ChatMessage.ChatSend {
	private static final String TAG = "ChatService";
	public static final String HOST = Constants.getIP();
	public static final int PORT = 18888;
	/**
	 * When the server replies with this token, isLoadingSuccess is set; connectivity changes only
	 * reset the socket after that.
	 */
	private static final String SUCCESS = "SUCCESS";
	private static final String SUCREQ = "SUCREQ";
	public static final String CHAT_ACTION = "cn.galvalix.tuoguang.chat";
	/**
	 * 30 * 1000 ms, so one heartbeat every 30 seconds.
	 */
	private static final long HEART_BEAT_RATE = 30 * 1000;

	private WeakReference<Socket> mSocket;
	private ReadThread mReadThread;
	// runs on its own thread (started in onCreate): Android forbids socket writes on the main thread
	private Handler mHandler;
	/**
	 * Static and reset in onCreate, so it reflects only the current service instance's handshake.
	 */
	public static boolean isLoadingSuccess = false;
	public static ArrayList<String> mAllSenderImage = new ArrayList<String>();
	/**
	 * The runnable reposts itself after every send, whether or not the send worked. Every
	 * reconnect path removes it first, because initSocket posts it again; without the removal, two
	 * chains would run.
	 */
	private Runnable heartBeatRunnable = new Runnable() {

		@Override
		public void run() {
			sendHeart();
			mHandler.postDelayed(this, HEART_BEAT_RATE);
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
	public static void main(String[] args) {
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		TLog.e("ChatService", "onCreate");
		isLoadingSuccess = false;
		// From here on, ChatMessage sends are routed to this service.
		ChatMessage.getInstance().setChatSend(this);
		HandlerThread heartThread = new HandlerThread(TAG);
		heartThread.start();
		// The handler must exist before InitSocketThread starts, because initSocket posts the
		// heartbeat onto it.
		mHandler = new Handler(heartThread.getLooper());
		new InitSocketThread().start();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (isLoadingSuccess)
					reSetSocket();
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering the receiver and ChatSend first stops new resets and sends from arriving.
		// The heartbeat is removed before the socket is closed so it cannot start a reconnect, and
		// the looper is quit last.
		unregisterReceiver(mReceiver);
		ChatMessage.getInstance().setChatSend(null);
		mHandler.removeCallbacks(heartBeatRunnable);
		if (mReadThread != null)
			mReadThread.release();
		releaseLastSocket(mSocket);
		mHandler.getLooper().quit();
	}

	class InitSocketThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Connects off both the main thread and the handler thread, because the Socket
			// constructor blocks until it connects or fails.
			initSocket();
		}
	};

	/**
	 * Runs on the handler thread as the "HTBT" command. With no logged-in subCode nothing is sent
	 * and no reconnect happens, but the runnable still reschedules itself.
	 */
	private void sendHeart() {
		String subCode = UserInfo.getInstance().getSubCode();
		String msg;
		if (subCode == null) {
			TLog.e(TAG, "subCode == null");
		} else {

			try {
				JSONObject data = new JSONObject();
				data.put("subCode", subCode);
				msg = buildCommand("HTBT", data);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			boolean isSuccess = sendMsg(msg);
			// A failed write is treated as a broken connection: the heartbeat, the reader and the
			// socket are all stopped before a fresh connect, and the new connection restarts the
			// heartbeat.
			if (!isSuccess) {

				mHandler.removeCallbacks(heartBeatRunnable);
				if (mReadThread != null)
					mReadThread.release();
				releaseLastSocket(mSocket);
				new InitSocketThread().start();
			}
		}

	}

	private void initSocket() {
		try {
			TLog.e(TAG, "initSocket");
			Socket so = new Socket(HOST, PORT);
			mSocket = new WeakReference<Socket>(so);

			// The reader holds the Socket for as long as it runs, and the first heartbeat goes out
			// immediately after connecting.
			mReadThread = new ReadThread(so);
			mReadThread.start();
			mHandler.post(heartBeatRunnable);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			// try again later: the heartbeat's failed send connects anew
			mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
		} catch (IOException e1) {
			e1.printStackTrace();
			mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
		}
	}

	/**
	 * The parameter shadows the field. If the reference has been cleared, get() yields null and
	 * the general catch swallows the failure, so the release does nothing.
	 */
	private void releaseLastSocket(WeakReference<Socket> mSocket) {
		if (mSocket != null) {
			try {
				Socket sk = mSocket.get();
				if (!sk.isClosed()) {
					sk.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e){
				
			}
		}
	}

	class ReadThread extends Thread {
		private WeakReference<Socket> mWeakSocket;
		/**
		 * Cleared by release so the loop stops at its next check; release also closes the socket,
		 * which ends a blocked read with an IOException.
		 */
		private boolean isStart = true;

		public ReadThread(Socket socket) {
			mWeakSocket = new WeakReference<Socket>(socket);
		}

		public void release() {
			isStart = false;
			releaseLastSocket(mWeakSocket);
		}

		@Override
		public void run() {
			Socket socket = mWeakSocket.get();
			if (socket != null) {
				try {
					InputStream is = socket.getInputStream();
					byte[] buffer = new byte[1024 * 4];
					int length = 0;
					// messages come back to back with no separator: keep the bytes until they end whole messages
					ByteArrayOutputStream rest = new ByteArrayOutputStream();

					while (!socket.isClosed() && !socket.isInputShutdown()
							&& isStart) {
						if ((length = is.read(buffer)) != -1) {
							if (length > 0) {
								rest.write(buffer, 0, length);
								// Everything buffered is parsed again on each read. For example,
								// '{"cmd":"TXT",...}{"cmd' yields one complete value and then
								// throws on the partial one, so continue keeps all of the bytes,
								// including the complete message, until the rest arrives. Bare
								// tokens such as SUCCESS come out of nextValue as plain strings.
								String message = rest.toString().trim();
								ArrayList<String> messages = new ArrayList<String>();
								try {
									for (JSONTokener tokener = new JSONTokener(message); tokener.more();)
										messages.add(String.valueOf(tokener.nextValue()));
								} catch (JSONException e) {
									continue;
								}
								// The buffer is cleared only after the whole text has parsed, so
								// no partial message is lost.
								rest.reset();
								for (String one : messages)
									setGetMessage(one);
							}
						} else {
							// End of stream ends the thread; reconnecting is left to the next
							// failed heartbeat.
							break;
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}

	}

	/**
	 * Called from the main thread, the write is moved to the handler thread and this call waits;
	 * inside that task sendMsg is no longer on the main thread, so it takes the socket path. Every
	 * message ends with "\r\n". It returns false when there is no socket, the socket is closed,
	 * the post fails, or the write throws.
	 */
	public boolean sendMsg(String msg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			final String text = msg;
			// the chat screen sends from the main thread: the write runs on mHandler's thread, and this waits for it
			FutureTask<Boolean> send = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return sendMsg(text);
				}
			});
			try {
				return mHandler.post(send) && send.get();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		if (mSocket != null) {
			Socket soc = mSocket.get();
			if (soc != null) {
				try {
					if (!soc.isClosed() && !soc.isOutputShutdown()) {
						OutputStream os = soc.getOutputStream();
						msg += "\r\n";
						TLog.e(TAG, "Send Msg : " + msg);
						os.write(msg.getBytes());
						os.flush();
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	@Override
	public boolean sendText(String content, String toSubCode) {
		String msg;
		try {
			JSONObject data = new JSONObject();
			// String.valueOf turns a null subCode, destination or content into the text "null"
			// instead of failing.
			data.put("src", String.valueOf(UserInfo.getInstance().getSubCode()));
			data.put("dst", String.valueOf(toSubCode));
			data.put("content", String.valueOf(content));
			msg = buildCommand("TXT", data);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return sendMsg(msg);
	}

	/**
	 * Every outgoing message uses the envelope {"cmd": cmd, "data": data}.
	 */
	private static String buildCommand(String cmd, JSONObject data)
			throws JSONException {
		JSONObject command = new JSONObject();
		command.put("cmd", cmd);
		command.put("data", data);
		return command.toString();
	}

	@Override
	public boolean sendImage(String toSubCode, String paht) {
		if (mSocket != null) {
			if (mSocket.get() != null) {
				mImageFilePath = paht;

				String msg;
				try {
					JSONObject data = new JSONObject();
					data.put("src", String.valueOf(UserInfo.getInstance().getSubCode()));
					data.put("dst", String.valueOf(toSubCode));
					data.put("postfix", ".jpg");
					msg = buildCommand("BIN", data);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}

				return sendMsg(msg);
			}
		}

		return false;
	}

	private String mImageFilePath = null;

	/**
	 * Runs on ReadThread, called from setGetMessage. The file is streamed in 1 KB chunks, and
	 * shutdownOutput then marks the end of the image data. A half-closed socket cannot send again,
	 * so reSetSocket opens a new one.
	 */
	private void sendImage() {
		if (mImageFilePath != null) {
			Socket soc = mSocket.get();

			try {
				if (!soc.isClosed() && !soc.isOutputShutdown()) {
					File fileImage = ImageLoad.getFileImage(this,
							mImageFilePath);
					byte[] buf = new byte[1024];

					int len;

					try (FileInputStream in = new FileInputStream(fileImage)) {
						OutputStream out = soc.getOutputStream();
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						out.flush();
					}
					soc.shutdownOutput();
					reSetSocket();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean sendVoice(String toSubCode, String voiceFile) {
		// Voice sending is not supported; it always reports failure.
		return false;
	}

	private void setGetMessage(String msg) {
		TLog.e(TAG, "GetMessage : " + msg);

		// SUCREQ means the server is ready to receive the pending image bytes
		if (msg.equals(SUCCESS)) {
			isLoadingSuccess = true;
		} else if (msg.equals(SUCREQ)) {
			sendImage();
		} else {
			setMessage(msg);
		}
	}

	private void setMessage(String str) {
		// The check runs before parsing, so while the app is not visible, every message other than
		// SUCCESS or SUCREQ raises a notification.
		if (isBackground(this)) {
			showNotification();
		}

		try {
			JSONObject jsonObject = new JSONObject(str);
			String cmd = jsonObject.getString("cmd");
			JSONObject data = jsonObject.getJSONObject("data");
			// A missing cmd, data or senderSubCode throws here, and the message is dropped after
			// the stack trace is printed.
			String senderSubCode = data.getString("senderSubCode");

			if (cmd.equals("TXT")) {
				MainApplication.getInstance().insertChatItem(data);
				Intent intent = new Intent("com.tian.chat");
				Bundle bundle = new Bundle();
				bundle.putInt(ChatDataItem.MESSAGE_TYPE, ChatDataItem.MESSAGE_Text_Int);
				bundle.putString(ChatDataItem.MESSAGE_SENDER_SUBCODE,
						senderSubCode);
				// The optional top-level "type" and "messageType" default to "M" and "N"; only TXT
				// broadcasts carry them.
				bundle.putString(ChatDataItem.MESSAGE_FIRST, jsonObject.optString("type", ChatDataItem.MESSAGE_FIRST_SIXIN));
				bundle.putString(ChatDataItem.MESSAGE_SIXIN_TYPE, jsonObject.optString("messageType"
						, ChatDataItem.MESSAGE_SIXIN_TYPE_NORMALE));
				intent.putExtra("chat_content", bundle);
				this.sendBroadcast(intent);
			} else if (cmd.equals("BIN")) {
				MainApplication.getInstance().insertChatItem(data);
				Intent intent = new Intent("com.tian.chat");
				Bundle bundle = new Bundle();
				bundle.putInt(ChatDataItem.MESSAGE_TYPE, ChatDataItem.MESSAGE_Image_Int);
				bundle.putString(ChatDataItem.MESSAGE_SENDER_SUBCODE,
						senderSubCode);
				intent.putExtra("chat_content", bundle);
				this.sendBroadcast(intent);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closing at once unblocks ReadThread's read. The rest of the teardown and the new connect run
	 * on the handler thread, so they are serialized with the heartbeat.
	 */
	private void reSetSocket() {
		Socket soc = mSocket.get();
		if (soc != null) {
			try {
				soc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		try {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mHandler.removeCallbacks(heartBeatRunnable);
					mReadThread.release();
					releaseLastSocket(mSocket);
					new InitSocketThread().start();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A higher importance number means a less important process, so anything above
	 * IMPORTANCE_VISIBLE counts as background. If the app's process is not in the list, the result
	 * is false.
	 */
	public static boolean isBackground(Context context) {

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		for (RunningAppProcessInfo appProcess : appProcesses) {

			if (appProcess.processName.equals(context.getPackageName())) {

				if (appProcess.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE) {

					return true;

				} else {

					return false;

				}

			}

		}

		return false;

	}
	
	/**
	 * Uses R.string.app_name as both the request code and the notification id, so each new message
	 * replaces the previous notification instead of adding another; tapping it opens
	 * LoadingActivity.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification() {

		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification n = new Notification(R.drawable.ic_launcher, "您有新的消息。" ,System.currentTimeMillis());
	    n.flags = Notification.FLAG_AUTO_CANCEL;
	    
	    Intent i = new Intent(this, LoadingActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    PendingIntent contentIntent = PendingIntent.getActivity(this,
				R.string.app_name, i,PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    n.setLatestEventInfo(this, "您有新的消息。", "您有新的私信消息！", contentIntent);
	    n.sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		nm.notify(R.string.app_name, n);

	}

}
