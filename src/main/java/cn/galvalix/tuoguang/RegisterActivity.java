/*
 * Collects a new user's nickname, gender, birth date and cropped avatar, then registers the
 * account with either a WeChat open id or a mobile number and hashed password, depending on which
 * extras bundle started the activity. Registration runs as a chain: accomplish validates the form
 * and asks the JS layer to save the profile, callback then requests the BaZi string, and a
 * background thread uploads everything. On success the main-thread handler logs in, stores the
 * returned tokens, waits for ChatService to report loading, fetches the full profile and opens
 * MarriagePowerActivity. A date must be picked first, because accomplish and sendInfo read
 * mSolarDate, mLunarDate and mTime.
 */
package cn.galvalix.tuoguang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.sixin.ChatService;
import cn.galvalix.tuoguang.ui.DialogView;
import cn.galvalix.tuoguang.ui.DialogView.SureListener;
import cn.galvalix.tuoguang.ui.FullScreenDialog;
import cn.galvalix.tuoguang.ui.SelectDialog;
import cn.galvalix.tuoguang.ui.UserDateSelect;
import cn.galvalix.tuoguang.ui.UserDateSelect.UsetDateSelectClickListener;
import cn.galvalix.tuoguang.util.ComUtil;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.LunarCalendar;
import cn.galvalix.tuoguang.util.Solar;
import cn.galvalix.tuoguang.util.TLog;
import cn.galvalix.tuoguang.util.Tools;
import cn.galvalix.tuoguang.ziwei.MarriagePowerActivity;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private static final String TAG = "RegisterActivity";
	private Button mCompleteView = null;
	private TextView mBackView = null;
	private TextView mUserAgreement = null;
	private ImageView vHeadPic = null;
	private TextView vSex = null;
	private TextView vBirthday = null;
	private EditText vUserName = null;

	/**
	 * Set once in onCreate; sendInfo and loginByMobile choose endpoints and parameters from it,
	 * and Login_None matches neither of their branches.
	 */
	public static enum LoginType {
		Login_WeChat, Login_Mobile, Login_None
	}

	private LoginType loginType = LoginType.Login_None;
	private String mMobleNumber = null;
	private String mUserName = null;
	private String mPassword = null;
	private String mSex = null;
	private String mWeChatOpenId = null;
	private String mBaZi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		Intent intent = getIntent();
		// The mobile bundle is checked first, so the mobile flow wins if both extras are present;
		// with neither, loginType stays Login_None.
		Bundle bundle = intent.getBundleExtra("MobileInfo");
		if (bundle == null) {
			bundle = intent.getBundleExtra("WeChatLogin");
			if (bundle != null) {
				this.loginType = LoginType.Login_WeChat;
				mWeChatOpenId = bundle.getString("openId");
			}
		} else {
			this.loginType = LoginType.Login_Mobile;
			mMobleNumber = bundle.getString("username");
			// The password is hashed once here, and this hash is what gets sent to register and
			// login and what is saved locally.
			mPassword = Tools.getMD5(bundle.getString("password"));
		}
		initView();
	}

	private void initView() {
		mCompleteView = (Button) this.findViewById(R.id.accomplish);
		mCompleteView.setOnClickListener(clickListener);
		mBackView = (TextView) this.findViewById(R.id.back);
		mBackView.setOnClickListener(clickListener);

		vHeadPic = (ImageView) this.findViewById(R.id.head_pic);
		vHeadPic.setOnClickListener(clickListener);

		vSex = (TextView) this.findViewById(R.id.sex);
		vSex.setOnClickListener(clickListener);

		vBirthday = (TextView) this.findViewById(R.id.birthday);
		vBirthday.setOnClickListener(clickListener);

		vUserName = (EditText) this.findViewById(R.id.username);
		// A WeChat nickname pre-fills the field, cut to its first 8 characters, e.g. a
		// 12-character name keeps characters 0 to 7.
		String nameWeChat = UserInfo.getInstance().getWXName();
		if (nameWeChat != null) {
			int l = nameWeChat.length();
			if (l > 8)
				l = 8;
			vUserName.setText(nameWeChat.substring(0, l));
		}

		mUserAgreement = (TextView) this.findViewById(R.id.user_agreement);
		String strs = this.getResources().getString(R.string.resgister_click);
		SpannableStringBuilder style = new SpannableStringBuilder(strs);
		// Characters from index 10 to the end are coloured red, so the string resource must be at
		// least 10 characters long or setSpan throws.
		style.setSpan(new ForegroundColorSpan(Constants.COLOR_RED_TEXT), 10,
				strs.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mUserAgreement.setText(style);
		mUserAgreement.setOnClickListener(clickListener);
	}

	@SuppressLint("InflateParams")
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Going back opens the mobile registration screen and finishes this one, rather than
			// just popping the stack.
			case R.id.back:
				Intent intentToMoble = new Intent(RegisterActivity.this,
						MobileRegisterActivity.class);
				startActivity(intentToMoble);
				finish();
				break;
			case R.id.head_pic:
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 设置文件类型
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				// The picked image returns in onActivityResult under IMAGE_REQUEST_CODE and is
				// then sent on to cropping.
				startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
				break;
			case R.id.birthday:
				DialogView dialogView = DialogView
						.createSureDialog(
								RegisterActivity.this,
								"温馨提示：只有准确填写您的出生日期和性别，才能免费查看专属自己的婚恋运势！享受合婚的精准速配推荐！");
				// The date picker opens only after the notice is confirmed; its result arrives
				// through dateSelectClickListener.
				dialogView.setSureListener(new SureListener() {

					@Override
					public void sureClick() {
						// 修改生辰信息
						UserDateSelect sel = new UserDateSelect(
								RegisterActivity.this, R.layout.userinfo_date);
						sel.showSelectDialog();
						sel.setUsetDateSelectClickListener(dateSelectClickListener);
					}
				});
				dialogView.show();
				break;
			case R.id.sex:
				ArrayList<String> sexs = new ArrayList<String>();
				sexs.add("男");
				sexs.add("女");
				SelectDialog selectDialog = new SelectDialog();
				selectDialog.create(RegisterActivity.this, "选择性别", sexs,
						new SelectDialog.SelectDialogListener() {

							@Override
							public void select(int index, String str) {
								// Only the label text is kept; accomplish reads gender back from
								// this view, and sendInfo maps "男" to "0" and anything else to
								// "1".
								vSex.setText(str);
							}
						});
				break;
			case R.id.user_agreement:
				View view = LayoutInflater.from(RegisterActivity.this).inflate(
						R.layout.user_agreement_layout, null);
				final FullScreenDialog dialog = new FullScreenDialog(
						RegisterActivity.this);
				dialog.setContentView(view);
				dialog.setDismissId(R.id.back);
				dialog.show();
				break;
			case R.id.accomplish:
				accomplish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Message codes for handler; they share the value 2 with JS_SAVE_USER_INFO but are dispatched
	 * by a different receiver, so the two sets never meet.
	 */
	private static final int HttpHandlerCode_Login = 1;
	private static final int HttpHandlerCode_UserInfo = 2;
	/**
	 * Codes passed to runJsFunction and handed back to callback to tell which script step has
	 * finished.
	 */
	private static final int JS_SAVE_USER_INFO = 2;
	private static final int JS_Code_BAZI = 3;
	private JSInterface jsInterface = new JSInterface() {

		@Override
		public void callback(int callbackCode, String str) {
			RegisterActivity.this.callback(callbackCode, str);
		}

	};

	/**
	 * Second and third steps of the chain started by accomplish: once saveUserInfo reports back,
	 * getBaZi runs; its result, with dashes removed, is kept for the upload, and sendInfo goes to
	 * a new thread because the upload call waits for the server reply.
	 */
	public void callback(int backCode, String str) {
		TLog.e(TAG, "CallBack : " + backCode + " -> " + str);
		switch (backCode) {
		case JS_SAVE_USER_INFO:
			MainApplication.getInstance().runJsFunction(JS_Code_BAZI, "javascript:getBaZi()",
					jsInterface);
			break;
		case JS_Code_BAZI:
			mBaZi = str.replace("-", "");
			// This progress dialog is dismissed on upload failure or when the profile reply
			// arrives in handler.
			MainApplication.getInstance().showProgressDialog(this);
			new Thread() {
				@Override
				public void run() {
					sendInfo();
				}
			}.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in the order gender, nickname, birth date, avatar, stopping at the first missing
	 * one with a toast; only when all pass does the JS save start.
	 */
	private void accomplish() {
		// 性别
		mSex = vSex.getText().toString();
		if (mSex == null || mSex.length() < 1) {
			Toast.makeText(this, "请选择性别", Toast.LENGTH_LONG).show();
			return;
		}
		mUserName = vUserName.getText().toString();
		if (mUserName == null || mUserName.length() < 1) {
			Toast.makeText(this, "请填写昵称", Toast.LENGTH_LONG).show();
			return;
		}
		// Both dates are set together by dateSelectClickListener, so this passes only after a date
		// has been picked.
		if (mSolarDate == null || mLunarDate == null) {
			Toast.makeText(this, "请填写出生日期。", Toast.LENGTH_LONG).show();
			return;
		}
		// The avatar exists only as the temp file written by setImageToView after a crop; sendInfo
		// uploads the same file.
		File file = UserInfo.getInstance().getTempFileUserIcon(this);
		if (file == null) {
			Toast.makeText(this, "请选择头像。", Toast.LENGTH_LONG).show();
			return;
		}
		// Only the nickname is escaped; gender comes from the fixed two-item list. The birthday
		// sent is the lunar date joined to the hour text with a dash.
		String js_SaveUserInfo = "javascript:saveUserInfo(\"{'sysFont':'0', 'name' : '"
				+ escapeJsValue(mUserName)
				+ "','gender' : '"
				+ mSex
				+ "', 'birthday' : '"
				+ mLunarDate
				+ "-" + mTime + "', 'isLunarDate' :'true'}\")";
		MainApplication.getInstance().runJsFunction(JS_SAVE_USER_INFO,
				js_SaveUserInfo, jsInterface);
	}

	private static String escapeJsValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Runs off the main thread, so every UI step is posted to handler. Builds the form for the
	 * endpoint matching loginType and uploads it together with the avatar file.
	 */
	private void sendInfo() {
		String url = null;
		Map<String, String> param = new HashMap<String, String>();
		switch (loginType) {
		case Login_WeChat:
			param.put("username", mWeChatOpenId);
			param.put("part", "W");
			url = Constants.URL_LOGIN + "/register4ThirdPart.action";
			break;
		case Login_Mobile:
			param.put("username", mMobleNumber);
			param.put("password", mPassword);
			url = Constants.URL_LOGIN + "/register.action";
			break;
		}
		param.put("subname", mUserName);
		// The solar date with dashes removed, followed by whatever Tools.getTime derives from the
		// hour text.
		param.put("birthdate",
				mSolarDate.replace("-", "") + Tools.getTime(mTime));
		param.put("lunarBirthdate", mBaZi);
		param.put("gender", mSex.equals("男") ? "0" : "1");
		param.put("platform", "A");
		File file = UserInfo.getInstance().getTempFileUserIcon(this);
		try {
			String str = Tools.uploadSubmit(url, param, file);
			HttpResult result = new HttpResult(str);
			// On success the login request starts on the main thread; the progress dialog stays up
			// through login and the profile fetch.
			if (result.isOK) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						loginByMobile();
					}
				});

			} else {
				// 在主线程显示提示
				final String message = ErrorCode.getString(result.aResultCode);
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainApplication.getInstance().dissmissProgressDialog();
						Toast.makeText(RegisterActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					MainApplication.getInstance().dissmissProgressDialog();
					Toast.makeText(RegisterActivity.this, R.string.internet_fale,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Receives HttpTools replies on the main thread, first the login reply and then the profile
	 * reply; msg.obj holds the raw response text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HttpResult result = null;
			switch (msg.what) {
			case HttpHandlerCode_Login:
				result = new HttpResult(msg.obj.toString());
				if (result.isOK) {
					try {
						JSONObject object = result.JsonBody;
						// These three values authenticate the later getUsrInfo request, so they
						// are stored before getUserInfo starts polling.
						UserInfo.getInstance().setAcctCode(
								object.getString("acctCode"));
						UserInfo.getInstance().setSubCode(
								object.getString("subCode"));
						UserInfo.getInstance().setLoginToken(
								object.getString("loginToken"));
						getUserInfo();
						// Credentials are saved for the path that registered: the open id for
						// WeChat, or the number and hashed password for mobile.
						switch (loginType) {
						case Login_WeChat:
							UserInfo.getInstance().saveOpenId(
									RegisterActivity.this, mWeChatOpenId);
							break;
						case Login_Mobile:
							UserInfo.getInstance().saveMobileNO(
									RegisterActivity.this, mMobleNumber);
							UserInfo.getInstance().saveMobilePassword(
									RegisterActivity.this, mPassword);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RegisterActivity.this,
							"登陆失败！", Toast.LENGTH_LONG).show();
				}

				break;
			case HttpHandlerCode_UserInfo:
				MainApplication.getInstance().dissmissProgressDialog();
				result = new HttpResult(msg.obj.toString());
				if (result.isOK) {
					// 初始化用户信息
					UserInfo.getInstance().initUserInfo(result.JsonBody);
					// 保存用户信息
					MainApplication.getInstance().setUserInfo(UserInfo.getInstance()
							.getJS_SaveUserInfo());
					Intent intent = new Intent(RegisterActivity.this,
							MarriagePowerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("ActivityFrom", "RegisterActivity");
					intent.putExtra("bundle", bundle);
					startActivity(intent);
					// Finishing means back from MarriagePowerActivity does not return to this
					// form.
					finish();
				} else {
					Toast.makeText(RegisterActivity.this,
							ErrorCode.getString(result.aResultCode),
							Toast.LENGTH_LONG).show();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Checks every 100 ms until ChatService sets isLoadingSuccess, then posts the profile request,
	 * whose reply reaches handler as HttpHandlerCode_UserInfo; while the flag stays false it keeps
	 * rescheduling itself.
	 */
	private Handler handlerUserInfo = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (ChatService.isLoadingSuccess) {
				String url = Constants.URL_LOGIN + "/getUsrInfo.action";
				HttpTools.getInstance().HttpPost(
						url,
						new String[] { "acctCode", "subCode", "loginToken" },
						new String[] { UserInfo.getInstance().getAcctCode(),
								UserInfo.getInstance().getSubCode(),
								UserInfo.getInstance().getLoginToken() },
						handler, HttpHandlerCode_UserInfo);
			} else {
				handlerUserInfo.sendEmptyMessageDelayed(0, 100);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The flag is cleared before polling so a true value left from an earlier service run cannot
	 * skip the wait.
	 */
	private void getUserInfo() {
		Intent intent = new Intent(this, ChatService.class);
		startService(intent);
		ChatService.isLoadingSuccess = false;
		handlerUserInfo.sendEmptyMessageDelayed(0, 100);
	}

	private void loginByMobile() {
		// tude is read as latitude at index 0 and longitude at index 1.
		String tude[] = ComUtil.initLocation(this);
		String ipWifi = ComUtil.getLocalIpAddressWifi(this);
		String ip3G = ComUtil.getLocalIPAddress();
		String ip = "0.0.0.0";
		if (ipWifi != null) {
			ip = ipWifi;
		} else {
			if (ip3G != null)
				ip = ip3G;
		}
		switch (loginType) {
		case Login_WeChat:
			// The WeChat login sends the open id held by UserInfo, not mWeChatOpenId from the
			// intent.
			String url4wx = Constants.URL_LOGIN + "/login4ThirdPart.action";
			HttpTools.getInstance().HttpPost(
					url4wx,
					new String[] { "username", "part", "latitude", "longitude",
							"ip", "port" },
					new String[] { UserInfo.getInstance().getWXOpenId(), "W",
							tude[0], tude[1], ip, Constants.PORT }, handler,
					HttpHandlerCode_Login);
			break;
		case Login_Mobile:
			String url = Constants.URL_LOGIN + "/login.action";
			HttpTools.getInstance().HttpPost(
					url,
					new String[] { "username", "password", "latitude",
							"longitude", "ip", "port" },
					new String[] { mMobleNumber, mPassword, tude[0], tude[1],
							ip, Constants.PORT }, handler, HttpHandlerCode_Login);
			break;
		}
	}

	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and crops are ignored.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			// The gallery pick goes to the cropper, which reports back under RESULT_REQUEST_CODE.
			case IMAGE_REQUEST_CODE:
				startPhotoZoom(data.getData());
				break;
			case RESULT_REQUEST_CODE:
				if (data != null) {
					setImageToView(data);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the system crop action for a square 356 by 356 image returned inline as a bitmap in the
	 * result extras; a null uri is only logged.
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 356);
		intent.putExtra("outputY", 356);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * The "data" extra holds the cropped bitmap; it is shown stretched to the view and written to
	 * the temp avatar file that accomplish and sendInfo read.
	 */
	private void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			vHeadPic.setImageBitmap(photo);
			vHeadPic.setScaleType(ScaleType.FIT_XY);
			UserInfo.getInstance().saveTempUserIcon(photo, this);
		}
	}

	/**
	 * Filled by dateSelectClickListener: mSolarDate and mLunarDate hold the same day in both
	 * calendars, mTime the hour label.
	 */
	private boolean isLunarDate = false;
	private String mDateShow = null;
	private String mSolarDate = null;// 公历
	private String mLunarDate = null; // 农历
	private String mTime = null; // 时间 文字
	private UsetDateSelectClickListener dateSelectClickListener = new UsetDateSelectClickListener() {

		// After spaces are removed, str is split on "_": field 0 is the calendar flag, fields 1 to
		// 3 year, month and day, field 4 the time text.
		@Override
		public void setString(String str) {
			// 处理日期
			String s = str.replace(" ", "");
			String[] dates = s.split("_");
			if (Integer.parseInt(dates[0]) == UserDateSelect.SOLAR_CALENDAR) {
				// 公历日期
				isLunarDate = false;
				// For solar input the month and day suffixes are stripped and added back once, so
				// each mark appears a single time whether or not the picker included it.
				mDateShow = dates[1] + dates[2].replace("月", "") + "月"
						+ dates[3].replace("日", "") + "日" + dates[4];
			} else {
				isLunarDate = true;
				mDateShow = dates[1] + dates[2] + dates[3] + dates[4];
			}
			vBirthday.setText(mDateShow);
			Solar solar;
			LunarCalendar lunarCalendar;
			// 公历农历互转
			if (s.contains("晚子")) {// 晚子时日期+1
				if (isLunarDate) {
					lunarCalendar = new LunarCalendar(dates[1], dates[2],
							dates[3]);
					lunarCalendar = lunarCalendar.getNextDay();
					solar = new Solar(lunarCalendar);
				} else {
					solar = new Solar(dates[1], dates[2], dates[3]);
					solar = solar.getNextDay();
					lunarCalendar = solar.toLunar();
				}
			} else {
				if (isLunarDate) {
					lunarCalendar = new LunarCalendar(dates[1], dates[2],
							dates[3]);
					solar = new Solar(lunarCalendar);
				} else {
					solar = new Solar(dates[1], dates[2], dates[3]);
					lunarCalendar = solar.toLunar();
				}
			}
			mSolarDate = solar.toFormatHttp();
			mLunarDate = lunarCalendar.toFormatHttp();
			// 时间点
			mTime = dates[4].substring(11);
			if (mTime.contains("子"))
				mTime = "子时";
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking is paired across onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
