/*
 * Runs the startup login screen. On creation it clears in-memory user data, opens the chat
 * database and, unless isCreateUser is set, replays the saved login (a WeChat open id, or a mobile
 * number and stored password) against the server. The WeChat button starts OAuth through the
 * WeChat SDK, and the code returned through setCode is exchanged for an access token, then used to
 * fetch the nickname, then the open id is posted to the third-party login endpoint. Both login
 * paths end in getUserInfo, which starts ChatService, waits until it reports loaded, fetches the
 * user profile and opens MainActivity. HTTP replies arrive as Messages on the handlers, told apart
 * by msg.what.
 */
package cn.galvalix.tuoguang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.galvalix.tuoguang.RegisterActivity.LoginType;
import cn.galvalix.tuoguang.data.AppData;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.sixin.ChatService;
import cn.galvalix.tuoguang.util.ComUtil;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.TLog;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the WXLoginHandler listener so the WeChat authorization result is delivered to
 * setCode.
 */
public class LoadingActivity extends Activity implements
		WXLoginHandler.WXLoginHandlerListener {
	private static final String TAG = "LoadingActivity";
	/**
	 * Value 1 is also HttpHandlerCode_Login, but that code is only sent to handlerMobile while
	 * this one is handled by handlerWeChat, so the two never meet in one switch.
	 */
	private static final int HTTP_FAILE = 1;
	private static final int HANDLER_1 = 10001;
	private View weChat;
	private View moble;
	/**
	 * These what-codes are passed to HttpTools and come back in the reply Message, so each must
	 * stay distinct within the handler that receives it.
	 */
	private static final int HttpHandlerCode_Login = 1;
	private static final int HttpHandlerCode_UserInfo = 5;
	private static final int HttpHandlerCode_WeChat_Info = 6;
	private static final int HttpHandler_Code_WeChat_Login = 3;
	private static final int HttpHandlerCode_Get_nickName = 7;
	private IWXAPI mWeChat;
	/**
	 * Set by loginByWeChat and written to storage only after the server accepts that login.
	 */
	private String mWeChatOpenId = null;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_wechat:
				// While the static isCreateUser flag is true, the WeChat button runs
				// CreateMoreUser instead of the OAuth request.
				if (!isCreateUser) {
					toRegisterOnWeChat();
				} else {
					new CreateMoreUser(LoadingActivity.this).start();
				}
				break;
			case R.id.login_moble:
				// Saving the login type first means the next launch's beginLogin takes the mobile
				// path, and finish drops this screen from the back stack.
				UserInfo.getInstance().saveLoginType(LoadingActivity.this,
						LoginType.Login_Mobile);
				Intent intent = new Intent(LoadingActivity.this,
						MobileLoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.play:
				Intent intent1 = new Intent();
				intent1.setAction("android.intent.action.VIEW");
				Uri content_url = Uri
						.parse("http://www.tudou.com/programs/view/4dWZbj79dXY/");
				intent1.setData(content_url);
				startActivity(intent1);
				break;
			default:
				break;
			}
		}
	};

	private static class LoadingHander extends Handler {
		private WeakReference<LoadingActivity> mActivity;

		public LoadingHander(LoadingActivity activity) {
			mActivity = new WeakReference<LoadingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final LoadingActivity activity = mActivity.get();
			super.handleMessage(msg);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Resets the shared UserInfo so no data from an earlier session carries into this login.
		UserInfo.clearData();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		AppData.getInstance().initAppData(this);
		MainApplication.getInstance().openChatDB();
		weChat = findViewById(R.id.login_wechat);
		moble = findViewById(R.id.login_moble);
		weChat.setOnClickListener(clickListener);
		moble.setOnClickListener(clickListener);
		findViewById(R.id.play).setOnClickListener(clickListener);
		// Automatic login is skipped when an additional user is being created.
		if (!isCreateUser) {
			beginLogin();
		}
		Intent intent = new Intent(LoadingActivity.this, ChatService.class);
		// Stops any running ChatService; getUserInfo starts it again after a successful login, and
		// the poll in handler waits for it to load.
		stopService(intent);
		// Sets up mWeChat and the listener, which toRegisterOnWeChat needs before the WeChat
		// button can be used.
		registerAppOnWeChat();
	}

	/**
	 * Reads the saved login type and sends the matching login request. Login_None only logs, and
	 * missing credentials send nothing, so the user stays here to pick a method.
	 */
	private void beginLogin() {
		LoginType loginType = UserInfo.getInstance()
				.getLoginType(LoadingActivity.this);
		switch (loginType) {
		case Login_None:
			TLog.e(TAG, "Not Have Login Info");
			break;
		case Login_WeChat:
			String openId = UserInfo.getInstance().getWeChatOpenId(
					LoadingActivity.this);
			if (openId != null) {
				TLog.e(TAG, "WeChat Login");
				loginByWeChat(openId);
			}
			break;
		case Login_Mobile:
			String mobileNO = UserInfo.getInstance().getMobileNo(
					LoadingActivity.this);
			String mobile_password = UserInfo.getInstance().getMobilePassword(
					LoadingActivity.this);
			if (mobileNO != null && mobile_password != null) {
				TLog.e(TAG, "Mobile Login");
				// The stored password is what MobileLoginActivity saved, the MD5 digest, so it is
				// sent without hashing again.
				LoginByMobile(mobileNO, mobile_password);
			}
			break;
		default:
			break;
		}
	}

	private void registerAppOnWeChat() {
		WXLoginHandler.getInstance().setHandlerListener(this);
		AppData.getInstance().initAppData(this);
		mWeChat = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID");
		// The registerApp result is kept so toRegisterOnWeChat can show the not-installed toast
		// when either registration or sendReq fails.
		hasWeChat = mWeChat.registerApp("YOUR_WECHAT_APP_ID");
	}

	boolean hasWeChat = false;

	private void toRegisterOnWeChat() {

		// The login type is saved before the request so a later launch retries WeChat login with
		// the stored open id.
		UserInfo.getInstance().saveLoginType(LoadingActivity.this,
				LoginType.Login_WeChat);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		boolean ok = mWeChat.sendReq(req);
		if (!ok || !hasWeChat) {
			Toast.makeText(LoadingActivity.this, "微信授权失败,您未安装微信。",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by WXLoginHandler with the authorization code. Only errCode 0 with a non-null code
	 * starts the token exchange, whose reply comes back as HttpHandlerCode_WeChat_Info. It returns
	 * true in every case, and a failed authorization simply sends nothing.
	 */
	@Override
	public boolean setCode(String backString, int errCode) {
		if (errCode == 0 && backString != null) {
			String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
					+ "YOUR_WECHAT_APP_ID"
					+ "&secret="
					+ "YOUR_WECHAT_APP_SECRET"
					+ "&code="
					+ backString
					+ "&grant_type=authorization_code";
			HttpTools.getInstance().HttpGet(url, new String[] {},
					new String[] {}, handlerWeChat, HttpHandlerCode_WeChat_Info);
		}
		return true;
	}

	/**
	 * Parses the token reply and keeps the token and open id on UserInfo. A reply without
	 * access_token or openid throws JSONException, shows a toast and ends the chain.
	 */
	private void getUserInfoByWeiChat(String Strbackmsg) {
		try {
			JSONObject object = new JSONObject(Strbackmsg);
			String access_token = object.getString("access_token");
			String openid = object.getString("openid");
			UserInfo.getInstance().setWXAccessToken(access_token);
			UserInfo.getInstance().setWXOpenId(openid);
			String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
					+ access_token + "&openid=" + openid;
			HttpTools.getInstance().HttpGet(url, new String[] {},
					new String[] {}, handlerWeChat, HttpHandlerCode_Get_nickName);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(LoadingActivity.this, "微信授权失败",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Stores the nickname, then logs in with the open id saved on UserInfo by the previous step.
	 */
	private void getWeChatName(String Strbackmsg) {
		try {
			JSONObject object = new JSONObject(Strbackmsg);
			String name = object.getString("nickname");
			UserInfo.getInstance().setWXName(name);
			String openId = UserInfo.getInstance().getWXOpenId();
			loginByWeChat(openId);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(LoadingActivity.this, "获取用户信息失败",
					Toast.LENGTH_LONG).show();
		}

	}

	private void loginByWeChat(String openId) {
		mWeChatOpenId = openId;
		// The first two entries returned by initLocation are sent as latitude and longitude.
		String[] tude = ComUtil.initLocation(LoadingActivity.this);
		String ip = ComUtil.getIp(LoadingActivity.this);
		HttpTools.getInstance().HttpPost(
				Constants.URL_LOGIN + "/login4ThirdPart.action", new String[] {
						"username", "part", "latitude", "longitude", "ip",
						"port" }, new String[] { openId, "W", tude[0],
						tude[1], ip, Constants.PORT }, handlerWeChat,
				HttpHandler_Code_WeChat_Login);
	}

	private Handler handlerWeChat = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HttpHandlerCode_WeChat_Info:
				getUserInfoByWeiChat(msg.obj.toString());
				break;
			case HttpHandler_Code_WeChat_Login:
				HttpResult res = null;
				res = new HttpResult(msg.obj.toString());
				// Result code 1011 is checked before isOK: the open id goes to RegisterActivity
				// under the bundle key WeChatLogin and this screen closes.
				if (res.aResultCode == 1011) {
					Intent intent = new Intent(LoadingActivity.this,
							RegisterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("openId", UserInfo.getInstance()
							.getWXOpenId());
					intent.putExtra("WeChatLogin", bundle);
					startActivity(intent);
					finish();
				} else if (res.isOK) {
					// The open id is persisted only after a successful login, so beginLogin can
					// reuse it on the next launch.
					if (mWeChatOpenId != null) {
						UserInfo.getInstance().saveOpenId(LoadingActivity.this,
								mWeChatOpenId);
					}
					UserInfo.getInstance().initLoginInfo(res.JsonBody);
					getUserInfo(res.JsonBody);
				} else {
					Toast.makeText(LoadingActivity.this,
							ErrorCode.getString(res.aResultCode),
							Toast.LENGTH_LONG).show();
				}
				break;
			case HttpHandlerCode_Get_nickName:
				getWeChatName(msg.obj.toString());
				break;
			case HTTP_FAILE:
				Toast.makeText(LoadingActivity.this,
						getResources().getString(R.string.internet_fale),
						Toast.LENGTH_LONG).show();
				break;
			case HttpHandlerCode_UserInfo:

				// Both login paths reach this case, because the profile request in handler always
				// routes its reply to handlerWeChat.
				HttpResult userinfo = new HttpResult(msg.obj.toString());
				if (userinfo.isOK) {
					UserInfo.getInstance().initUserInfo(userinfo.JsonBody);
					// The profile is handed to MainApplication and saved before MainActivity
					// opens, so the main screen starts with it in place.
					MainApplication.getInstance().setUserInfo(UserInfo.getInstance()
							.getJS_SaveUserInfo());
					UserInfo.getInstance().saveUserData(LoadingActivity.this);

					Intent intentToMain = new Intent(LoadingActivity.this,
							MainActivity.class);
					startActivity(intentToMain);
					LoadingActivity.this.finish();
				} else {
					userinfo.print();
					Toast.makeText(getApplicationContext(), "获取用户信息失败",
							Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Polls until ChatService has loaded and only then requests the profile.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_1:// 10001
				// Wait until ChatService has loaded before fetching user info
				if (ChatService.isLoadingSuccess) {
					try {
						// acctCode, subCode and loginToken come from the login reply. If any is
						// missing the exception is printed, no profile request is sent and the
						// screen stays as it is.
						String acctCode = jsonObject.getString("acctCode");
						String subCode = jsonObject.getString("subCode");
						String loginToken = jsonObject.getString("loginToken");
						HttpTools.getInstance().HttpPost(
								Constants.URL_LOGIN + "/getUsrInfo.action",
								new String[] { "acctCode", "subCode",
										"loginToken" },
								new String[] { acctCode, subCode, loginToken },
								handlerWeChat, HttpHandlerCode_UserInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Retries every 200 ms with no limit; a service that takes one second to load
					// costs about five retries.
					handler.sendEmptyMessageDelayed(HANDLER_1, 200);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Holds the login reply from getUserInfo until the poll can read its fields.
	 */
	private JSONObject jsonObject = null;
	public static boolean isCreateUser = false;

	/**
	 * Starts ChatService, keeps the login reply and posts the first poll at once. The reply must
	 * be stored before the message is sent.
	 */
	private void getUserInfo(JSONObject json) {
		Intent intent = new Intent(this, ChatService.class);
		startService(intent);
		jsonObject = json;
		handler.sendEmptyMessage(HANDLER_1);
	}

	private void LoginByMobile(String mMobileNumber, String mMobilePassword) {
		String[] tude = ComUtil.initLocation(LoadingActivity.this);
		HttpTools.getInstance().HttpPost(Constants.URL_LOGIN + "/login.action",
				new String[] { "username", "password", "latitude",
						"longitude", "ip", "port" }, new String[] {
						mMobileNumber, mMobilePassword, tude[0], tude[1],
						ComUtil.getIp(LoadingActivity.this), Constants.PORT },
				handlerMobile, HttpHandlerCode_Login);
	}

	/**
	 * Handles only the automatic mobile login from beginLogin; on failure it shows the ErrorCode
	 * text for the result code.
	 */
	private Handler handlerMobile = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpHandlerCode_Login:
				HttpResult result = new HttpResult(msg.obj.toString());

				if (result.isOK) {
					UserInfo.getInstance().initLoginInfo(result.JsonBody);
					getUserInfo(result.JsonBody);
				} else {
					Toast.makeText(LoadingActivity.this,
							ErrorCode.getString(result.aResultCode),
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The listener is set again on every resume so a WeChat result returning to this screen
		// reaches this instance.
		WXLoginHandler.getInstance().setHandlerListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
