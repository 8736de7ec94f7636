/*
 * Receives the WeChat SDK's reply to an authorization request: onCreate hands the launching intent
 * to the SDK, which then calls back onResp on this activity. On success the auth code is stored in
 * WXLoginHandler and broadcast under ACTION_Login. On any other result a null code with -5 is
 * stored and ACTION_Support is broadcast with the SDK error code. The activity finishes after
 * either path, so it only relays one response.
 */
package cn.galvalix.tuoguang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.galvalix.tuoguang.WXLoginHandler;
import cn.galvalix.tuoguang.util.TLog;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String ACTION_Login = "com.galvalix.tuoguang.WXEntryActivity.login";  
	public static final String ACTION_Support= "com.galvalix.tuoguang.WXEntryActivity.suport"; 
	
	
	public static final String INTENT_CODE = "code";//需要的话客户端可以自行封装bundle
	public static final String INTENT_ErrorCode = "errorCode";
	private IWXAPI api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		// handleIntent delivers the parsed request or response to onReq or onResp of the handler
		// passed in, which is this activity.
		api.handleIntent(getIntent(), this);
    }

	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			break;
		}
	}

	public void onResp(BaseResp resp) {
		TLog.e("WXEntryActivity" , "onResp") ; 
		Bundle data = new Bundle();
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			resp.toBundle(data);
			// The generic response is written into a Bundle and read back as SendAuth.Resp, which
			// is how its code field is reached.
			SendAuth.Resp authResp = new SendAuth.Resp(data);
			String code = authResp.code;
			TLog.e("WXEntryActivity" , "onResp ERR_OK") ;
			WXLoginHandler.getInstance().setCode(code ,resp.errCode );
			Intent intent = new Intent(ACTION_Login);
			// setPackage limits the login broadcast to receivers in this app; the failure
			// broadcast below sets no package.
			intent.setPackage(getPackageName());
			intent.putExtra(INTENT_CODE,code);
			intent.putExtra(INTENT_ErrorCode , resp.errCode);
			sendBroadcast(intent);
			break;
		default:
			TLog.e("WXEntryActivity" , "onResp default") ; 
			WXLoginHandler.getInstance().setCode(null , -5);
			Intent func=new Intent(ACTION_Support);
			func.putExtra(INTENT_ErrorCode , resp.errCode);
			this.sendBroadcast(func);			
			break;
		}
		
		finish();
	}
}
