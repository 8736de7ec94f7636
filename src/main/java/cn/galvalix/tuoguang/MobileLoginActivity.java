/*
 * Runs the mobile login form. It checks the number and password format, sends the MD5 digest of
 * the password to the login endpoint and, on success, starts ChatService and polls every 200 ms
 * until it has loaded before requesting the user profile. When the profile arrives, the login
 * type, number and hashed password are saved so LoadingActivity can log in automatically later,
 * and MainActivity opens. Back wipes all app data and returns to LoadingActivity. Replies arrive
 * on handler, and the polling loop runs on handlerUserInfo.
 */
package cn.galvalix.tuoguang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.RegisterActivity.LoginType;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.sixin.ChatService;
import cn.galvalix.tuoguang.util.ComUtil;
import cn.galvalix.tuoguang.util.DataCleanManager;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.Tools;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginActivity extends Activity {
	private static final String TAG = "MobileLoginActivity";
	private TextView mBackView = null;
	private TextView mNextView = null;
	private Button mSureView = null;
	private EditText mMobileNumberView = null;
	private EditText mPassWordView = null;
	private String mMobileNo = null;
	/**
	 * Once a login is sent this holds the MD5 digest, and that digest is what gets saved.
	 */
	private String mMobilePassword = null;
	/**
	 * The login reply, kept so the poll can read its acctCode, subCode and loginToken.
	 */
	private JSONObject mJSONObject = null;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sure:
				loginByMobile();
				break;
			case R.id.register:
				Intent intent = new Intent(MobileLoginActivity.this,
						MobileRegisterActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.back:
				Intent intentToLoading = new Intent(MobileLoginActivity.this,
						LoadingActivity.class);
				// All app data is wiped before LoadingActivity is shown, so it finds no saved
				// login to replay.
				DataCleanManager
						.cleanAllAppData(MobileLoginActivity.this);
				startActivity(intentToLoading);
				finish();
				break;
			default:
				break;
			}
		}
	};
	private static final int HttpHandlerCode_Login = 1;
	private static final int HttpHandlerCode_UserInfo = 2;
	/**
	 * Shares value 1 with HttpHandlerCode_Login, but it is only sent to handlerUserInfo, so the
	 * two are never compared in the same switch.
	 */
	private static final int HANDLER_1 = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moblielogin_layout);
		initView();
	}

	private void initView() {
		mBackView = (TextView) findViewById(R.id.back);
		mNextView = (TextView) findViewById(R.id.register);
		mSureView = (Button) findViewById(R.id.sure);
		mSureView.setOnClickListener(clickListener);
		mMobileNumberView = (EditText) findViewById(R.id.mobile_number);
		mPassWordView = (EditText) findViewById(R.id.mobile_password_input);
		mNextView.setOnClickListener(clickListener);
		mBackView.setOnClickListener(clickListener);
	}

	private void loginByMobile() {
		mMobileNo = mMobileNumberView.getText().toString();
		mMobilePassword = mPassWordView.getText().toString();
		// The number is checked first, and the password check runs only for a valid number.
		boolean isOk = Tools.isMobileNumber(mMobileNo);
		if (!isOk) {
			Toast.makeText(MobileLoginActivity.this, "手机号不正确，请确认后输入。",
					Toast.LENGTH_LONG).show();
		} else {
			// A non-zero result means the password format is invalid
			if (Tools.isPassword(mMobilePassword) != 0) {
				Toast.makeText(MobileLoginActivity.this, "密码格式不正确，请确认后输入。",
						Toast.LENGTH_LONG).show();
			} else {
				// Hashed before sending; LoadingActivity later sends this same stored digest as it
				// is.
				mMobilePassword = Tools.getMD5(mMobilePassword);
				String[] tude = ComUtil.initLocation(MobileLoginActivity.this);
				HttpTools.getInstance().HttpPost(
						Constants.URL_LOGIN + "/login.action",
						new String[] { "username", "password", "latitude",
								"longitude", "ip", "port" },
						new String[] { mMobileNo, mMobilePassword, tude[0],
								tude[1], ComUtil.getIp(MobileLoginActivity.this),
								Constants.PORT }, handler,
						HttpHandlerCode_Login);
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpHandlerCode_Login:
				HttpResult result = new HttpResult(msg.obj.toString());
				if (result.isOK) {
					UserInfo.getInstance().initLoginInfo(result.JsonBody);
					getUserInfo(result.JsonBody);
					// The credentials are saved as soon as login succeeds, and saved again along
					// with the login type once the profile loads.
					UserInfo.getInstance().saveMobileNO(
							MobileLoginActivity.this, mMobileNo);
					UserInfo.getInstance().saveMobilePassword(
							MobileLoginActivity.this, mMobilePassword);
				} else {
					Toast.makeText(MobileLoginActivity.this,
							"登陆失败，请确认手机号和密码。", Toast.LENGTH_LONG).show();
				}
				break;
			case HttpHandlerCode_UserInfo:
				HttpResult userinfo = new HttpResult(msg.obj.toString());
				if (userinfo.isOK) {
					UserInfo.getInstance().initUserInfo(userinfo.JsonBody);
					UserInfo.getInstance().saveUserData(MobileLoginActivity.this);
					UserInfo.getInstance().saveLoginType(MobileLoginActivity.this,
							LoginType.Login_Mobile);
					UserInfo.getInstance().saveMobileNO(
							MobileLoginActivity.this, mMobileNo);
					UserInfo.getInstance().saveMobilePassword(
							MobileLoginActivity.this, mMobilePassword);
					MainApplication.getInstance().setUserInfo(UserInfo.getInstance()
							.getJS_SaveUserInfo());
					Intent intent = new Intent(MobileLoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					// On a failed profile reply the credentials saved after login stay in place,
					// but the login type is not saved.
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
	 * Starts ChatService, keeps the login reply and posts the first poll at once, so mJSONObject
	 * is always set before the poll reads it.
	 */
	private void getUserInfo(JSONObject json) {
		Intent intent = new Intent(this, ChatService.class);
		startService(intent);
		mJSONObject = json;
		handlerUserInfo.sendEmptyMessage(HANDLER_1);
	}

	private Handler handlerUserInfo = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLER_1:
				// Wait until ChatService has loaded before fetching user info
				if (ChatService.isLoadingSuccess) {
					try {
						// A missing field throws, the exception is printed and no profile request
						// is ever sent.
						String acctCode = mJSONObject.getString("acctCode");
						String subCode = mJSONObject.getString("subCode");
						String loginToken = mJSONObject.getString("loginToken");
						HttpTools.getInstance().HttpPost(
								Constants.URL_LOGIN + "/getUsrInfo.action",
								new String[] { "acctCode", "subCode",
										"loginToken" },
								new String[] { acctCode, subCode, loginToken },
								handler, HttpHandlerCode_UserInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Retries every 200 ms with no limit until ChatService reports loaded.
					handlerUserInfo.sendEmptyMessageDelayed(HANDLER_1, 200);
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
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
