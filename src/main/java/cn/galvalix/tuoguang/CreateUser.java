/*
 * Creates test accounts one after another, at most 30 per object, each with a generated mobile
 * number and a random birth date, hour and gender. Each round runs a fixed chain: the JavaScript
 * engine saves the profile and returns the BaZi, and a worker thread registers the account with an
 * avatar. Login, a wait for ChatService, fetching user info, saving MingPan data and modifying the
 * sub-profile then follow through Handlers. The last reply calls start again. Round state lives in
 * instance fields and UserInfo, so only one round can run at a time, and a failure ends the
 * sequence.
 */
package cn.galvalix.tuoguang;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.galvalix.tuoguang.data.AppData;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.sixin.ChatService;
import cn.galvalix.tuoguang.util.ComUtil;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.TLog;
import cn.galvalix.tuoguang.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateUser {

	private static final String TAG = "CreateUser";
	private int iCount = 0;
	private String jsSaveUserInfo = null;
	private String mSex = null;
	private String mBirthday = null;
	private String mHour = null;
	private String mobileNumber = null;
	private String mBirthdayDate = null;
	MainApplication application;
	private Context mContext;
	private String passWord;

	public CreateUser(Context c) {
		mContext = c;
		application = MainApplication.getInstance();
		passWord = Tools.getMD5("111111");
	}

	public void start() {

		// iCount is incremented first and feeds the mobile number and TEST_ sub-name, so round 1
		// uses 13300000001 and TEST_1; the 31st call does nothing.
		iCount++;
		if (iCount <= 30) {
			// The service is stopped here and started again after login in getUserInfo, so each
			// account logs in with a fresh service.
			Intent intent = new Intent(mContext, ChatService.class);
			mContext.stopService(intent);

			mobileNumber = getMobileNumber();
			jsSaveUserInfo = getSaveUserInf();
			application.runJsFunction(0, jsSaveUserInfo, jsInterface);
		}
	}

	private JSInterface jsInterface = new JSInterface() {

		@Override
		public void callback(int callbackCode, String value) {
			// The profile script has run, so ask for the BaZi of the saved birth data.
			application.runJsFunction(0, "javascript:getBaZi()", interfaceSendInfo);
		}
	};

	private JSInterface interfaceSendInfo = new JSInterface() {

		@Override
		public void callback(int callbackCode, String value) {
			mBaZi = value.replace("-", "");
			// The register upload is network I/O, so it runs off the calling thread; its outcome
			// comes back through handler.post.
			new Thread() {
				@Override
				public void run() {
					sendInfo();
				};
			}.start();
		}
	};

	private JSInterface interfaceMingPan = new JSInterface() {

		@Override
		public void callback(int callbackCode, String value) {
			sendMingPanZhuXin(value);
		}
	};

	private void sendInfo() {// 上传头像
		Map<String, String> param = new HashMap<String, String>();
		param.put("username", mobileNumber);
		param.put("password", passWord);// 111111的MD5
		String url = Constants.URL_LOGIN + "/register.action";
		param.put("subname", "TEST");
		// mBirthdayHour has no zero padding, e.g. 1995-7-3; once parsed it formats as 19950703,
		// and Tools.getTime(mHour) is appended.
		Date d = Tools.StringToDate(mBirthdayHour, "yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		mBirthdayDate = sdf.format(d);
		mBirthdayDate += Tools.getTime(mHour);
		param.put("birthdate", mBirthdayDate);
		param.put("lunarBirthdate", mBaZi);
		param.put("gender", mSex.equals("男") ? "0" : "1");
		param.put("platform", "A");
		File file = getFile();
		try {
			String result = Tools.uploadSubmit(url, param, file);// 上传头像
			final HttpResult httpResult = new HttpResult(result);
			// Only a successful registration continues with login; otherwise the error text is
			// shown and no further round starts.
			if (httpResult.isOK) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						lodinByMobile();
					}
				});
			} else {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext,
								ErrorCode.getString(httpResult.aResultCode),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mContext, R.string.internet_fale,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void lodinByMobile() {

		String[] tude = ComUtil.initLocation(mContext);
		HttpTools
				.getInstance()
				.HttpPost(
						Constants.URL_LOGIN + "/login.action",
						new String[] { "username", "password", "latitude",
								"longitude", "ip", "port" },
						new String[] { mobileNumber, passWord, tude[0],
								tude[1], ComUtil.getIp(mContext),
								Constants.PORT }, handlerMobile, 0);
	}

	private Handler handlerMobile = new Handler() {
		public void handleMessage(Message msg) {
			HttpResult httpResult = new HttpResult(msg.obj.toString());
			if (httpResult.isOK) {
				// UserInfo keeps the acctCode, subCode and loginToken that the later MingPan and
				// modify requests read.
				UserInfo.getInstance().initLoginInfo(httpResult.JsonBody);
				getUserInfo(httpResult.JsonBody);
			} else {
				Toast.makeText(mContext,
						ErrorCode.getString(httpResult.aResultCode),
						Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		};
	};

	JSONObject jsonObject = null;

	Handler handlerLogin = new Handler() {
		public void handleMessage(Message msg) {
			// Polls every 200 ms until ChatService reports it has loaded, then requests user info
			// with the tokens from the login reply held in jsonObject.
			if (ChatService.isLoadingSuccess) {
				try {
					String acctCode = jsonObject.getString("acctCode");
					String subCode = jsonObject.getString("subCode");
					String loginToken = jsonObject.getString("loginToken");
					HttpTools.getInstance().HttpPost(
							Constants.URL_LOGIN + "/getUsrInfo.action",
							new String[] { "acctCode", "subCode", "loginToken" },
							new String[] { acctCode, subCode, loginToken },
							handlerUserInfo, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else
				handlerLogin.sendEmptyMessageDelayed(0, 200);
			super.handleMessage(msg);
		};
	};

	private Handler handlerUserInfo = new Handler() {
		public void handleMessage(android.os.Message msg) {
			HttpResult userinfo = new HttpResult(msg.obj
					.toString());
			if (userinfo.isOK) {
				UserInfo.getInstance().initUserInfo(userinfo.JsonBody);
				// The MingPan script's JSON result goes to interfaceMingPan, which posts it to the
				// server.
				application.runJsFunction(0, "javascript:getPersonalMingPanInfo()", interfaceMingPan);
			} else {
				userinfo.print();
				Toast.makeText(mContext, "获取用户信息失败", Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};

	private void getUserInfo(JSONObject json) {
		Intent intent = new Intent(mContext, ChatService.class);
		mContext.startService(intent);
		// The flag is cleared after the start request, so handlerLogin proceeds only once
		// ChatService sets it again.
		ChatService.isLoadingSuccess = false;
		jsonObject = json;
		handlerLogin.sendEmptyMessage(0);
	}

	private Handler mingPandZhuXinHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			TLog.e(TAG, "mingPandZhuXinHandler " + msg.obj.toString());
			updateInfo();
			super.handleMessage(msg);
		}
	};

	private Handler nextHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			TLog.e(TAG, "NEXT : " + msg.obj.toString());

			start();

			super.handleMessage(msg);
		}
	};

	private void sendMingPanZhuXin(String info) {

		// xtMingMainStars 命宫主星
		// xtFuQiMainStars 夫妻宫主星
		// xtZiNvMainStars 子女宫主星
		// xtZiNvSFSZMainStars 子女四伏三枕
		// xtZodiac 生肖
		// xtFuQiZodiacs 夫妻生肖
		// xtMingZodiacs 命宫生肖
		// dyFuQiMainStars 大运夫妻宫主星

		try {
			// Each of the eight keys must be present; a missing one throws JSONException, which is
			// only logged, and the round stops there.
			JSONObject jsonObject = new JSONObject(info);
			String xtMingMainStars = jsonObject.getString("xtMingMainStars");
			String xtFuQiMainStars = jsonObject.getString("xtFuQiMainStars");
			String xtZiNvMainStars = jsonObject.getString("xtZiNvMainStars");
			String xtZiNvSFSZMainStars = jsonObject
					.getString("xtZiNvSFSZMainStars");
			String xtZodiac = jsonObject.getString("xtZodiac");
			String xtFuQiZodiacs = jsonObject.getString("xtFuQiZodiacs");
			String dyFuQiMainStars = jsonObject.getString("dyFuQiMainStars");
			String xtMingZodiacs = jsonObject.getString("xtMingZodiacs");
			HttpTools.getInstance().HttpPost(
					Constants.URL_SUPEI + "/savePersonalMingPanInfo.action",
					new String[] { "acctCode", "subCode", "loginToken",
							"xtMingMainStars", "xtFuQiMainStars",
							"xtZiNvMainStars", "xtZiNvSFSZMainStars",
							"xtZodiac", "xtMingZodiacs", "xtFuQiZodiacs",
							"dyFuQiMainStars" },
					new String[] { UserInfo.getInstance().getAcctCode(),
							UserInfo.getInstance().getSubCode(),
							UserInfo.getInstance().getLoginToken(),
							xtMingMainStars, xtFuQiMainStars, xtZiNvMainStars,
							xtZiNvSFSZMainStars, xtZodiac, xtMingZodiacs,
							xtFuQiZodiacs, dyFuQiMainStars }, mingPandZhuXinHandler, 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateInfo() {

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance()
				.getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance()
				.getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance()
				.getLoginToken()));
		// The sub-name follows the round counter; height and place are fixed.
		params.add(new BasicNameValuePair("subName", "TEST_" + iCount));
		params.add(new BasicNameValuePair("height", "160"));
		params.add(new BasicNameValuePair("birthday", mBirthdayDate));
		params.add(new BasicNameValuePair("lunarBirthday", mBaZi));
		params.add(new BasicNameValuePair("livePlace", "安徽-合肥"));
		String url = Constants.URL_LOGIN + "/modifySubInfo.action";
		HttpTools.getInstance().httpPost(url, params, nextHandler, 0);
	}

	/**
	 * Only the target for post, so runnables from the upload thread run on the thread that created
	 * this object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
		}
	};

	private String getMobileNumber() {
		long start = 13300000000L;
		return (start + iCount) + "";
	}

	/**
	 * Writes the bundled head_create drawable as a quality-100 JPEG to head.jpg, overwriting it
	 * each round; the File is returned even if writing failed.
	 */
	private File getFile() {
		File file = null;
		AppData.getInstance();
		file = new File(AppData.imageFolderPath, "head.jpg");
		try {
			Bitmap rawBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.head_create);
			FileOutputStream out = new FileOutputStream(file);
			rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	private String mBaZi;
	private String mBirthdayHour = null;

	private String getSaveUserInf() {
		// Year 1980–2009, month 1–12 (0–99 modulo 12, plus 1), day 1–29, so every generated day
		// exists in every month.
		int year = new Random().nextInt(30) + 1980;
		int month = new Random().nextInt(100) % 12 + 1;
		int day = new Random().nextInt(29) + 1;

		String[] time = { "子时", "丑时", "寅时", "卯时", "辰时", "巳时", "午时", "未时",
				"申时", "酉时", "戌时", "亥时" };
		// The same hour label goes into the script's birthday and, via Tools.getTime, into the
		// registered birthdate.
		mHour = time[new Random().nextInt(12)];
		mBirthdayHour = year + "-" + month + "-" + day;
		mBirthday = year + "-" + month + "-" + day + "-" + mHour;
		String[] s = { "男", "女" };
		mSex = s[new Random().nextInt(2)];
		// For example, 1990-2-14 at 子时 with 女 gives a birthday of '1990-2-14-子时' in the script.
		return "javascript:saveUserInfo(\"{'sysFont':'0','name':'Tester','gender':'"
				+ mSex + "','birthday':'" + mBirthday + "', 'isLunarDate' :'false'}\")";
	}
}
