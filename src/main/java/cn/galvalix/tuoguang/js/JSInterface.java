/*
 * Single-method callback for a code and a string; its fields are implicitly static final, so
 * mJsFun is always null and mCallBackCode always 0.
 */
package cn.galvalix.tuoguang.js;

// ---------------------------------------------
// 用于返回JS给的数据给调用者 。
// ---------------------------------------------
public interface JSInterface {
	public static final int JS_Code_SaveUserInfo = 1;

	public static String mJsFun = null;

	public static int mCallBackCode = 0;

	public abstract void callback(int code, String data);

}
