/*
 * A full-screen dialog without a title. Its content view may be reused across dialogs, and one
 * view id can be set to close it.
 */
package cn.galvalix.tuoguang.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 全屏、无标题的对话框。setDismissId 指定的控件点击后关闭对话框。
 */
public class FullScreenDialog extends Dialog {

	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	// 同一个视图再次打开时，它还挂在上一个对话框里，先取下
	@Override
	public void setContentView(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		super.setContentView(view);
	}

	// 在 setContentView 之后调用，show() 前后都可以
	public void setDismissId(int viewId) {
		// findViewById returns null if the id is not in the content, and this call then throws
		// NullPointerException.
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
