// Stand-in for the WeChat SDK's BaseResp (sign-in and share, not rebuilt here).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";

	public int errCode;

	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_ERR_CODE, errCode);
	}
}
