// Stand-in for the WeChat SDK's WXAPIFactory (sign-in and share, not rebuilt here).
// WeChat is not installed on this device: registerApp and sendReq answer false.
// handleIntent turns the intent's extras (int "_wxapi_baseresp_errcode", String
// "_wxapi_sendauth_resp_token" for the code) into a SendAuth.Resp and hands it to onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here, while the SDK then checks the other app's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent == null ? null : intent.getExtras();
				if (extras == null || !extras.containsKey(BaseResp.KEY_ERR_CODE) || handler == null) {
					return false;
				}
				// This is always a SendAuth.Resp, while the SDK picks the class from the command
				// type in the extras.
				handler.onResp(new SendAuth.Resp(extras));
				return true;
			}
		};
	}
}
