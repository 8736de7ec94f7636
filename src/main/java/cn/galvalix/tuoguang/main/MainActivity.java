/*
 * Hosts three tabs, each running its own activity, picked by three image buttons whose icons swap
 * to pressed art for the current tab; the middle tab opens first. Once onResume registers them,
 * one broadcast jumps to the first tab and another puts a summed message count on a badge over the
 * first button. Back must be pressed twice within a second to leave.
 */
package cn.galvalix.tuoguang.main;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.Toast;

import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.ui.BadgeView;
import cn.galvalix.tuoguang.ui.FullScreenDialog;

import com.umeng.analytics.MobclickAgent;

public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";

	private TabHost mTabHost = null;

	private ImageButton mSiXinView = null;
	private ImageButton mSuPeiView = null;
	private ImageButton mWoView = null;
	private BadgeView mSiXinNumber = null;

	/**
	 * Maps each button to a tab index: 0, 1 and 2 follow the order in which initView adds the
	 * tabs.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_sixin:
				setCurrentTab(0);
				break;
			case R.id.main_supei:
				setCurrentTab(1);
				break;
			case R.id.main_wo:
				setCurrentTab(2);
				break;
			}
		}
	};

	/**
	 * Time of the last unconfirmed back press in milliseconds; 0 means none yet.
	 */
	private long mSystime = 0;

	/**
	 * Ignores the intent's contents and just selects the first tab.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setCurrentTab(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onSaveInstanceState always stores this flag as true, so any saved state means
		// recreation; instead of rebuilding the tabs, the activity finishes and restarts through
		// LoadingActivity, leaving mTabHost null.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(TAG, false)) {
			super.onCreate(savedInstanceState);
			finish();
			Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
		} else {
			super.onCreate(savedInstanceState);
			MainApplication.getInstance().saveSavession();
			setContentView(R.layout.main_layout);
			mTabHost = this.getTabHost();
			initView();
			showDialog();
			getWindow().setBackgroundDrawable(null);
		}
	}

	private void initView() {
		mTabHost.addTab(mTabHost.newTabSpec("TAG1").setIndicator("0")
				.setContent(new Intent(this, SiXinActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("TAG2").setIndicator("1")
				.setContent(new Intent(this, SuPeiActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("TAG3").setIndicator("2")
				.setContent(new Intent(this, WoActivity.class)));

		mSiXinView = (ImageButton) findViewById(R.id.main_sixin);
		mSiXinView.setOnClickListener(clickListener);

		mSuPeiView = (ImageButton) findViewById(R.id.main_supei);
		mSuPeiView.setOnClickListener(clickListener);

		mWoView = (ImageButton) findViewById(R.id.main_wo);
		mWoView.setOnClickListener(clickListener);

		// Starts hidden through setSiXinNumber(0); its position and text size are set once here.
		mSiXinNumber = new BadgeView(this, mSiXinView);
		mSiXinNumber.setTextSize(getResources().getDimension(
				R.dimen.number_tip_size));
		mSiXinNumber.setBadgePosition(2);
		setSiXinNumber(0);
		this.setCurrentTab(1);
	}

	/**
	 * Resets all icons before marking the chosen one pressed, so at most one looks pressed; an
	 * index outside 0 to 2 leaves all three normal.
	 */
	private void setCurrentTab(int index) {
		mSiXinView.setImageResource(R.drawable.main_sixin_n);
		mSuPeiView.setImageResource(R.drawable.main_supei_n);
		mWoView.setImageResource(R.drawable.main_wo_n);

		mTabHost.setCurrentTab(index);

		switch (index) {
		case 0:
			mSiXinView.setImageResource(R.drawable.main_sixin_p);
			break;
		case 1:
			mSuPeiView.setImageResource(R.drawable.main_supei_p);
			break;
		case 2:
			mWoView.setImageResource(R.drawable.main_wo_p);
			break;
		}
	}

	public void setSiXinNumber(int number) {
		// Zero and negative counts both hide the badge.
		if (number <= 0) {
			mSiXinNumber.hide();
		} else {
			mSiXinNumber.setText("" + number);
			mSiXinNumber.show();
		}

	}

	@Override
	public void onBackPressed() {
		long t = System.currentTimeMillis();

		// Example: a press at 5000 ms stores 5000 and shows the toast; one at 5800 ms is 800 ms
		// later, under 1000, so the activity closes; one at 6200 ms instead restarts the window
		// from 6200.
		if (mSystime != 0 && (t - mSystime) < 1000) {

			super.onBackPressed();

		} else {
			
			mSystime = t;
			
			Toast.makeText(this,"连续点击两次退出", Toast.LENGTH_LONG).show();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		{ // 注册提示广播
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.tian.main.sixin");
			registerReceiver(broadcastReceiver, myIntentFilter);
		}
		{ // 私信数字广播
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.tian.main.sixin.number");
			registerReceiver(broadcastReceiverSiXin, myIntentFilter);
		}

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

		// A restart from saved state builds no tabs and finishes before onResume registers these.
		if (mTabHost != null) {
			unregisterReceiver(broadcastReceiver);
			unregisterReceiver(broadcastReceiverSiXin);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	/**
	 * 私信数字显示
	 */
	private BadgeView vSiXinNumber = null;

	private BroadcastReceiver broadcastReceiverSiXin = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the sum of the two bundle counts: 2 and 3 display 5, and both zero hides the
			// badge.
			Bundle bundle = intent.getBundleExtra("SiXin_Number");
			int puTongSiXin = bundle.getInt("SiXin_PuTong");
			int zunGuiSiXin = bundle.getInt("SiXin_ZunGui");

			int siXin = zunGuiSiXin + puTongSiXin;

			// A badge separate from mSiXinNumber but on the same button, built on the first
			// broadcast and reused after that.
			if (vSiXinNumber == null) {
				vSiXinNumber = new BadgeView(MainActivity.this, mSiXinView);
			}

			vSiXinNumber.setTextSize(getResources().getDimension(
					R.dimen.number_tip_size));

			if (siXin <= 0) {
				vSiXinNumber.hide();
			} else {
				vSiXinNumber.setText("" + siXin);
				vSiXinNumber.show();
			}
		}
	};

	private void showDialog() {
		// Shows only while the stored flag is false; only the button tap sets it, so closing the
		// dialog another way lets it show again next time.
		if (!UserInfo.getInstance().isShowZiWei(this)) {
			final FullScreenDialog dialog = new FullScreenDialog(this);
			dialog.setContentView(R.layout.layout_ziwei);
			dialog.show();

			View dismissView = dialog.findViewById(R.id.but);
			dismissView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					UserInfo.getInstance().setShowZiWei(MainActivity.this,true);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(TAG, true);

	}

}
