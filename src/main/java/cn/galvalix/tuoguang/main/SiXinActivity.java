/*
 * Shows the private-message contact list. getSiXinList posts the account code, sub code and login
 * token to the contacts action, and the reply comes back to handler on the main thread. The
 * handler replaces mAllSiXinPerson and passes the new list to the adapter. onItemClick reads that
 * same list by position, so the list and the adapter must always be swapped together. The
 * broadcast receiver is registered in onResume and unregistered in onPause, and that pairing must
 * stay balanced.
 */
package cn.galvalix.tuoguang.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.sixin.ChatActivity;
import cn.galvalix.tuoguang.sixin.SiXinAdapter;
import cn.galvalix.tuoguang.sixin.SiXinPerson;
import cn.galvalix.tuoguang.util.HttpHandler;
import cn.galvalix.tuoguang.util.HttpResultArray;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 私信 tab (tab 0 of MainActivity): the contact list from the server. It reloads on every resume
 * and on each "com.tian.chat" broadcast while it is in front; a tap opens the chat.
 */
public class SiXinActivity extends Activity {
	private static final String TAG = "SiXinActivity";

	private ListView vSiXinList = null;
	private SiXinAdapter mSiXinAdapter = null;
	private ArrayList<SiXinPerson> mAllSiXinPerson = new ArrayList<SiXinPerson>();

	/**
	 * The reply body is a JSON array of contacts; it replaces the whole list.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpHandler.HTTP_OK:
				// The message object is parsed as the reply text. On failure, aResultCode picks
				// the toast text through ErrorCode.
				HttpResultArray httpResultArray = new HttpResultArray(msg.obj.toString());
				if (httpResultArray.isOK) {
					mAllSiXinPerson = SiXinPerson.getSiXinPersonByJSONArray(httpResultArray.JsonBody);
					// The adapter receives the new list object instead of updating the old one, so
					// the field and the adapter point to the same instance again.
					mSiXinAdapter.setAllPersion(mAllSiXinPerson);
					mSiXinAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(SiXinActivity.this, ErrorCode.getString(httpResultArray.aResultCode),
							Toast.LENGTH_LONG).show();
				}
				break;
			case HttpHandler.HTTP_ERROR:
				// 服务器连接失败
				Toast.makeText(SiXinActivity.this, R.string.internet_fale, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * A new chat message may change the order and the unread dots, so the list is fetched again.
	 */
	private BroadcastReceiver chatMsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast starts a new request, and every reply replaces the whole list.
			getSiXinList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixin_layout);
		initView();
	}

	private void initView() {
		vSiXinList = (ListView) findViewById(R.id.list);
		mSiXinAdapter = new SiXinAdapter(mAllSiXinPerson, this);
		vSiXinList.setAdapter(mSiXinAdapter);
		vSiXinList.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Opens the chat the way ChatActivity expects: mSiXinPerson holds the SiXinPerson (clickHead
	 * casts it) and the ChatPersonInfo bundle carries subCode, subName and avatar.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Guards against a position taken from a list that was just replaced by a shorter one.
			if (position < 0 || position >= mAllSiXinPerson.size()) {
				return;
			}
			SiXinPerson person = mAllSiXinPerson.get(position);
			// Set as a static field before startActivity so ChatActivity can read it when it
			// starts.
			ChatActivity.mSiXinPerson = person;
			Intent intent = new Intent(SiXinActivity.this, ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("subCode", person.subCode);
			bundle.putString("subName", person.subName);
			bundle.putString("avatar", person.avatar);
			intent.putExtra(ChatActivity.ChatPersonInfo, bundle);
			startActivity(intent);
		}
	};

	/* 获取私信联系人列表 */
	private void getSiXinList() {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
		// A new HttpHandler for each request, as ChatActivity does.
		new HttpHandler().httpPost(Constants.URL_SIXIN + "/queryContacts.action", params, handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is fetched on every resume, including the first one after onCreate.
		getSiXinList();
		// Registered only while in front; onResume reloads anyway when it comes back.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tian.chat");
		registerReceiver(chatMsgReceiver, filter);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this relies on the matching onResume having run.
		unregisterReceiver(chatMsgReceiver);
		MobclickAgent.onPause(this);
	}

}
