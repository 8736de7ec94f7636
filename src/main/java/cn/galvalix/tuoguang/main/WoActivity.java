/*
 * Runs the personal screen: clicks lead to other screens, a WeChat timeline share, a market rating
 * page and a date picker for the other person's birthday, and the reward texts depend on flags
 * kept in the UserInfo singleton. Replies from HttpTools and HttpHandler arrive as Messages on
 * Handler fields, and JavaScript run through MainApplication.runJsFunction answers in jsInterface,
 * keyed by the code passed in. Picking a birthday saves it to JavaScript, whose callback then asks
 * for a marriage index that chooses the heart image. The analysis button fetches a question, runs
 * its JavaScript method, posts the answer to the server and caches the reply text. onResume
 * reloads the photo gallery (from UserInfo when cached), the greeting heads (once per instance)
 * and the reward texts, and sets the WeChat result listener that onDestroy clears.
 */
package cn.galvalix.tuoguang.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.WXLoginHandler;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.setting.PictureDialog.PictureItemData;
import cn.galvalix.tuoguang.setting.SettingActivity;
import cn.galvalix.tuoguang.setting.UserInfoActivity;
import cn.galvalix.tuoguang.ui.FullScreenDialog;
import cn.galvalix.tuoguang.ui.UserDateSelect;
import cn.galvalix.tuoguang.util.HttpHandler;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpResultArray;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.LunarCalendar;
import cn.galvalix.tuoguang.util.Solar;
import cn.galvalix.tuoguang.util.Tools;
import cn.galvalix.tuoguang.ziwei.MarriagePowerActivity;
import cn.galvalix.tuoguang.ziwei.PrivateResolveActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WoActivity extends Activity {

	private static final String TAG = "WoActivity";
	private View mSettingView = null; // 设置按钮
	private View vHunLian = null; // 完美婚恋
	private View mSimi = null; // 私密工作室
	private Gallery vGalleryHead = null; // 上方头像区
	private TextView mJiangLi_1 = null; // 奖励1
	private IWXAPI mWeChat = null;
	private View mJiangLi3_before = null;
	private View mJiangLi3_after = null;
	private TextView mJiangLi2Text = null;
	private Button mJiangLi2Button = null;
	private HeadAdapter mHeadAdapter = null;
	private TextView vUserInfo = null; // 个人资料
	/**
	 * Cached analysis text for the other person. When it is null, showDaShi_To_Ta starts the
	 * network and JavaScript chain; otherwise it opens the dialog directly.
	 */
	private String mDaShi_Ta = null;
	private TextView vTaBirthday = null; // 对方生日
	private ImageView vStar = null;
	private ListView mGreetList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_wo_layout);
		initView();

		mWeChat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		mWeChat.registerApp("YOUR_WECHAT_APP_ID");
		// Loading the saved analysis here means a value stored by an earlier run skips the
		// question request entirely.
		mDaShi_Ta = UserInfo.getInstance().getDaShiTa(this);
	}

	private void initView() {

		mSettingView = findViewById(R.id.setting);
		mSettingView.setOnClickListener(clickListener);

		vHunLian = findViewById(R.id.wo_hunlian);
		vHunLian.setOnClickListener(clickListener);

		mSimi = findViewById(R.id.wo_simi);
		mSimi.setOnClickListener(clickListener);

		vGalleryHead = (Gallery) findViewById(R.id.wo_head);
		mHeadAdapter = new HeadAdapter();
		vGalleryHead.setAdapter(mHeadAdapter);
		vGalleryHead.setSelection(0);
		vGalleryHead.setOnItemClickListener(onItemClickListener);

		mJiangLi_1 = (TextView) findViewById(R.id.to_share);
		mJiangLi_1.setOnClickListener(clickListener);

		mJiangLi3_before = findViewById(R.id.wo_jiangli3_before);
		mJiangLi3_after = findViewById(R.id.wo_jiangli3_after);

		mJiangLi3_after.setOnClickListener(clickListener);
		mJiangLi3_before.setOnClickListener(clickListener);
		mJiangLi2Text = (TextView) findViewById(R.id.wo_jiangli2_text);
		mJiangLi2Button = (Button) findViewById(R.id.wo_jiangli2_button);
		mJiangLi2Button.setOnClickListener(clickListener);
		vUserInfo = (TextView) findViewById(R.id.userinfo);
		vTaBirthday = (TextView) findViewById(R.id.ta_date);
		vTaBirthday.setOnClickListener(clickListener);
		vStar = (ImageView) findViewById(R.id.star);
		findViewById(R.id.pingjia).setOnClickListener(clickListener);
		// reSetJiangLi reads vUserInfo, mJiangLi_1 and the reward views found above, so it must
		// stay after those lookups.
		reSetJiangLi();
		mGreetList = (ListView) findViewById(R.id.greet_list);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wo_hunlian: {
				Intent intent2 = new Intent(WoActivity.this,
						MarriagePowerActivity.class);
				startActivity(intent2);
				break;
			}
			case R.id.setting: {
				Intent intent = new Intent(WoActivity.this,
						SettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.wo_simi: {
				Intent intentPrivateResolveActivity = new Intent(
						WoActivity.this, PrivateResolveActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("SIMI", PrivateResolveActivity.MY);
				intentPrivateResolveActivity.putExtra("Bunlde", bundle);
				startActivity(intentPrivateResolveActivity);
				break;
			}
			case R.id.to_share: {
				// 分享功能
				if (UserInfo.getInstance().getIsShare(WoActivity.this)) {
					showMarriagePowerDialog();
					return;
				}
				WXMediaMessage msg;
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = Constants.SHARE_URL;
				msg = new WXMediaMessage(webpage);
				msg.title = (getResources().getString(R.string.share_text));
				msg.description = getResources().getString(R.string.share_text);
				// The launcher icon is scaled to a 50x50 thumbnail and the full-size bitmap is
				// recycled right after, so bmp must not be used past this point.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
				bmp.recycle();
				msg.thumbData = Tools.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction string only tags this request. The share outcome arrives later
				// through WXLoginHandler in mWXListener, not here.
				req.transaction = new Date().toString();
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;

				// A false return is reported to the user as WeChat not being installed.
				boolean ok = mWeChat.sendReq(req);
				if (!ok) {
					Toast.makeText(WoActivity.this, "微信分享失败,您未安装微信。",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.wo_jiangli2_button: {
				// With a complete profile the analysis is shown or fetched; otherwise the user is
				// sent to fill in the profile first. The button text set in reSetJiangLi follows
				// the same split.
				if (UserInfo.getInstance().getUserInfoIsComplete()) {
					showDaShi_To_Ta();
				} else {
					Intent intentToUserinfo = new Intent(WoActivity.this,
							UserInfoActivity.class);
					startActivity(intentToUserinfo);
				}
				break;
			}
			case R.id.pingjia: {
				Uri uri = Uri.parse("market://details?id="
						+ getPackageName());
				Intent intentMaket = new Intent(Intent.ACTION_VIEW, uri);
				intentMaket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// If no activity handles the market URI, the exception is caught and a toast is
				// shown.
				try {
					startActivity(intentMaket);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WoActivity.this, "没有应用市场，无法评论。",
							Toast.LENGTH_LONG).show();
				}
				// The comment flag is set even when the store could not be opened, so the next
				// reSetJiangLi shows the after view either way.
				UserInfo.getInstance().setComment(WoActivity.this, true);
				break;
			}
			case R.id.ta_date:
				showDateSelect();
				break;
			default:
				break;
			}
		}
	};

	private void showDaShi_To_Ta() {
		// Type 2 and the other person's simplified gender select the question set. The reply
		// reaches handlerDaShiJieXie_Ta as Handler_Dashi_Ta.
		if (mDaShi_Ta == null) {
			HttpTools.getInstance().HttpGet(

					Constants.URL_LOGIN + "/getAllSecretQuestions.action",
					new String[] { "type", "gender" },
					new String[] {
							"2",
							UserInfo.getInstance().getTAGenderSimple() },
							handlerDaShiJieXie_Ta, Handler_Dashi_Ta);
		} else {
			showDaShiJieXieDialog();
		}
	}

	/**
	 * Handles both network legs of the analysis chain: Handler_Dashi_Ta carries the question list,
	 * and Handler_Dashi_Answer carries the server's analysis of the JavaScript answer.
	 */
	private Handler handlerDaShiJieXie_Ta = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Dashi_Ta: {
				HttpResultArray result = new HttpResultArray(msg.obj.toString());
				if (result.isOK) {
					try {
						// Only the first question object is used. Its jsMethod is called with no
						// arguments, and the JavaScript result comes back to jsInterface under
						// JS_Code_Ta_Question.
						JSONObject jsonObject = result.JsonBody.getJSONObject(0);
						String jsFun = "javascript:"
								+ jsonObject.optString("jsMethod")+ "()";
						MainApplication.getInstance().runJsFunction(
								JS_Code_Ta_Question, jsFun, jsInterface);

						// questionNo is kept for the getSecretAnalyze post made from that
						// callback.
						mQuestionNo = jsonObject.getString("questionNo");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(WoActivity.this, ErrorCode.getString(result.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case Handler_Dashi_Answer: {
				HttpResult httpResult = new HttpResult(msg.obj.toString());
				if (httpResult.isOK) {

					try {
						// Example: prepend "A", analyze "B" and append "C" give "ABC". If analyze
						// is missing, getString throws before the assignment, so mDaShi_Ta stays
						// unchanged and nothing is saved or shown.
						mDaShi_Ta = mPrepend + httpResult.JsonBody.getString("analyze")+mAppend;
						UserInfo.getInstance().saveDashiTa(WoActivity.this, mDaShi_Ta);
						showDaShiJieXieDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(WoActivity.this, ErrorCode.getString(httpResult.aResultCode),
							Toast.LENGTH_LONG).show();
				}
			}
			default:
				break;

			}
			super.handleMessage(msg);
		}

	};
	/**
	 * What code for the photo-list reply in handler. It shares the value 1 with Handler_Dashi_Ta
	 * and JS_CallBack_Save_Ta_Date, which are read by different receivers.
	 */
	private static final int HANDLER_CODE_PIC = 1;

	private void showDaShiJieXieDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.wo_dashi_to_ta,
				null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		// The text is read back from UserInfo, not from mDaShi_Ta, so saveDashiTa must run before
		// this dialog is built.
		textView.setText(UserInfo.getInstance().getDaShiTa(this));
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());

		FullScreenDialog dialog = new FullScreenDialog(this);
		dialog.setContentView(view);
		dialog.setDismissId(R.id.but);
		dialog.show();
	}

	private void showMarriagePowerDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.wo_power,
				null);
		TextView textView = (TextView) view.findViewById(R.id.text);

		textView.setMovementMethod(ScrollingMovementMethod.getInstance());

		FullScreenDialog dialog = new FullScreenDialog(this);
		dialog.setContentView(view);
		dialog.setDismissId(R.id.but);
		dialog.show();
	}

	private void reSetJiangLi() {
		// Re-reads every reward state from UserInfo. It is called from initView, from onResume and
		// after a successful share, keeping the three rewards in step with the stored flags.
		vUserInfo.setText(UserInfo.getInstance().getUserInfo(this));
		setMarriagePower();

		if (UserInfo.getInstance().getUserInfoIsComplete()) {
			mJiangLi2Text.setText(R.string.wo_jiangli_2_after);
			mJiangLi2Button.setText(R.string.wo_wanshan_after);
		} else {
			mJiangLi2Text.setText(R.string.wo_jiangli_2_befor);
			mJiangLi2Button.setText(R.string.wo_wanshan_before);
		}

		// The rating reward swaps between two views rather than changing text; exactly one of them
		// is visible.
		if (!UserInfo.getInstance().getIsComment(this)) {
			mJiangLi3_before.setVisibility(View.VISIBLE);
			mJiangLi3_after.setVisibility(View.GONE);
		} else {
			mJiangLi3_before.setVisibility(View.GONE);
			mJiangLi3_after.setVisibility(View.VISIBLE);
		}

	}

	private void setMarriagePower() {
		// Before a share the plain reward string is shown; after one, the line becomes a dated
		// power forecast drawn with images.
		if (UserInfo.getInstance().getIsShare(WoActivity.this)) {
			Date date = new Date();
			// SimpleDateFormat treats only ASCII letters as pattern letters. So yyyy, MM and dd
			// are filled in, while the Chinese text and the four escaped marker sequences stay
			// literal and can be found again by the regexes below.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"婚恋能量预报 yyyy年 \u25c0\ufe0f  MM月 4\u20e3\ufe0f dd日  \u2b50\ufe0f    \u2764\ufe0f\ufe0f");
			String powerStr = dateFormat.format(date);
			SpannableStringBuilder builder = new SpannableStringBuilder(
					powerStr);

			// Each marker gets an ImageSpan over its exact match range, so the characters stay in
			// the text but draw as a picture. The first marker shows the year power, the second
			// the month, the third the day, and the last the fixed drawable R.drawable.i.
			int id = getMarriagePowerImage(UserInfo.getInstance()._MarriagePower_Year);
			Pattern pattern = Pattern.compile("\u25c0\ufe0f");
			Matcher matcher = pattern.matcher(powerStr);

			// With this format each marker occurs once, so each loop sets a single span. Digits
			// from the date never match, because none is followed by the marker's escaped
			// characters.
			while (matcher.find()) {
				builder.setSpan(new ImageSpan(WoActivity.this, id),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			id = getMarriagePowerImage(UserInfo.getInstance()._MarriagePower_Month);
			pattern = Pattern.compile("4\u20e3\ufe0f");
			matcher = pattern.matcher(powerStr);

			while (matcher.find()) {
				builder.setSpan(new ImageSpan(WoActivity.this, id),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			id = getMarriagePowerImage(UserInfo.getInstance()._MarriagePower_Day);
			pattern = Pattern.compile("\u2b50\ufe0f");
			matcher = pattern.matcher(powerStr);

			while (matcher.find()) {
				builder.setSpan(new ImageSpan(WoActivity.this, id),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			pattern = Pattern.compile("\u2764\ufe0f");
			matcher = pattern.matcher(powerStr);

			while (matcher.find()) {
				builder.setSpan(new ImageSpan(WoActivity.this, R.drawable.i),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			mJiangLi_1.setTextSize(getResources().getDimension(
					R.dimen.wo_jiangli_1_after_size));
			mJiangLi_1.setText(builder);
		} else {
			mJiangLi_1.setText(R.string.wo_jiangli_1);
		}
	}

	private int getMarriagePowerImage(int power) {
		// Maps a power level to its image: 2 and 3 get their own drawables, while 1 and any other
		// value, such as 0 or 5, fall back to marr_power_1.
		int i = R.drawable.marr_power_1;
		switch (power) {
		case 1:
			break;
		case 2:
			i = R.drawable.marr_power_2;
			break;
		case 3:
			i = R.drawable.marr_power_3;
			break;
		default:
			break;
		}

		return i;
	}

	/**
	 * Codes passed to runJsFunction and switched on in jsInterface. Together with
	 * JS_CallBack_Save_Ta_Date (1) they are distinct, which keeps the three replies apart.
	 */
	private static final int JS_Code_Marrage_power = 2;
	private static final int JS_Code_Ta_Question = 3;
	/**
	 * Set from the picker's calendar flag and used only for the conversion below. The JavaScript
	 * payload always sends isLunarDate false because the date has already been converted to solar.
	 */
	private boolean isLunarDate = false;

	private UserDateSelect.UsetDateSelectClickListener dateSelectClickListener = new UserDateSelect.UsetDateSelectClickListener() {
		@Override
		public void setString(String str) {
			// After spaces are removed, the string is split on underscores: index 0 is the
			// calendar type, 1 to 3 are the date parts, and 4 holds the hour label from character
			// 11 onward.
			str = str.replace(" ", "");
			String[] dates = str.split("_");

			// Any type other than SOLAR_CALENDAR is treated as lunar.
			if (Integer.parseInt(dates[0]) == UserDateSelect.SOLAR_CALENDAR) {
				isLunarDate = false;
			} else {
				isLunarDate = true;
			}

			Solar s;
			LunarCalendar l;
			// An hour label containing 晚子 moves the birthday to the next day in whichever calendar
			// was picked. Both the solar and lunar forms are then derived from the shifted date.
			if (str.contains("晚子")) {
				if (isLunarDate) {
					l = new LunarCalendar(dates[1], dates[2], dates[3])
					.getNextDay();
					s = new Solar(l);
				} else {
					s = new Solar(dates[1], dates[2], dates[3]).getNextDay();
					l = s.toLunar();
				}
			} else {
				if (isLunarDate) {
					l = new LunarCalendar(dates[1], dates[2], dates[3]);
					s = new Solar(l);
				} else {
					s = new Solar(dates[1], dates[2], dates[3]);
					l = s.toLunar();
				}

			}
			Log.e(TAG,
					str + " -> "
							+ l.toString()
							+ " -> " + s.toString());
			mSolarDate = s.toFormatHttp();
			// dates[4] must be at least 11 characters long, or substring throws.
			mTime = dates[4].substring(11);
			// Any label containing 子 is normalised to 子時 here, because the late case has already
			// been handled by the day shift above.
			if (mTime.contains("子")) {
				mTime = "子时";
			}

			// The displayed text passes the label through Tools.getTime, while saveTaBirthdayToJs
			// sends the raw label.
			String date = mSolarDate + "-" + Tools.getTime(mTime);
			vTaBirthday.setText(date);

			// Starts the JavaScript chain that ends with the heart rating in vStar.
			saveTaBirthdayToJs();
		}

	};
	/**
	 * Solar date and hour label of the other person's birthday. Both are written by
	 * dateSelectClickListener, read by saveTaBirthdayToJs, and stay null until a date is picked.
	 */
	private String mSolarDate = null;
	private String mTime = null;
	private JSInterface jsInterface = new JSInterface() {
		@Override
		public void callback(int callbackCode, String str) {
			// Dispatches on the code given to runJsFunction, chaining the birthday save to the
			// marriage index request.
			switch (callbackCode) {
			case JS_CallBack_Save_Ta_Date: {
				// After the birthday is saved, the marriage index is requested; its result returns
				// here under JS_Code_Marrage_power.
				String JsFun = "javascript:getMarriageIndex()";
				MainApplication.getInstance().runJsFunction(
						JS_Code_Marrage_power, JsFun, jsInterface);
			}
			break;
			case JS_Code_Marrage_power: {
				try {
					// A non-numeric result is caught and leaves the image unchanged. A number is
					// expected in 0 to 6, the indices of hearts; for example, 4 selects heart6_4.
					final int starCount = Integer.parseInt(str);
					// The view update is posted to handler, so it runs on the thread whose looper
					// built handler rather than on whichever thread delivered the callback.
					handler.post(new Runnable() {
						@Override
						public void run() {
							int[] hearts = { R.drawable.heart6_0,
									R.drawable.heart6_1, R.drawable.heart6_2,
									R.drawable.heart6_3, R.drawable.heart6_4,
									R.drawable.heart6_5, R.drawable.heart6_6 };
							vStar.setImageResource(hearts[starCount]);
						}
					});

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			break;
			case JS_Code_Ta_Question: {
				try {
					// The reply is a JSON object whose request field becomes answerItem in the
					// post below.
					JSONObject jsonObject = new JSONObject(str);
					String request = jsonObject.getString("request");

					// prepend and append are kept and wrapped around the analysis text when the
					// server replies under Handler_Dashi_Answer.
					mAppend = jsonObject.optString("append", "");
					mPrepend = jsonObject.optString("prepend", "");

					// 得到信息后通过HTTP 交给后台分析数据,并返回分析的结果
					HttpTools
					.getInstance()
					.HttpPost(
							Constants.URL_LOGIN + "/getSecretAnalyze.action",
							new String[] { "acctCode", "subCode",
									"loginToken", "type", "questionNo",
							"answerItem" },
							new String[] { UserInfo.getInstance().getAcctCode(),
									UserInfo.getInstance().getSubCode(),
									UserInfo.getInstance().getLoginToken(), "2",
									mQuestionNo, request },
									handlerDaShiJieXie_Ta, Handler_Dashi_Answer);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
			default:
				break;
			}

		}
	};
	/**
	 * JS_CallBack_Save_Ta_Date is a jsInterface code, while the two Handler_ constants are what
	 * values for handlerDaShiJieXie_Ta. Sharing the value 1 does not clash because they are read
	 * in different places.
	 */
	private static final int JS_CallBack_Save_Ta_Date = 1;
	private static final int Handler_Dashi_Ta = 1;
	private static final int Handler_Dashi_Answer = 2;

	private void showDateSelect() {
		UserDateSelect sel = new UserDateSelect(this,
				R.layout.userinfo_date);
		sel.showSelectDialog();
		// A confirmed pick reaches dateSelectClickListener.setString.
		sel.setUsetDateSelectClickListener(dateSelectClickListener);
	}

	private void saveTaBirthdayToJs() {
		String date = mSolarDate + "-" + mTime;

		// Builds a call that passes a quoted JSON-like string with single-quoted keys. The gender
		// sent is the opposite of the user's, so a male user sends 女.
		String jsStr = "javascript:saveTaInformation(\"{'sysFont':'0',";
		jsStr += "'name':'TA','gender':'";
		jsStr += (UserInfo.getInstance().isMale() ? "女" : "男") + "','birthday':'";
		jsStr += date;
		jsStr += "', 'isLunarDate' :'false'";
		jsStr += "}\")";
		// Drops a zero after every hyphen in the whole call, for example 1990-10-03 becomes
		// 1990-10-3, while -10 stays as it is.
		jsStr = jsStr.replace("-0", "-");
		MainApplication.getInstance().runJsFunction(JS_CallBack_Save_Ta_Date,
				jsStr, jsInterface);
	}

	/**
	 * 请求自拍照列表
	 */
	private void getPicture() {
		// The reply reaches handler under HANDLER_CODE_PIC, which builds the list and caches it in
		// UserInfo.
		HttpTools.getInstance().HttpPost(
				Constants.URL_LOGIN + "/getAllPhotos.action",
				new String[] { "acctCode", "subCode", "loginToken" },
				new String[] { UserInfo.getInstance().getAcctCode(),
						UserInfo.getInstance().getSubCode(),
						UserInfo.getInstance().getLoginToken() }, handler, HANDLER_CODE_PIC);
	}

	/**
	 * Photos behind the head gallery. While null, HeadAdapter reports zero items.
	 */
	private ArrayList<PictureItemData> allPictureItemDatas = null;
	private String mAppend = null;
	private String mPrepend = null;
	private String mQuestionNo = null;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HANDLER_CODE_PIC:
				HttpResultArray result = new HttpResultArray(msg.obj.toString());
				if (result.isOK) {
					// Entries that fail to parse are skipped, so the list can be shorter than the
					// JSON array.
					int icount = result.JsonBody.length();
					allPictureItemDatas = new ArrayList<PictureItemData>();
					for (int i = 0; i < icount; i++) {
						try {
							PictureItemData data = new PictureItemData();
							data.init(result.JsonBody.getJSONObject(i));
							allPictureItemDatas.add(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Caching in UserInfo lets onResume skip the request next time.
					UserInfo.getInstance().setAllPicture(allPictureItemDatas);
					mHeadAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(WoActivity.this, ErrorCode.getString(result.aResultCode),
							Toast.LENGTH_LONG).show();
				}

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private class HeadAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			return allPictureItemDatas == null ? 0 : allPictureItemDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHold {
			ImageView imageView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no view is recycled. The ImageView is stored in a holder
			// tag so later calls skip findViewById.
			if (convertView == null) {
				ViewHold viewHold = new ViewHold();
				convertView = LayoutInflater.from(WoActivity.this).inflate(
						R.layout.com_imageview, null);
				viewHold.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				convertView.setTag(viewHold);
			}
			ViewHold vh = (ViewHold) convertView.getTag();
			PictureItemData itemData = allPictureItemDatas.get(position);
			// ImageLoader fills the reused view from the item's URL using the app-wide display
			// options.
			ImageLoader.getInstance().displayImage(
					itemData.imageUrlPath,
					vh.imageView,
					MainApplication.getInstance().options,
					animateFirstListener);
			return convertView;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Every head opens the profile screen with an empty bundle; the tapped position is not
			// passed on.
			Intent intent = new Intent(WoActivity.this, UserInfoActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("UserInfoActivity", bundle);
			startActivity(intent);
		}

	};
	/**
	 * Time of the last back press that showed the toast; 0 means there has been none yet.
	 */
	private long mSystime = 0;

	@Override
	public void onBackPressed() {
		long t = System.currentTimeMillis();
		// Two presses within 1000 ms exit. A press at 5000 ms shows the toast, and one at 5600 ms
		// (600 apart) closes the screen. A press at 6200 ms (1200 apart) instead shows the toast
		// again and restarts the window.
		if (mSystime == 0 || t - mSystime >= 1000) {
			Toast.makeText(WoActivity.this, "连续点击两次退出", Toast.LENGTH_LONG)
			.show();
			mSystime = t;
		} else {
			super.onBackPressed();
		}
	}

	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// Receiving this broadcast action finishes the screen; onDestroy unregisters the receiver.
		intentFilter.addAction("com.tian.main.wo");
		registerReceiver(broadcastReceiver, intentFilter);

		// A cached photo list from UserInfo avoids a new request.
		if (UserInfo.getInstance().getAllPic() == null) {
			getPicture();
		} else {
			allPictureItemDatas = UserInfo.getInstance().getAllPic();
			mHeadAdapter.notifyDataSetChanged();
		}

		// After its first call on this instance, getGreetHead returns at once.
		getGreetHead();
		reSetJiangLi();
		MobclickAgent.onResume(this);
		// Routes WeChat share results to mWXListener; onDestroy sets the listener back to null.
		WXLoginHandler.getInstance().setHandlerListener(mWXListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume to close the analytics session for this screen.
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
		WXLoginHandler.getInstance().setHandlerListener(null);
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WoActivity.this.finish();
		}
	};

	@Override
	protected void onStop() {

		super.onStop();
	}

	private WXLoginHandler.WXLoginHandlerListener mWXListener = new WXLoginHandler.WXLoginHandlerListener() {
		@Override
		public boolean setCode(String base, int errCode) {
			// ERR_OK marks the share as done and redraws the reward text with the power
			// forecast.
			if (errCode == BaseResp.ErrCode.ERR_OK) {
				Toast.makeText(WoActivity.this, "分享成功！", Toast.LENGTH_LONG).show();
				UserInfo.getInstance().setShare(WoActivity.this, true);
				reSetJiangLi();
			} else {
				Toast.makeText(WoActivity.this, "分享失败！", Toast.LENGTH_LONG).show();
			}
			return false;
		}
	};
	private ArrayList<SuPeiPerson> vipCommendPerson = new ArrayList<SuPeiPerson>();

	/**
	 * Posts the account credentials; the reply goes to mVIPHandler.
	 */
	private void getVIPCommend() {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance()
				.getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance()
				.getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance()
				.getLoginToken()));
		new HttpHandler().httpPost(Constants.URL_SUPEI + "/vipRecommended.action",
				params, mVIPHandler);
	}

	private static final int HANDLER_CODE_VIP = 1;
	private Handler mVIPHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (HANDLER_CODE_VIP) {
			case HANDLER_CODE_PIC:
				HttpResultArray result = new HttpResultArray(msg.obj.toString());
				if (!result.isOK) {
					Toast.makeText(WoActivity.this, ErrorCode.getString(result.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void initVIPCommend(JSONArray array) {
		int icount = array.length();
		// An empty array hides the VIP section. Otherwise the list is refilled with at most the
		// first three entries that parse.
		if (icount == 0) {
			findViewById(R.id.vip_commend).setVisibility(View.GONE);
		} else {
			findViewById(R.id.vip_commend).setVisibility(View.VISIBLE);
			vipCommendPerson.clear();
			for (int i = 0; i < icount && i < 3; i++) {
				try {
					SuPeiPerson itemPerson = new SuPeiPerson(
							array.getJSONObject(i));
					vipCommendPerson.add(itemPerson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Relative paths of heads that greeted the user; runnableGreet consumes them from the front.
	 */
	private ArrayList<String> allHeadPic = new ArrayList<String>();

	private class GreetAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		LayoutInflater inflater = LayoutInflater.from(WoActivity.this);

		@Override
		public int getCount() {
			// Reports at most one row, so getView only ever draws position 0, the head currently
			// at the front of allHeadPic.
			return allHeadPic == null || allHeadPic.size() == 0 ? 0 : 1;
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.com_greet, null);
			}

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.head);

			// Paths are joined to Constants.URL_BASE with a slash.
			ImageLoader.getInstance().displayImage(
					Constants.URL_BASE + "/" + allHeadPic.get(position),
					imageView,
					MainApplication.getInstance().options,
					animateFirstListener);
			return convertView;
		}
	}

	/**
	 * 请求向我打招呼的人的头像
	 */
	private void getGreetHead() {
		// The guard is set before the request is sent, so a failed request is not retried while
		// this instance lives.
		if (hasGetGreet) {
			return;
		}
		hasGetGreet = true;
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance()
				.getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance()
				.getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance()
				.getLoginToken()));
		// anotherSubCode repeats the user's own subCode, alongside the credentials and type WO.
		params.add(new BasicNameValuePair("type", "WO"));
		params.add(new BasicNameValuePair("anotherSubCode", UserInfo
				.getInstance().getSubCode()));
		new HttpHandler().httpPost(Constants.URL_BASE
				+ "/personal/getGreetMeSubAvatars.action", params, mGreetHandler);
	}

	private boolean hasGetGreet = false;

	private Handler mGreetHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Only HTTP_OK is handled; any other what value is passed on without a toast.
			case HttpHandler.HTTP_OK:
				HttpResultArray result = new HttpResultArray(msg.obj.toString());
				if (result.isOK) {
					setGreet(result.JsonBody);
				}else{
					Toast.makeText(WoActivity.this, ErrorCode.getString(result.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	private GreetAdapter greetAdapter = null;
	private void setGreet(JSONArray array){
		int iCount = array.length();
		// The list is cleared rather than replaced, so GreetAdapter and runnableGreet keep reading
		// the same object.
		if(allHeadPic == null){
			allHeadPic = new ArrayList<String>();
		}else{
			allHeadPic.clear();
		}
		for(int i = 0; i < iCount; i++){
			try {
				allHeadPic.add(array.getString(i));
				
				// The adapter is created and attached when the first URL is added, so an empty
				// reply leaves mGreetList without an adapter.
				if(greetAdapter == null){
					greetAdapter = new GreetAdapter();
					mGreetList.setAdapter(greetAdapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(greetAdapter != null){
			greetAdapter.notifyDataSetChanged();
		}
		// The rotation starts even for an empty list; its first run then finds nothing and stops
		// without reposting.
		handlerGreet.postDelayed(runnableGreet, 3000);
	}
	
	Handler handlerGreet = new Handler();
	/**
	 * Cycles the greeting heads. Each run drops the entry at index 0, so the single row of
	 * GreetAdapter shows the next URL. The first run comes 3000 ms after setGreet, and it reposts
	 * itself every 3000 ms until the list is empty.
	 */
	private Runnable runnableGreet = new Runnable() {
		
		@Override
		public void run() {
			if(allHeadPic.size() > 0){
				allHeadPic.remove(0);
			}
			
			if(allHeadPic.size() > 0){
				handlerGreet.postDelayed(runnableGreet, 3000);
			}else{
				handlerGreet.removeCallbacks(runnableGreet);
			}
			
			// Refreshing after the removal makes the single row show the new front head, or vanish
			// once the list is empty.
			if(greetAdapter != null){
				greetAdapter.notifyDataSetChanged();
			}
		}
		
	};
	
}
