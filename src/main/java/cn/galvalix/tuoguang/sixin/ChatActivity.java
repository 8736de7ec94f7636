/*
 * Shows one private conversation. It loads stored messages for the partner code passed in the
 * launch bundle, lists them by view type, and sends typed text or a gallery image through
 * ChatMessage. The HTTP reply handler and the broadcast receiver refresh the screen the same way:
 * they reread every message for mSubCode from local storage, swap that list into allMessage,
 * notify the adapter and scroll to the bottom. onCreate must run initView before getPassMessage,
 * because the reply handler uses the adapter and list view that initView creates. The receiver is
 * registered in onResume and unregistered in onDestroy.
 */
package cn.galvalix.tuoguang.sixin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.AnimateFirstDisplayListener;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.main.SuPeiPerson;
import cn.galvalix.tuoguang.supei.SupeiItemDetail;
import cn.galvalix.tuoguang.ui.ChatItemView;
import cn.galvalix.tuoguang.ui.ChatItemView.ChatItemViewClickListener;
import cn.galvalix.tuoguang.ui.FullScreenDialog;
import cn.galvalix.tuoguang.util.HttpHandler;
import cn.galvalix.tuoguang.util.HttpResult;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	public static final String TAG = "ChatActivity";
	
	/**
	 * Intent extra key for a Bundle holding subCode, subName and avatar; onCreate reads all three
	 * from it.
	 */
	public static final String ChatPersonInfo = "ChatPersonInfo";
	
	/**
	 * Read by clickHead and cleared in onDestroy. A SiXinPerson may be the assistant, whose head
	 * opens nothing.
	 */
	public static SuPeiPerson mSiXinPerson = null;
	
	private static final int HANDLE_CODE_PASS = 1;
	
	/**
	 * The partner's code. It is sent as destSubCode, used as the target for text and image sends,
	 * and passed as the talker when messages are reread.
	 */
	private String mSubCode = null;
	private String mSubName = null;
	/**
	 * The partner's avatar, shown on left-side rows; right-side rows use the signed-in user's
	 * avatar instead.
	 */
	private String mAvatar = null;
	private PullToRefreshListView  vPullToRefreshListView = null;
	private ListView vChatList = null;
	private ChatListAdapter mChatAdapter;
	/**
	 * Backing list for the adapter. Each refresh replaces the whole list instead of editing it.
	 * The adapter reads this field on every call, so it sees the new list after
	 * notifyDataSetChanged.
	 */
	private ArrayList<ChatDataItem> allMessage = null;
	
	/**
	 * Last page requested. getPassMessage raises it before sending, so the first request asks for
	 * page 1.
	 */
	private int mChatPageIndex = 0;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private EditText mEditText = null;
	private String mSendText = null;
	
	/**
	 * Receives the queryMessage reply from HttpHandler, with the HTTP status in msg.what and, for
	 * 200, the body text in msg.obj.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HttpStatus.SC_NOT_FOUND:
				// 服务器连接失败
				Toast.makeText(ChatActivity.this,getResources().getString(R.string.internet_fale), Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_OK:
				HttpResult httpResult = new HttpResult(msg.obj.toString());
				// On success the returned items are written to local storage; addChatDataToDB does
				// not read the null second argument.
				if (httpResult.isOK) {
					ChatData.addChatDataToDB(httpResult.JsonBody, null);
				} else {
					Toast.makeText(ChatActivity.this, ErrorCode.getString(httpResult.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;	
			default:
				break;
			}
			// This runs for every status, failures included, so the list always matches what is
			// stored locally.
			allMessage = ChatData.getAllMessage(mSubCode);
			mChatAdapter.notifyDataSetChanged();
			// Scrolls to the newest message, which is last in the list.
			vChatList.setSelection(allMessage.size()-1);
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_chat);
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle bundle = getIntent().getBundleExtra(ChatPersonInfo);
		mSubCode = bundle.getString("subCode");
		mSubName = bundle.getString("subName");
		mAvatar = bundle.getString("avatar");
		mChatPageIndex = 0;
		allMessage = new ArrayList<ChatDataItem>();
		// initView must come first, because the reply to getPassMessage reaches the handler, which
		// uses mChatAdapter and vChatList.
		initView();
		getPassMessage();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		
		title.setText(mSubName);
		mEditText = (EditText) findViewById(R.id.chat_comment);
		vPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		// The pull-to-refresh widget wraps a plain ListView; the adapter and scrolling work on
		// that inner list.
		vChatList = vPullToRefreshListView.getRefreshableView();
		mChatAdapter = new ChatListAdapter();
		vChatList.setAdapter(mChatAdapter);		
		findViewById(R.id.chat_send).setOnClickListener(mSendListener);
		findViewById(R.id.chat_pic).setOnClickListener(mCameraListener);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Asks the server for the next page of messages with this partner, sending the signed-in
	 * user's account, code and login token; the reply goes to handler.
	 */
	private void getPassMessage() {
		mChatPageIndex++;
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
		params.add(new BasicNameValuePair("destSubCode", mSubCode));
		params.add(new BasicNameValuePair("pageIndex", mChatPageIndex + ""));
		new HttpHandler().httpPost(Constants.URL_SIXIN + "/queryMessage.action", params, handler);
	}
	
	private View.OnClickListener mCameraListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens a picker for any image type; the result arrives in onActivityResult under
			// IMAGE_REQUEST_CODE.
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
		}
	};
	
	private OnClickListener mFaceListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
		}
		
	};
	
	private OnClickListener mSendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mSendText = mEditText.getText().toString();
			if (mSendText == null || mSendText.length() == 0) {
				return;
			}
			// Each newline, carriage return and tab gets a backslash in front of it, so each one
			// adds one character to the text.
			mSendText = mSendText.replace("\n", "\\\n");
			mSendText = mSendText.replace("\r", "\\\r");
			mSendText = mSendText.replace("\t", "\\\t");
			
			if (mSendText.length() == 0) {
				return;
			}

			// The limit counts the escaped text: 254 characters that contain 3 newlines become 257
			// and are refused.
			if (mSendText.length() > 256) {
				Toast.makeText(ChatActivity.this, "文字限长256个字符。", Toast.LENGTH_LONG).show();
				return;
			}

			// Nothing here adds to allMessage; the list changes only when the handler or
			// chatMsgReceiver reloads it.
			boolean isSendSuccess = ChatMessage.getInstance().sendText(mSendText, mSubCode);
			if (isSendSuccess) {
				mSendText = null;
				mEditText.setText(mSendText);
			} else {
				Toast.makeText(ChatActivity.this, R.string.internet_fale, Toast.LENGTH_LONG).show();
			}
		}
		
	};
	
	/**
	 * Callbacks from row views. Each receives the row position that getView stored on the
	 * ChatItemView and uses it to index allMessage.
	 */
	private ChatItemViewClickListener mChatItemViewClickListener = new ChatItemViewClickListener() {
		
		@Override
		public void longClickText(int postion) {
			ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ChatDataItem chatDataItem = allMessage.get(postion);
			// Copies the message text to the system clipboard.
			copy.setText(chatDataItem.content);
			Toast.makeText(ChatActivity.this, "内容已复制", Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void clickImage(int postion) {
			ChatDataItem chatDataItem = allMessage.get(postion);
			// Builds a full-screen black view of the image; tapping it dismisses the dialog.
			ImageView _DialogShowView = new ImageView(ChatActivity.this);
			_DialogShowView.setBackgroundColor(Color.BLACK);
			ImageLoader.getInstance().displayImage(Constants.URL_BASE + "/" + chatDataItem.filePath, _DialogShowView,
					MainApplication.getInstance().options, animateFirstListener);

			final FullScreenDialog fullScreenDialog = new FullScreenDialog(ChatActivity.this);
			fullScreenDialog.setContentView(_DialogShowView);

			// A new view has no layout params until it is placed in a parent, so they are read
			// only after setContentView and then widened to fill the dialog.
			ViewGroup.LayoutParams layoutParams = _DialogShowView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

			_DialogShowView.setLayoutParams(layoutParams);
			_DialogShowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fullScreenDialog.dismiss();
				}
			});
			fullScreenDialog.show();
		}
		
		@Override
		public void clickHead(int postion) {
			if (mSiXinPerson != null) {
				if (mSiXinPerson instanceof SiXinPerson && ((SiXinPerson) mSiXinPerson).lianLianXiaoZhuShou) {
					return;
				}
				SupeiItemDetail itemDetail = new SupeiItemDetail(ChatActivity.this);
				itemDetail.initDetailView(mSiXinPerson);
			}
		}
	};
	
	/**
	 * Adapter over allMessage that uses one row layout per view type, so the ListView hands back
	 * only a recycled view of the same type.
	 */
	private class ChatListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public ChatListAdapter() {
			layoutInflater = LayoutInflater.from(ChatActivity.this);
		}

		@Override
		public int getCount() {
			return allMessage.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Together with getViewTypeCount, this lets the list recycle views by type; getView relies
		 * on that when it reuses convertView without checking its layout.
		 */
		@Override
		public int getItemViewType(int position) {
			return allMessage.get(position).getViewType();
		}

		@Override
		public int getViewTypeCount() {
			return ChatDataItem.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatDataItem chatDataItem = allMessage.get(position);
			// Inflates only when no view is recycled, since a recycled view already has the layout
			// for this type.
			if (convertView == null){
				// 0 时间, 1 左图, 2 右图, 3 左文字, 4 右文字
				switch (chatDataItem.getViewType()) {
				case ChatDataItem.VIEW_Type_Time:
					convertView = layoutInflater.inflate(R.layout.chat_item_time, null);
					break;
				case ChatDataItem.VIEW_Type_Left_Image:
					convertView = layoutInflater.inflate(R.layout.chat_item_image_left, null);
					break;
				case ChatDataItem.VIEW_Type_Right_Image:
					convertView = layoutInflater.inflate(R.layout.chat_item_image_right, null);
					break;
				case ChatDataItem.VIEW_Type_Left_Text:
					convertView = layoutInflater.inflate(R.layout.chat_item_text_left, null);
					break;
				case ChatDataItem.VIEW_Type_Right_Text:
					convertView = layoutInflater.inflate(R.layout.chat_item_text_right, null);
					break;
				default:
					break;
				}
			}
			ChatItemView chatItemView = (ChatItemView) convertView;
			chatItemView.setData(chatDataItem);
			chatItemView.setChatItemViewClickListener(mChatItemViewClickListener);
			// Stored so the click callbacks can find the message in allMessage.
			chatItemView.postion = position;
			
			String path = null;
			// Image rows load the picture and then fall through to the matching text case to
			// choose the avatar. Left rows use the partner's avatar and right rows use the
			// signed-in user's.
			switch (chatDataItem.getViewType()) {
			case ChatDataItem.VIEW_Type_Left_Image:
				ImageLoader.getInstance().displayImage(Constants.URL_BASE + "/" + chatDataItem.filePath, chatItemView.vImage,
						MainApplication.getInstance().options, animateFirstListener);
			case ChatDataItem.VIEW_Type_Left_Text:
				path = mAvatar;
				break;
			case ChatDataItem.VIEW_Type_Right_Image:
				ImageLoader.getInstance().displayImage(Constants.URL_BASE + "/" + chatDataItem.filePath, chatItemView.vImage,
						MainApplication.getInstance().options, animateFirstListener);
			case ChatDataItem.VIEW_Type_Right_Text:
				path = UserInfo.getInstance().getAvatar();
				break;
			default:
				break;
			}
			
		
			// Skipped when the row's layout has no head view.
			if (chatItemView.vHead != null) {
				ImageLoader.getInstance().displayImage(path, chatItemView.vHead,
						MainApplication.getInstance().options, animateFirstListener);
			}
			
			return convertView;
		}
	}
	
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick sends nothing.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// getData is the content URI of the chosen image.
				sendPickedImage(data.getData());
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the picked image to mSubCode right away. The success toast only means the send has
	 * started. Any exception is printed and shown as a failed send.
	 */
	public void sendPickedImage(Uri uri) {
		try {
			// Turns the content URI into a file path before passing it to ChatMessage.
			String pic = getAbsoluteImagePath(uri);
			boolean isSuccess = ChatMessage.getInstance().sendImage(mSubCode, pic);
			if (!isSuccess) {
				Toast.makeText(ChatActivity.this, "发送图片失败", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ChatActivity.this, "图片发送中。。。", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ChatActivity.this, "发送图片失败", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Reads the file path of a MediaStore content URI from its DATA column, taking the first row.
	 * Returns null when the query gives no cursor. managedQuery leaves the cursor's lifecycle to
	 * the activity.
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}
	
	/**
	 * Fires on the "com.tian.chat" broadcast and reloads the list the same way the HTTP handler
	 * does.
	 */
	private BroadcastReceiver chatMsgReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	allMessage = ChatData.getAllMessage(mSubCode);
    		mChatAdapter.notifyDataSetChanged();
    		vChatList.setSelection(allMessage.size()-1);
        }};
	
	@Override
	protected void onResume() {
		// Registers the receiver each time the screen comes to the front and reports the resume to
		// analytics.
		super.onResume();
		IntentFilter filter = new IntentFilter();  
        filter.addAction("com.tian.chat");  
        this.registerReceiver(this.chatMsgReceiver, filter); 
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver and clears the static partner, so a later chat screen does not
		// see it.
		unregisterReceiver(chatMsgReceiver);  
		mSiXinPerson = null;
	}
	
	/**
	 * Stores a text as sent by the signed-in user to mSubCode; body is not read.
	 */
	private void saveTextMessageToDB(String textMessage, JSONObject body) {
		ChatDataItem chatDataItem = new ChatDataItem(UserInfo.getInstance().getSubCode(), mSubCode, 0, "T", textMessage, null, true, ChatDataItem.ChatType.ChatType_Text);
		MainApplication.getInstance().insertChatItem(chatDataItem);
	}

}
