/*
 * Shows a list of private-analysis questions for the user or for the partner (TA), and fetches
 * each answer only when its row is clicked. The mode comes from the launch Bundle stored under
 * FROM. Questions load by HTTP GET into myAllPrivate through questionListHandler, and SimiAdapter
 * displays them. Clicking an unanswered row runs that question's JS method through
 * MainApplication. The JS reply gives a request string plus prepend and append texts; the request
 * is posted to the server, and handler stores the returned analysis in the item and expands it. In
 * TA mode the application's JS user info is replaced with the partner's from onCreate or onRestart
 * until onStop.
 */
package cn.galvalix.tuoguang.ziwei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.main.MainActivity;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpResultArray;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.Tools;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateResolveActivity extends Activity {
	
	/**
	 * FROM is the key of the Bundle extra that carries SIMI_TYPE and, in TA mode, TA_Brithday.
	 */
	public static final String FROM = "Bunlde" ;
	/**
	 * MY and TA are also sent to the server as the type parameter, as 1 and 3.
	 */
	public static final int FIRST_LOGIN = 0 ;
	public static final int MY = 1;
	public static final int TA = 3;
	public static final String SIMI_TYPE = "SIMI" ;  // value = FIRST_LOGIN, MY or TA
	private static final String TAG = "PrivateResolveActivity";
	private View mBackView = null ;
	private View mNextView = null ;
	private ListView vSimiDetail = null; 
	private SimiAdapter mSimiAdapter = null ;  
	
	/**
	 * Holds only MY or TA, since FIRST_LOGIN is mapped to MY with isFirstLogin set.
	 */
	private int mSiMiType = MY ;
	private boolean isFirstLogin = false ;  // 第一次登陆
	private ArrayList<MyPrivateResolve> myAllPrivate = new ArrayList<MyPrivateResolve>();
	/**
	 * The item that the next JS or server reply is written to; each wrapping callback resets it to
	 * its own item before delegating.
	 */
	private MyPrivateResolve mItemClickResolve = null ;
	private static final int JS_CallBack_Code_1 = 1;
	private MainApplication mMainApplication = null ;
	
	
	private TextView vTitle ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_private_resolve_layout);
		Bundle b = getIntent().getBundleExtra(FROM);
		// A type other than 0, 1 or 3 keeps the defaults: MY mode, not first login, not TA.
		int type = b.getInt(SIMI_TYPE);
		if (type == FIRST_LOGIN) {
			isFirstLogin = true;
			mSiMiType = MY;
		} else if (type == MY) {
			mSiMiType = MY;
			isFirstLogin = false;
		} else if (type == TA) {
			isFirstLogin = false;
			mSiMiType = TA;
			isTaSiMi = true ;
			mBirthday = b.getString(TA_Brithday);
		}
		initView();
		mMainApplication = MainApplication.getInstance();
		if (!isTaSiMi) {
			getQuestionList();
		}else{
			// For TA, the app's user info is replaced with the partner's before the questions
			// load, so the JS answer methods compute for the partner. onStop puts the user's own
			// info back, and onRestart the partner's again.
			mMainApplication.setUserInfo(getTAJS_SaveUserInfo());
			getTaQuestionList();
		}
	}
	
	private void initView() {
		mBackView = findViewById(R.id.back);
		mNextView = findViewById(R.id.next_step);
		mBackView.setOnClickListener(clickListener);
		mNextView.setOnClickListener(clickListener);	
		vSimiDetail = (ListView) findViewById(R.id.simi_list) ;
		mSimiAdapter = new SimiAdapter();
		vSimiDetail.setAdapter(mSimiAdapter);
		vSimiDetail.setOnItemClickListener(onItemClickListener);
		// In first-login mode only next step shows, which leads on to MainActivity; otherwise only
		// back shows.
		if (isFirstLogin) {
			mNextView.setVisibility(View.VISIBLE);
			mBackView.setVisibility(View.GONE);
		}else{
			mNextView.setVisibility(View.GONE);
			mBackView.setVisibility(View.VISIBLE);
		}
		
		
		vTitle = (TextView) findViewById(R.id.title);
		if (isTaSiMi) {
			vTitle.setText("TA的私密解析");
		}else{
			vTitle.setText("我的私密解析");
		}
	}
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			getItemAnswer(position);
		}
	};
	/**
	 * The reply from JS and then from the server is written to the item that started the request,
	 * even when another item was clicked meanwhile.
	 */
	private void getItemAnswer(int postion) {
		mItemClickResolve = myAllPrivate.get(postion);
		// An answered item only toggles its expanded state, with no JS call or network request.
		if (mItemClickResolve.haveAnswer()) {
			mItemClickResolve.isShow = !mItemClickResolve.isShow ;
			mSimiAdapter.notifyDataSetChanged();
		} else {
			
			 String jsfunctionSave = mItemClickResolve.jsMethod ;
			 // A jsMethod of N() becomes javascript:N(); a value that already holds the prefix is
			 // kept as is.
			 if (!jsfunctionSave.contains("javascript:")) {
				 jsfunctionSave = "javascript:"+jsfunctionSave;
			}
			 
			 final MyPrivateResolve item = mItemClickResolve;
			 MainApplication.getInstance().runJsFunction(JS_CallBack_Code_1, jsfunctionSave, new JSInterface() {

				@Override
				public void callback(int callbackCode, String jsonStr) {
					// Set before delegating so that callback reads the item that was clicked, not
					// the one clicked last.
					mItemClickResolve = item;
					jsInterface.callback(callbackCode, jsonStr);
				}
			}); 
		}
	}
	
	/**
	 * Expects JSON with a request string; prepend and append default to empty strings. If request
	 * is missing, getString throws before the POST, so nothing is sent and the item stays
	 * unanswered, and a later click runs the JS again.
	 */
	public void callback(int backCode , String json) {
		Log.e(TAG, "JS back : "+json);
		switch (backCode) {
		case JS_CallBack_Code_1:
			try {
				// Captured here so that the server reply is written back to this item.
				final MyPrivateResolve item = mItemClickResolve;
				JSONObject j = new JSONObject(json);
				String request = j.getString("request");
				mItemClickResolve.append = j.optString("append", "");
				mItemClickResolve.prepend = j.optString("prepend","");
				// The type sent is mSiMiType, so 1 for the user's own questions and 3 for the
				// partner's.
				HttpTools.getInstance().HttpPost(Constants.URL_LOGIN+"/getSecretAnalyze.action",
						new String[]{"acctCode" ,"subCode","loginToken","type","questionNo","answerItem"},
						new String[]{ UserInfo.getInstance().getAcctCode(),
						UserInfo.getInstance().getSubCode(),
								UserInfo.getInstance().getLoginToken(),
								mSiMiType + "",
								mItemClickResolve.questionNo,
								request},
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								mItemClickResolve = item;
								handler.handleMessage(msg);
							}
						}, HANDLER_Answer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 
			break;
		}
	}
	private static final int HANDLER_Answer = 2; 
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_Answer:{
				// On success, initHttpStr stores the analysis and sets isShow, so the row expands.
				// On failure, only a toast shows, and answer stays null, so the next click retries
				// from the JS step.
				HttpResult res = new HttpResult(msg.obj.toString());
				if (res.isOK) {
					mItemClickResolve.initHttpStr(res.JsonBody);
					mSimiAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(PrivateResolveActivity.this,
							ErrorCode.getString(res.aResultCode),
							Toast.LENGTH_LONG).show();
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking needs onResume and onPause to be paired.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.next_step:
				Intent intent = new Intent(PrivateResolveActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finishing here takes this screen off the back stack, so going back from
				// MainActivity does not return to it.
				finish();
				break;
			}
		}
	};
	
	private static final int HANDLER_QuestionList = 1;
	private Handler questionListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_QuestionList:
				// Each parsed entry is appended to myAllPrivate; an element that is not a JSON
				// object is skipped.
				HttpResultArray array = new HttpResultArray(msg.obj.toString());
				if (array.isOK) {
					int iCount = array.JsonBody.length();
					for (int i = 0; i < iCount; i++) {
						MyPrivateResolve ser = new MyPrivateResolve();
						try {
							ser.init(array.JsonBody.getJSONObject(i));
							myAllPrivate.add(ser);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mSimiAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(PrivateResolveActivity.this,
							ErrorCode.getString(array.aResultCode),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void getQuestionList() {
		// Type 1 asks for the user's own questions, using the user's own gender.
		HttpTools.getInstance().HttpGet(
				Constants.URL_LOGIN + "/getAllSecretQuestions.action",
				new String[] { "type","gender" },
				new String[] { 1 + "" ,UserInfo.getInstance().getGenderSimple()},
				questionListHandler, HANDLER_QuestionList);
	}
	
	/**
	 * Set only in onCreate for TA mode; it gates the user-info swap in onCreate, onRestart and
	 * onStop.
	 */
	private boolean isTaSiMi = false ;
	/**
	 * Expected in yyyyMMddHHmmss form, because getTAJS_SaveUserInfo parses it with that pattern.
	 */
	private String mBirthday = null ;
	public static final String TA_Brithday = "TA_Brithday"; 
	
	private void getTaQuestionList() {
		// the partner's questions use the gender opposite to the user's
		HttpTools.getInstance().HttpGet(
				Constants.URL_LOGIN + "/getAllSecretQuestions.action",
				new String[] { "type","gender" },
				new String[] { 3 + "" ,UserInfo.getInstance().isMale() ? "F":"M"},
				questionListHandler, HANDLER_QuestionList);
	}

	private JSInterface jsInterface = new JSInterface() {

		@Override
		public void callback(int callbackCode, String jsonStr) {
			PrivateResolveActivity.this.callback(callbackCode, jsonStr);
		}
	};

	/**
	 * One question row. Its answer stays null until the server replies, and isShow holds whether
	 * the row is expanded.
	 */
	public class MyPrivateResolve {
		public String questionNo;
		public String questionName;
		public String jsMethod;
		public String answer = null;
		private String append ;
		private String prepend;
		private boolean isShow = false ;

		public void init(JSONObject j) {
			try {
				this.questionNo = j.getString("questionNo");
				this.questionName = j.getString("questionName");
				// The appended parentheses turn the method name into a call, so getItemAnswer can
				// run it as a javascript: URL.
				this.jsMethod = j.getString("jsMethod") + "()";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void initHttpStr(JSONObject j) {
			try {
				isShow = true;
				answer = j.getString("analyze");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public boolean getIsShow(){
			return isShow;
		}
		
		public String getAnswer(){
			if (answer ==null) {
				return null;
			}
			// The text is prepend, then answer, then append, as WoActivity shows it. It stays null
			// until a server answer arrives.
			return prepend+answer+append;
		}

		public boolean haveAnswer() {
			return answer != null;
		}
	}

	/**
	 * getItem and getItemId return placeholders; getView reads myAllPrivate directly by position.
	 */
	private class SimiAdapter extends BaseAdapter {

		public int getCount() {
			return myAllPrivate.size();
		}

		public Object getItem(int postion) {
			return null;
		}

		public long getItemId(int postion) {
			return 0;
		}

		public View getView(int postion, View v, ViewGroup groud) {
			// A new row is inflated and given a holder; a recycled row reuses the holder kept in
			// its tag.
			if (v == null) {
				ViewHold h = new ViewHold();
				v = LayoutInflater.from(PrivateResolveActivity.this).inflate(
						R.layout.simi_list_item, null);
				h.vTitle = (TextView) v.findViewById(R.id.simi_question);
				h.vDetail = (TextView) v.findViewById(R.id.simi_detail);
				h.vLine = (TextView) v.findViewById(R.id.line);
				// Looked up by the same id as vTitle, so both fields refer to one view.
				h.vTitleBg = v.findViewById(R.id.simi_question) ;
				v.setTag(h);
			}
			ViewHold h = (ViewHold) v.getTag();
			MyPrivateResolve s = myAllPrivate.get(postion);
			if (s.isShow) {
				h.vDetail.setVisibility(View.VISIBLE);
				h.vLine.setVisibility(View.VISIBLE);
			}else{
				h.vDetail.setVisibility(View.GONE);
				h.vLine.setVisibility(View.GONE);
			}
			h.vTitle.setText(s.questionName);
			// For an unanswered item, getAnswer returns null, so the detail text shows empty.
			h.vDetail.setText(s.getAnswer());
			return v;
		}

		class ViewHold {
			TextView vTitle;
			TextView vDetail;
			TextView vLine ; 
			View vTitleBg;
		}
	}

	private String getTAJS_SaveUserInfo() {
		// Builds a saveUserInfo JS call for the partner. A birthday with hour 08 becomes
		// 'yyyy-MM-dd-' followed by Tools.getChineseTime(8). The name is fixed as XX, and
		// isLunarDate is false.
		Date date = Tools.StringToDate(mBirthday,"yyyyMMddHHmmss");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String toReturn = "javascript:saveUserInfo(\"{'sysFont':'0',";
		toReturn += "'name':'XX',";
		// The partner's gender is the opposite of the user's: a male user gives 女 (female),
		// otherwise 男 (male).
		toReturn += "'gender':'" + (UserInfo.getInstance().isMale()? "女":"男") + "',";
		toReturn += "'birthday':'";
		int hour = date.getHours() ; 
		toReturn += simpleDateFormat.format(date);
		String HH = Tools.getChineseTime(hour);
		toReturn += "-"+HH;
		toReturn += "',";
		toReturn += " 'isLunarDate' :'false'" ;
		toReturn += "}\")";
		return toReturn;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isTaSiMi) {
			mMainApplication.setUserInfo(getTAJS_SaveUserInfo());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isTaSiMi) {
			// This restores what onCreate or onRestart replaced for TA. Any exit path must pass
			// here, or later JS calls keep using the partner's data.
			mMainApplication.setUserInfo(UserInfo.getInstance().getJS_SaveUserInfo());
		}
	}
	
}
