// Stand-in for the WeChat SDK's SendAuth (sign-in, not rebuilt here).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return 1;
		}
	}

	// Read from and written to a bundle: errCode under BaseResp.KEY_ERR_CODE, code under KEY_CODE.
	public static class Resp extends BaseResp {
		public static final String KEY_CODE = "_wxapi_sendauth_resp_token";

		public String code;

		/**
		 * Reads only errCode and code, while the SDK's Resp also reads state, errStr and
		 * transaction.
		 */
		public Resp(Bundle bundle) {
			errCode = bundle.getInt(KEY_ERR_CODE);
			code = bundle.getString(KEY_CODE);
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString(KEY_CODE, code);
		}
	}
}
