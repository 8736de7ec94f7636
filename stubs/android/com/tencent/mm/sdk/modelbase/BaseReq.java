// Stand-in for the WeChat SDK's BaseReq (sign-in and share, not rebuilt here).
package com.tencent.mm.sdk.modelbase;

/**
 * Writes only errCode, while the SDK's BaseResp also writes errStr and transaction.
 */
public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
