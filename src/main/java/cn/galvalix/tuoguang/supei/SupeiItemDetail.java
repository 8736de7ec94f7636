/*
 * Shows a full-screen detail dialog for one matched person, with photos, profile text, three index
 * images and a shrinking strip of avatars of people who greeted them. initDetailView must run
 * first: it stores the person, inflates and shows the layout, and connects the buttons to the
 * shared click listener; resetAllInfo then reads the views it created. A greet click posts to the
 * server, and handler marks the person greeted and redraws the panel. getGreetHead fetches greeter
 * avatars into allHeadPic, and a timed handler removes them one at a time.
 */
package cn.galvalix.tuoguang.supei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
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
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.sixin.ChatActivity;
import cn.galvalix.tuoguang.ui.FullScreenDialog;
import cn.galvalix.tuoguang.util.HttpHandler;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpResultArray;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.Tools;
import cn.galvalix.tuoguang.ziwei.PrivateResolveActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no views until initDetailView runs, and mContext must be an Activity because
 * toChargeListener casts it.
 */
public class SupeiItemDetail {
	private View mAllView = null;
	private Context mContext = null;
	private Gallery mGallery = null;
	private View vDismiss = null;
	private SuPeiPerson itemPerson = null;
	private Button vGreet = null;
	private final static String TAG = "SupeiItemDetail";
	/**
	 * The dialog opened by initDetailView; the dismiss click closes this one, not the local
	 * paywall dialog built in the ta_simi case.
	 */
	private FullScreenDialog dialog;

	public SupeiItemDetail(Context context) {
		mContext = context;
	}

	/**
	 * Shared by the dismiss, greet and ta_simi views; itemPerson and dialog are only set by
	 * initDetailView, so no click can be handled before it runs.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dismiss:
				dialog.dismiss();
				break;
			case R.id.greet:
				// The request is sent only while canGreet is true; its reply reaches handler
				// tagged with Handler_Code_Greet.
				if (itemPerson.canGreet)
					HttpTools.getInstance().HttpPost(
							Constants.URL_SUPEI + "/greet.action",
							new String[] { "acctCode", "subCode", "loginToken",
									"destSubCode" },
							new String[] {
									UserInfo.getInstance().getAcctCode(),
									UserInfo.getInstance().getSubCode(),
									UserInfo.getInstance().getLoginToken(),
									itemPerson.subCode }, handler,
							Handler_Code_Greet);
				break;
			// The bundle keys and the value TA must match what PrivateResolveActivity reads.
			case R.id.ta_simi:
				// A user allowed to see TA secrets opens PrivateResolveActivity with the person's
				// birthday; anyone else gets a paywall dialog.
				if (UserInfo.getInstance().canSeeTaSiMi()) {
					Intent intent = new Intent(mContext,
							PrivateResolveActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("SIMI", PrivateResolveActivity.TA);
					bundle.putString("TA_Brithday", itemPerson.birthday);
					intent.putExtra("Bunlde", bundle);
					mContext.startActivity(intent);
				} else {
					final FullScreenDialog dialog = new FullScreenDialog(mContext);
					dialog.setContentView(R.layout.layout_chikan);
					dialog.show();

					dialog.setDismissId(R.id.back);
					ImageView mainImage = (ImageView) dialog
							.findViewById(R.id.main);
					// The picture follows the viewer's own gender, not the shown person's.
					if (!UserInfo.getInstance().isMale()) {
						mainImage.setImageResource(R.drawable.simi_girl);
					} else {
						mainImage.setImageResource(R.drawable.simi_boy);
					}
					// Tapping the picture closes the paywall and opens ChargeActivity.
					mainImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent intent = new Intent(mContext,
									ChargeActivity.class);
							mContext.startActivity(intent);
						}
					});
				}
				break;

			default:
				break;
			}
		}

	};
	/**
	 * Both codes equal 1: the greet post sends Handler_Code_Greet and handleMessage tests
	 * HADNLER_GREET, so changing only one stops the reply from being handled.
	 */
	private final static int HADNLER_GREET = 1;
	private static final int Handler_Code_Greet = 1;
	private ListView mGreetList;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HADNLER_GREET:
				// The message object's string form is parsed as the server result.
				HttpResult ret = new HttpResult(msg.obj.toString());
				if (!ret.isOK) {
					// A failed result whose code is 1043 shows no error and takes the same success
					// path as an OK result.
					if (ret.aResultCode != 1043) {
						Toast.makeText(mContext,
								ErrorCode.getString(ret.aResultCode),
								Toast.LENGTH_LONG).show();
						break;
					}
				}
				Toast.makeText(mContext, "打招呼成功！", Toast.LENGTH_LONG).show();
				// The person is marked greeted and their count is raised locally, then
				// resetAllInfo redraws the info text and button drawable.
				itemPerson.canGreet = false;
				itemPerson.greetNum++;
				resetAllInfo();
				vGreet.setBackgroundResource(R.drawable.dazhaohu);
				// When the person's normal private-message box is full and the viewer is not
				// ZunGui, the kaitong entry is shown even if resetAllInfo just hid it for a VIP
				// viewer.
				if (itemPerson.normalSiXinIsFull) {
					if (!UserInfo.getInstance().isZunGuiEmail())
						mAllView.findViewById(R.id.kaitong).setVisibility(
								View.VISIBLE);
				}
				// ZunGui viewers go straight to chat: the static ChatActivity.mSiXinPerson is set
				// before the start, and the bundle under "ChatPersonInfo" carries subCode, name
				// and avatar.
				if (UserInfo.getInstance().isZunGuiEmail()) {
					ChatActivity.mSiXinPerson = itemPerson;
					Intent intent = new Intent(mContext, ChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("subCode", itemPerson.subCode);
					bundle.putString("subName", itemPerson.subName);
					bundle.putString("avatar", itemPerson.avatar);
					intent.putExtra("ChatPersonInfo", bundle);
					mContext.startActivity(intent);
				}

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Each call builds a new view and dialog; the dialog is shown before the views are looked up,
	 * and resetAllInfo must follow the inflate because it reads mAllView.
	 */
	public void initDetailView(SuPeiPerson data) {
		itemPerson = data;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mAllView = inflater.inflate(R.layout.supei_item_detail, null);
		dialog = new FullScreenDialog(mContext);
		dialog.setContentView(mAllView);
		dialog.setDismissId(R.id.dismiss);
		dialog.show();

		mGallery = (Gallery) mAllView.findViewById(R.id.supei_item_detail_pic);
		mGallery.setAdapter(new ItemPicAdapter());

		vDismiss = mAllView.findViewById(R.id.dismiss);
		vDismiss.setOnClickListener(clickListener);
		vGreet = (Button) mAllView.findViewById(R.id.greet);
		vGreet.setOnClickListener(clickListener);

		TextView wangfu_shiye = (TextView) mAllView
				.findViewById(R.id.wangfu_shiye);
		TextView xinghe_caifu = (TextView) mAllView
				.findViewById(R.id.xinghe_caifu);
		TextView chijia_taohua = (TextView) mAllView
				.findViewById(R.id.chijia_taohua);

		// A male viewer sees the wangfu, xingxie and chijia labels, while a female viewer sees
		// shiye, caifu and taohua.
		if ((UserInfo.getInstance().isMale())) {
			wangfu_shiye.setText(R.string.greet_wangfu);
			xinghe_caifu.setText(R.string.greet_xingxie);
			chijia_taohua.setText(R.string.greet_chijia);
		} else {
			wangfu_shiye.setText(R.string.greet_shiye);
			xinghe_caifu.setText(R.string.greet_caifu);
			chijia_taohua.setText(R.string.greet_taohua);
		}
		resetAllInfo();

		// Assigned before getGreetHead, whose reply reaches setGreet, which puts the adapter on
		// this list.
		mGreetList = (ListView) mAllView.findViewById(R.id.greet_list);

		mAllView.findViewById(R.id.ta_simi).setOnClickListener(clickListener);

		// The ziwei mark is only ever made visible here, never hidden, so a person who is not
		// recommended keeps the layout's default visibility.
		if (data.isMasterRecommended) {
			mAllView.findViewById(R.id.ziwei).setVisibility(View.VISIBLE);
		}

		getGreetHead();
	}

	/**
	 * Can run repeatedly: it finds each view again and first clears the three index listeners, so
	 * only the branch chosen this time leaves click handling on them.
	 */
	public void resetAllInfo() {
		TextView detail_info = (TextView) mAllView
				.findViewById(R.id.detail_info);
		detail_info.setText(itemPerson.getAgeLiveInfo());

		ImageView toVIP = (ImageView) mAllView.findViewById(R.id.kaitong);
		if (UserInfo.getInstance().getIsVIP()) {
			toVIP.setVisibility(View.GONE);
		} else {
			toVIP.setVisibility(View.VISIBLE);
		}
		toVIP.setOnClickListener(toChargeListener);

		ImageView wangfu_shiye = (ImageView) mAllView
				.findViewById(R.id.image_wanguf_shiye);
		ImageView xinghe_caifu = (ImageView) mAllView
				.findViewById(R.id.image_xinghe_caifu);
		ImageView chijia_taohua = (ImageView) mAllView
				.findViewById(R.id.image_chijia_taohua);
		wangfu_shiye.setOnClickListener(null);
		xinghe_caifu.setOnClickListener(null);
		chijia_taohua.setOnClickListener(null);
		// Three cases: a female viewer with DaShiZhiDian sees career, wealth and charm levels; a
		// male Damin VIP sees vanves, hamornic and keepHouse; any other viewer keeps the layout
		// images and tapping them opens ChargeActivity.
		if (!UserInfo.getInstance().isMale()
				&& UserInfo.getInstance().getMaleHasDaShiZhiDian()) {
			wangfu_shiye.setImageResource(Tools.getZhiShuPicByLevel(itemPerson.career));
			xinghe_caifu.setImageResource(Tools
					.getZhiShuPicByLevel(itemPerson.wealth));
			chijia_taohua.setImageResource(Tools
					.getZhiShuPicByLevel(itemPerson.charm));
		} else {
			if (UserInfo.getInstance().isMale()
					&& UserInfo.getInstance().isDaminVIP()) {
				wangfu_shiye.setImageResource(Tools
						.getZhiShuPicByLevel(itemPerson.vanves));
				xinghe_caifu.setImageResource(Tools
						.getZhiShuPicByLevel(itemPerson.hamornic));
				chijia_taohua.setImageResource(Tools
						.getZhiShuPicByLevel(itemPerson.keepHouse));
			} else {
				wangfu_shiye.setOnClickListener(toChargeListener);
				xinghe_caifu.setOnClickListener(toChargeListener);
				chijia_taohua.setOnClickListener(toChargeListener);
			}

		}

		TextView name = (TextView) mAllView.findViewById(R.id.name);
		name.setText(itemPerson.getName());
		// The greet drawable only changes one way here, so a person who can still be greeted keeps
		// the layout's default button.
		if (!itemPerson.canGreet)
			vGreet.setBackgroundResource(R.drawable.dazhaohu);
	}

	/**
	 * Casts mContext to Activity, which fails for any other kind of Context.
	 */
	private View.OnClickListener toChargeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChargeActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	/**
	 * Caches a gallery cell's ImageView in the view tag so a recycled cell skips findViewById.
	 */
	private class ViewHold {
		ImageView imageView;
	}

	private class ItemPicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One gallery cell per photo URL, so allPhotos must not be null.
			return itemPerson.allPhotos.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHold viewHold = null;
			// A new cell is inflated only when none is recycled; the holder is then read back from
			// the tag in both cases.
			if (view == null) {
				viewHold = new ViewHold();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.com_imageview, null);
				viewHold.imageView = (ImageView) view.findViewById(R.id.image);
				view.setTag(viewHold);
			}
			viewHold = (ViewHold) view.getTag();

			// ImageLoader loads asynchronously into the cell using the app-wide display options.
			ImageLoader.getInstance().displayImage(
					itemPerson.allPhotos[position],
					viewHold.imageView,
					MainApplication.getInstance().options,
					animateFirstListener);

			return view;
		}

	}

	/**
	 * Greeter avatar paths, shared by setGreet, handlerGreet and GreetAdapter.
	 */
	private ArrayList<String> allHeadPic = new ArrayList<String>();

	/**
	 * Posts the viewer's credentials with type "TA" and the shown person's subCode; the reply
	 * arrives in mGreetHandler.
	 */
	private void getGreetHead() {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance()
				.getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance()
				.getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance()
				.getLoginToken()));
		params.add(new BasicNameValuePair("type", "TA"));
		params.add(new BasicNameValuePair("anotherSubCode", itemPerson.subCode));
		HttpHandler httpHandler = new HttpHandler();
		httpHandler.httpPost(Constants.URL_BASE
				+ "/personal/getGreetMeSubAvatars.action", params,
				mGreetHandler);
	}

	@SuppressLint("HandlerLeak")
	private Handler mGreetHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only HTTP_OK is handled; any other message code is ignored without a toast.
			case HttpHandler.HTTP_OK:
				HttpResultArray ret = new HttpResultArray(msg.obj.toString());
				if (ret.isOK) {
					setGreet(ret.JsonBody);
				} else {
					Toast.makeText(mContext, ErrorCode.getString(ret.aResultCode),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.handleMessage(msg);
		}

	};
	private GreetAdapter greetAdapter = null;

	/**
	 * Replaces the list with the array's strings, skipping any entry whose getString throws,
	 * creates the adapter only on the first call, and then starts the removal timer.
	 */
	private void setGreet(JSONArray array) {
		if (allHeadPic == null) {
			allHeadPic = new ArrayList<String>();
		} else
			allHeadPic.clear();
		int iCount = array.length();
		for (int i = 0; i < iCount; i++) {
			try {
				allHeadPic.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (greetAdapter == null) {
			greetAdapter = new GreetAdapter();
			mGreetList.setAdapter(greetAdapter);
		}
		greetAdapter.notifyDataSetChanged();
		// Example: three avatars drop to two at 3 s, one at 6 s and none at 9 s, after which no
		// further message is sent.
		handlerGreet.sendEmptyMessageDelayed(1, 3000);
	}

	// Drops the first avatar every 3 seconds until the list is empty
	Handler handlerGreet = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (allHeadPic.size() > 0)
					allHeadPic.remove(0);
				if (allHeadPic.size() > 0)
					handlerGreet.sendEmptyMessageDelayed(1, 3000);
				// Runs on every tick, including the last one, so the list on screen matches
				// allHeadPic.
				greetAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Rows show greeter avatars; each stored path is relative and is prefixed with URL_BASE and a
	 * slash.
	 */
	private class GreetAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		LayoutInflater inflater = LayoutInflater.from(mContext);

		@Override
		public int getCount() {
			return allHeadPic.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, but the head view is looked up on every call because no
			// holder is kept.
			if (view == null) {
				view = inflater.inflate(R.layout.com_greet, null);
			}

			ImageView head = (ImageView) view.findViewById(R.id.head);
			ImageLoader.getInstance().displayImage(
					Constants.URL_BASE + "/" + allHeadPic.get(position), head,
					MainApplication.getInstance().options, animateFirstListener);

			return view;
		}
	}
}
