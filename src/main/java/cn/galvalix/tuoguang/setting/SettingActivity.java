/*
 * Settings screen whose rows all route to one click listener that switches on view id. Rows open
 * user info, recharge, the app market and a browser page; sharing to the WeChat timeline and a
 * confirmed logout are also handled there. The WeChat API is created and registered in onCreate
 * before any share can be sent. The share outcome arrives later through the WXLoginHandler
 * singleton, whose listener this screen installs in onResume and clears in onDestroy.
 */
package cn.galvalix.tuoguang.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.galvalix.tuoguang.LoadingActivity;
import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.WXLoginHandler;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.sixin.ChatService;
import cn.galvalix.tuoguang.ui.DialogView;
import cn.galvalix.tuoguang.util.DataCleanManager;
import cn.galvalix.tuoguang.util.Tools;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class SettingActivity extends Activity {
	
	private View vUserInfo = null;
	private View vBack = null;
	private View vQuit = null;
	private View vVip = null;
	private View vPingJia = null;
	private View vShare = null;
	/**
	 * Set in onCreate and used only by the share row.
	 */
	private IWXAPI mWeChat = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_layout);
		initView();
		
		// The API object is created and registered with the same app id before sendReq is ever
		// called.
		mWeChat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		mWeChat.registerApp("YOUR_WECHAT_APP_ID");
	}
	
	/**
	 * Shared by every view wired in initView; ids with no case are ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_info:
				Intent intent = new Intent(SettingActivity.this, UserInfoActivity.class);
				startActivity(intent);
				break;
			case R.id.back:
				SettingActivity.this.finish();
				break;
			// Logout runs only after the confirm dialog's sure button. It stops the chat service,
			// deletes then closes the database and clears app data. It then broadcasts so the main
			// screen closes, opens LoadingActivity and finishes this screen.
			case R.id.sure:
				DialogView view = DialogView.createSureAndCancelDialog(SettingActivity.this, R.string.setting_quit_tips);
				view.show();
				view.setSureListener(new DialogView.SureListener() {
					@Override
					public void sureClick() {
						Intent intent = new Intent(SettingActivity.this, ChatService.class);
						stopService(intent);			//关闭长连接服务
						MainApplication.getInstance().deleteDB(); //删除数据库
						MainApplication.getInstance().closeDB();
						DataCleanManager.cleanAllAppData(SettingActivity.this); //清除数据
						
						SettingActivity.this.sendBroadcast(new Intent("com.tian.main.wo"));	//通知mainactivity关闭

						Intent quitIntent = new Intent(SettingActivity.this, LoadingActivity.class);
						startActivity(quitIntent);	//跳转到loadding页面登陆界面
						SettingActivity.this.finish();
					}
				});
				break;
			case R.id.vip:
				Intent chargeIntent = new Intent(SettingActivity.this, ChargeActivity.class);
				startActivity(chargeIntent);
				break;
			case R.id.pingjia:
				// Targets this app's own package page in whatever market app handles the URI.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
			    Intent intentMaket = new Intent(Intent.ACTION_VIEW, uri);  
			    intentMaket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			    try {
			    	startActivity(intentMaket);
			    } catch (ActivityNotFoundException e) {
			    	Toast.makeText(SettingActivity.this, "没有应用市场，无法评论。", Toast.LENGTH_LONG).show();
			    	// This break skips setComment, so the comment flag is saved only when a market
			    	// activity actually started, not when a review was written.
			    	break;
			    }
			    UserInfo.getInstance().setComment(SettingActivity.this, true);
				break;
			case R.id.share:
				// The launcher icon is scaled to a 50x50 thumbnail and the full-size bitmap
				// recycled; the thumbnail becomes the message's thumbData bytes.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			    WXWebpageObject webpage = new WXWebpageObject();
			    webpage.webpageUrl = Constants.SHARE_URL;
			    WXMediaMessage msg = new WXMediaMessage(webpage);
			    msg.title = getResources().getString(R.string.share_text);
			    msg.description = getResources().getString(R.string.share_text);
			    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
			    bmp.recycle();
			    msg.thumbData = Tools.bmpToByteArray(thumbBmp, true);
			    
			    SendMessageToWX.Req req = new SendMessageToWX.Req();
			    // The current date string serves as the request's transaction id.
			    req.transaction = new Date().toString();
			    req.message = msg;
			    req.scene = SendMessageToWX.Req.WXSceneTimeline;
			    boolean result = mWeChat.sendReq(req);
			    
			    // A false result is reported as WeChat not installed. A true result only means the
			    // request was sent; success or failure comes back later in mWXListener.
			    if(!result) {
			    	Toast.makeText(SettingActivity.this, "微信分享失败,您未安装微信。", Toast.LENGTH_LONG).show();
			    }
			    break;
			case R.id.ziwei:
				Uri uri1 = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=cn.galvalix.ziwei");
			    Intent intentMaket1 = new Intent(Intent.ACTION_VIEW, uri1);  
			    startActivity(intentMaket1);
				break;
			}
			
		}
	};
	
	/**
	 * Only ERR_OK marks the user as having shared; any other code shows the failure toast.
	 */
	private WXLoginHandler.WXLoginHandlerListener mWXListener = new WXLoginHandler.WXLoginHandlerListener() {

		@Override
		public boolean setCode(String backCode, int errCode) {
			if (errCode == BaseResp.ErrCode.ERR_OK) {
				Toast.makeText(SettingActivity.this, "分享成功！", Toast.LENGTH_LONG).show();
				UserInfo.getInstance().setShare(SettingActivity.this, true);
			} else {
				Toast.makeText(SettingActivity.this, "分享失败！", Toast.LENGTH_LONG).show();
			}
			return false;
		}
	};
	
	/**
	 * Must run after setContentView, since it looks up each row in that layout.
	 */
	private void initView() {
		vUserInfo = findViewById(R.id.user_info);
		vUserInfo.setOnClickListener(clickListener);
		
		vBack = findViewById(R.id.back);
		vBack.setOnClickListener(clickListener);
		
		vQuit = findViewById(R.id.sure);
		vQuit.setOnClickListener(clickListener);
		
		vVip = findViewById(R.id.vip);
		vVip.setOnClickListener(clickListener);
		
		vPingJia = findViewById(R.id.pingjia);
		vPingJia.setOnClickListener(clickListener);
		
		vShare = findViewById(R.id.share);
		vShare.setOnClickListener(clickListener);
		
		findViewById(R.id.ziwei).setOnClickListener(clickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reinstalled on every resume, replacing whatever listener the singleton held, so share
		// results reach this screen while it is in front.
		WXLoginHandler.getInstance().setHandlerListener(mWXListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only on destroy, so the listener stays installed while the screen is paused.
		WXLoginHandler.getInstance().setHandlerListener(null);
	}
}
