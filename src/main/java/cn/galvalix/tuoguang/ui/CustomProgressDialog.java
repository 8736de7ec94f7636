/*
 * A spinning, indeterminate progress dialog with a fixed "please wait" message, shown during
 * network requests.
 */
package cn.galvalix.tuoguang.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 网络请求时的等待框。
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setIndeterminate(true);
		setMessage("请稍候…");
	}
}
