/*
 * A lazily created singleton that forwards a WeChat login code and error code to whichever
 * listener was registered last.
 */
package cn.galvalix.tuoguang;

import cn.galvalix.tuoguang.util.TLog;

public class WXLoginHandler {
	private static WXLoginHandler wxLoginHandler = null;
	private WXLoginHandlerListener listener;

	public void setHandlerListener(WXLoginHandlerListener loginHandlerListener) {
		listener = loginHandlerListener;
		TLog.e("WXLoginHandler", "setHandlerListener");
	}

	private WXLoginHandler() {
	}

	public static WXLoginHandler getInstance() {
		if (wxLoginHandler == null) {
			wxLoginHandler = new WXLoginHandler();
		}
		return wxLoginHandler;
	}

	/**
	 * Returns the listener's answer, or false when no listener has been set.
	 */
	public boolean setCode(String backCode, int errorCode) {
		if (listener != null) {
			return listener.setCode(backCode, errorCode);
		} else {
			TLog.e("WXLoginHandler", "listener ==null ");
		}
		return false;
	}

	public interface WXLoginHandlerListener {
		public boolean setCode(String code, int errorCode);
	}
}
