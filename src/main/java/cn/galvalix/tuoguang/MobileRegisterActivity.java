/*
 * Collects a mobile number and a password typed twice, checks them on the device, then asks the
 * server whether the number is already an account name before opening the registration screen. A
 * tap on the next-step button starts the checks. getMobileIsOK stores the number and password in
 * fields and posts the request. The handler, built with the activity and so run on its thread,
 * reads the reply and passes those stored values on. Back opens MobileLoginActivity and closes
 * this screen.
 */
package cn.galvalix.tuoguang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.Tools;

import com.umeng.analytics.MobclickAgent;

public class MobileRegisterActivity extends Activity {
	
	private static final String TAG = "MobileRegisterActivity";
	
	private Button mNextStepView = null;
	private TextView mBackView = null;
	private EditText mMobileNoView = null;
	private EditText mMobilePasswordView = null;
	private EditText mMobilePasswordAgainView = null;

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.next_step:
				getMobileIsOK();
				break;
			case R.id.back:
				Intent intentToMobile = new Intent(MobileRegisterActivity.this,
						MobileLoginActivity.class);
				startActivity(intentToMobile);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moblie_register_layout);
		initView();
	}
	
	private void initView() {
		mNextStepView = (Button) findViewById(R.id.next_step);
		mBackView = (TextView)findViewById(R.id.back);
		
		mMobileNoView = (EditText) findViewById(R.id.mobile_number);
		mMobilePasswordView = (EditText)findViewById(R.id.mobile_password_edittext);
		mMobilePasswordAgainView = (EditText)findViewById(R.id.mobile_password_edittext_again);
		
		mNextStepView.setOnClickListener(clickListener);
		mBackView.setOnClickListener(clickListener);
		
	}
	
	/**
	 * These hold the values read at the last tap on next step, so the handler sends exactly what
	 * was checked; a later tap overwrites them.
	 */
	private String password = null;
	private String number = null;

	/**
	 * Checks run in a fixed order, and the first failure shows a toast and stops. For example,
	 * "12345" typed twice passes the match test but fails the length test.
	 */
	private void getMobileIsOK() {
		
		number = mMobileNoView.getText().toString();
		boolean isOk = Tools.isMobileNumber(number);
		if (!isOk) {
			Toast.makeText(this, getResources().getString(R.string.mobile_error), Toast.LENGTH_LONG).show();
			return ;
		}
		
		password = mMobilePasswordView.getText().toString();
		String passwordAgain = mMobilePasswordAgainView.getText().toString();
		if (null == password || !password.equals(passwordAgain)) {
			Toast.makeText(this, "两次输入的密码不同，请重新输入。", Toast.LENGTH_LONG).show();
			return ;
		}
		
		// Length is only tested after the two entries match, so one toast covers both fields.
		if (password.length() < 6) {
			Toast.makeText(this, "密码长度过短，请重新输入。", Toast.LENGTH_LONG).show();
			return ;
		}

		String url = new StringBuilder().append(Constants.URL_LOGIN).append(
				"/checkAcctName.action").toString();
		// The reply comes back on handler with what = HANDLER_CODE.
		HttpTools.getInstance().HttpPost(url, new String[] { "acctname" },
				new String[] { number }, handler, HANDLER_CODE);
	}
	
	private static final int HANDLER_CODE = 1;
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case HANDLER_CODE:
				
				// msg.obj is turned into a string and parsed; when the reply is not OK, no message
				// is shown and the screen stays.
				HttpResult httpResult = new HttpResult(msg.obj.toString());
				
				if(httpResult.isOK){
					String str = httpResult.JsonBody.optString("isRegisted", null);
					// A missing isRegisted key counts the same as "0", meaning the number is free.
					if(null == str || str.equals("0")){
						Intent intent = new Intent(MobileRegisterActivity.this, RegisterActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("password", password);
						bundle.putString("username", number);
						// RegisterActivity receives both values inside one Bundle under the key
						// MobileInfo, not as separate extras.
						intent.putExtra("MobileInfo", bundle);
						startActivity(intent);
						finish();
					}
					else{
						Toast.makeText(MobileRegisterActivity.this, "用户已经注册，不能重复注册", Toast.LENGTH_LONG).show();
					}
				}
				super.handleMessage(msg);
				
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each onResume is paired with onPause below for usage statistics.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
