/*
 * Shows this lunar year's marriage-power chart. It sets a dated title, then drives a chain of
 * JavaScript calls through MainApplication.runJsFunction, where each reply comes back to callback
 * with a code that picks the next request. The chain saves the user's basic info to get a token,
 * fetches 12 palace sections and then 12 star sections one reply at a time, then two star-glow
 * sets, and finally an energy report whose integer picks the images and text that showPaiPanView
 * draws. The shared count field tracks progress in each 12-step loop, and mMingPanData collects
 * all results.
 */
package cn.galvalix.tuoguang.ziwei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.MingPanData;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.data.XingYaoData;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.ui.PaipanView;
import cn.galvalix.tuoguang.util.LunarCalendar;
import cn.galvalix.tuoguang.util.TLog;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MarriagePowerActivity extends Activity {
	private static final String TAG = "MarriagePowerActivity";
	private TextView mTimeView = null;
	private int year;
	private PaipanView mPaipanView = null;
	private TextView mNextStep = null;
	private TextView mZiWeiDaShiJieXi = null;
	private View mBackView = null;
	private TextView vToVIP = null; // 升级VIP    left
	/**
	 * True only when the launching intent carries a bundle whose ActivityFrom is RegisterActivity;
	 * it swaps the back button for next-step and picks the mode passed to PrivateResolveActivity.
	 */
	private boolean isFirstLogin = false;
	private MainApplication application = null;
	/**
	 * Power level parsed from the energy report; showPaiPanView treats 1 and 2 specially and any
	 * other value like 3.
	 */
	private int mMarriagePower = 3; 
	private ImageView mMarriageEnergy = null;
	private MingPanData mMingPanData = null;
	public static final String ActivityFrom = "ActivityFrom";
	public static final String AcrivityFromName = "RegisterActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_power_layout);
		// Current lunar year, used both to build MingPanData and as an argument to each section
		// request.
		year = new LunarCalendar(new Date()).getYear();
		
		
		application = MainApplication.getInstance();
		
		
		// A missing bundle, a missing name or any other name all leave isFirstLogin false.
		Bundle bundledata = getIntent().getBundleExtra("bundle");
		if (bundledata == null) {
			isFirstLogin = false;
		} else {
			String name = bundledata.getString(ActivityFrom);
			if (name != null && name.equals(AcrivityFromName)) {
				isFirstLogin = true;
			} else {
				isFirstLogin = false;
			}
		}
		
		initView();
		
	}

	private void initView(){
		mTimeView = (TextView)findViewById(R.id.year_date);
		mPaipanView = (PaipanView)findViewById(R.id.paipanview); 
		mNextStep = (TextView)findViewById(R.id.next_step);
		mNextStep.setOnClickListener(clickListener);
		mZiWeiDaShiJieXi = (TextView)findViewById(R.id.ziwei_dashijiexi);
		mZiWeiDaShiJieXi.setOnClickListener(clickListener);
		mBackView = findViewById(R.id.back);
		mBackView.setOnClickListener(clickListener);
		vToVIP = (TextView)findViewById(R.id.setvip);
		vToVIP.setOnClickListener(clickListener);
		mMarriageEnergy = (ImageView)findViewById(R.id.marriage_energr);
		
		LunarCalendar cal = new LunarCalendar();
        Date stDate = cal.getThisYearFirstDay().getDate();
        Date edDate = (new LunarCalendar()).getThisYearEndDay().getDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        // The title is the first and last day of this lunar year, each formatted as yyyy.MM.dd and
        // joined by a dash, followed by the localized title text.
        String title = sdf.format(stDate) + "-" + sdf.format(edDate) + getResources().getString(R.string.marriage_title);
        mTimeView.setText(title);
        // mMingPanData is only assigned in getLiuNianBegin, so it is still null here and the JS
        // chain starts; the chart is drawn later from callback.
        if(mMingPanData!=null){
        	showPaiPanView();
        	
        }else{
        	saveUserBasicInfo();
        }
        

		if (isFirstLogin) {
			mNextStep.setVisibility(View.VISIBLE);
			mBackView.setVisibility(View.GONE);
		} else {
			mNextStep.setVisibility(View.GONE);
			mBackView.setVisibility(View.VISIBLE);
		}
		
		
	
	} 
	
	/**
	 * This is the first link of the chain: its reply arrives as JS_CALLBACK_Save carrying the user
	 * token.
	 */
	private void saveUserBasicInfo(){
		String jsfunctionSave = UserInfo.getInstance().getJS_SaveUserBasicInfo();
		MainApplication.getInstance().runJsFunction(JS_CALLBACK_Save, jsfunctionSave, jsInterface);
	}
	
	
	private void showPaiPanView(){
		mPaipanView.draw(mMingPanData,mMarriagePower);
		// Only level 1 also changes the VIP button background; levels 2 and 3 keep the background
		// set by the layout.
		if(mMarriagePower==1){
			vToVIP.setText(R.string.marriage_marriage_power_1);
			vToVIP.setBackgroundResource(R.drawable.power_nag);
			mMarriageEnergy.setImageResource(R.drawable.marriage_energy_1);
		}else if(mMarriagePower==2){
			mMarriageEnergy.setImageResource(R.drawable.marriage_energy_2);
			vToVIP.setText(R.string.marriage_marriage_power_2);
		}else if(mMarriagePower==3){
			mMarriageEnergy.setImageResource(R.drawable.marriage_energy_3);
			vToVIP.setText(R.string.marriage_marriage_power_3);
		}else{
			mMarriageEnergy.setImageResource(R.drawable.marriage_energy_3);
			vToVIP.setText(R.string.marriage_marriage_power_3);
		}
	}
	
	/**
	 * Creates fresh chart data for the year and requests palace section 0, so any earlier data is
	 * replaced.
	 */
	private void getLiuNianBegin(){
		mMingPanData  =new MingPanData(year);
		getGongWei(0);
	}
	
	//获取宫位
	private void getGongWei(int count){
		// Token, year and section index travel as one comma-joined string argument inside double
		// quotes.
		String getGongwei = "javascript:getLiuNianMingPanSection(\""+UserInfo.getInstance().getUserToken()+","+year+","+count+"\")";
		MainApplication.getInstance().runJsFunction(JS_CALLBACK_GongWei, getGongwei, jsInterface);
	}
		
	/**
	 * Forwards every JS reply to the activity's callback.
	 */
	private JSInterface jsInterface = new JSInterface() {
		
		@Override
		public void callback(int callbackCode, String result) {
			MarriagePowerActivity.this.callback(callbackCode, result);
		}
	};
	
	
	/**
	 * Dispatches on the code that each runJsFunction call was given, so each reply triggers the
	 * next request in the chain.
	 */
	public void callback(int callbackcode, String result){
		TLog.e(TAG, "Code:"+callbackcode+" , "+result);
		
		switch (callbackcode) {
		case JS_CALLBACK_Save:
			// Resets the shared counter before the palace loop begins.
			count =0;
			UserInfo.getInstance().setUserToken(result);
			// Posted to handler so that creating the chart data and sending the next request run
			// on the thread that owns handler, not on the thread delivering the reply.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					getLiuNianBegin();
				}
			});
			break;
		case JS_CALLBACK_GongWei:
			// Trace: the reply to request 0 makes count 1 and is stored as palace 1; after the
			// reply to request 11, count is 12, so it resets to 0 and the star loop starts at
			// index 0. Indices sent are 0 to 11, and they are stored as 1 to 12.
			count ++;
			initGongWei(result,count);
			if(count >=12){
				count=0;
				getXingXing(count);
			}else{
				getGongWei(count);
			}
			
			break;
		case JS_CALLBACK_XingXing:
			count ++;
			initXingXing(result,count);
			// The star loop follows the same pattern and leaves when the twelfth reply brings
			// count to 12; getXingYao ignores its count argument.
			if(count==12){
				count=0;
				getXingYao(count);
			}else{
				getXingXing(count);
			}
			
			break;
		case JS_CALLBACK_XingYao_LiuYao:
			initXingYao(result,XingYaoData.XingYaoType.XingYao_LiuYao);
			// The trailing 0 or 1 picks the glow set: getXingYao sends 0 for LiuYao, and this
			// sends 1 for YunYao.
			String getYunyao = "javascript:getLiuNianMingPanSectionXingYao(\""+UserInfo.getInstance().getUserToken()+",1\")";
			MainApplication.getInstance().runJsFunction(JS_CALLBACK_XingYao_YunYao, getYunyao, jsInterface);
			break;
		case JS_CALLBACK_XingYao_YunYao:
			initXingYao(result,XingYaoData.XingYaoType.XingYao_YunYao);
			String jsFunJieXi = "javascript:getEneryEvaluateReport()";
			MainApplication.getInstance().runJsFunction(JS_CALLBACK_Marriage_Power, jsFunJieXi, jsInterface);
			break;
		case JS_CALLBACK_Marriage_Power:
			// A reply that is not an integer makes parseInt throw a NumberFormatException here.
			mMarriagePower = Integer.parseInt(result);
			// Drawing is posted to handler because it touches views.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					showPaiPanView();
				}
			});
			break;
		default:
			break;
		}
		
		
	}
	
	
	private void initGongWei(String result , int count){
		mMingPanData.initGongWei(count, result);
	}
	
	
	private void getXingXing(int count){
		String getXingxigngu = "javascript:getLiuNianMingPanSectionStars(\""+UserInfo.getInstance().getUserToken()+","+count+"\")";
		MainApplication.getInstance().runJsFunction(JS_CALLBACK_XingXing, getXingxigngu, jsInterface);
	}
	
	//流耀
	private void getXingYao(int count){
		String getLiuYao = "javascript:getLiuNianMingPanSectionXingYao(\""+UserInfo.getInstance().getUserToken()+",0\")";
		MainApplication.getInstance().runJsFunction(JS_CALLBACK_XingYao_LiuYao, getLiuYao, jsInterface);
	}
	
	
	private void initXingXing(String result, int count){
		mMingPanData.initXingXing(count, result);
	}
	
	private void initXingYao(String result,XingYaoData.XingYaoType type){
		mMingPanData.initXingYao(type, result);
	}
	
	private static final int JS_LOAD_OK = 1;
	private static final int JS_CALLBACK_Save = 2;
	private static final int JS_CALLBACK_GongWei = 3;
	private static final int JS_CALLBACK_XingXing = 4;
	private static final int JS_CALLBACK_XingYao_LiuYao = 5;
	private static final int JS_CALLBACK_XingYao_YunYao = 6;
	private static final int JS_CALLBACK_Marriage_Power = 7;
	
	/**
	 * Only JS_LOAD_OK does anything; it sends the same save request that saveUserBasicInfo sends.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JS_LOAD_OK:
				String jsfunctionSave = UserInfo.getInstance().getJS_SaveUserBasicInfo();
				MainApplication.getInstance().runJsFunction(JS_CALLBACK_Save, jsfunctionSave, jsInterface);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}; 
	
	/**
	 * Shared progress counter for both 12-step loops; only callback changes it.
	 */
	private int count = 0;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.back:
				finish();
				break; 
			case R.id.next_step:
			case R.id.ziwei_dashijiexi:
				// Both buttons open PrivateResolveActivity with SIMI FIRST_LOGIN on first login and MY
				// otherwise, then close this screen.
				Intent intent = new Intent(MarriagePowerActivity.this,PrivateResolveActivity.class);
				Bundle bundle = new Bundle();
				if(isFirstLogin){
					bundle.putInt("SIMI", PrivateResolveActivity.FIRST_LOGIN);
				}else{
					bundle.putInt("SIMI", PrivateResolveActivity.MY);
				}
				// The bundle is stored under the extra key Bunlde, spelled exactly as here.
				intent.putExtra("Bunlde", bundle);
				startActivity(intent);
				// This screen finishes after starting the next one, so it is no longer in the back
				// stack.
				MarriagePowerActivity.this.finish();
				break;
			case R.id.setvip:
				
				Intent intent2 = new Intent(MarriagePowerActivity.this,ChargeActivity.class);
				startActivity(intent2);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onPause are paired so the analytics agent can time the session on this
		// page.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
