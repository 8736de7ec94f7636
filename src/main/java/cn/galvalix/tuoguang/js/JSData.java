/*
 * Lazily created singleton exposed to WebView script: setBackCode stores a code, then setString
 * keeps the string in dataString and forwards it with that code to the registered listener. The
 * listener and the code are static and shared by all callers, and each set replaces the last.
 */
package cn.galvalix.tuoguang.js;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.galvalix.tuoguang.util.TLog;

public final class JSData {
	private static JSData mData = null;

	public String dataString = null;

	private static JSDataCallBackListener mDataCallBackListener = null;
	private static int mBackCode = 0;

	public interface JSDataCallBackListener {
		public abstract void callback(int code, String data);
	}

	private JSData() {

	}

	@JavascriptInterface
	public void setJSDataCallBackListener(JSDataCallBackListener lis) {
		mDataCallBackListener = lis;
	}

	@JavascriptInterface
	public void setBackCode(int code) {
		mBackCode = code;
	}

	@JavascriptInterface
	public static JSData getInstance() {
		if (mData == null) {
			mData = new JSData();
		}
		return mData;
	}

	@JavascriptInterface
	public void javaRiZhuAndMingGongInfo(String data) {

	}

	@JavascriptInterface
	public void setString(String data) {
		TLog.e("JsData", "Js back : " + data);
		dataString = data;
		// Without a listener the data is only logged, not kept for later delivery; dataString
		// still holds it.
		if (mDataCallBackListener != null) {
			mDataCallBackListener.callback(mBackCode, data);
		} else {
			Log.e("JS DATA", " mDataCallBackListener=null : " + data);
		}
	}

	@JavascriptInterface
	public void print(String content) {

	}

}
