package cn.galvalix.tuoguang.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 全屏、无标题的对话框。setDismissId 指定的控件点击后关闭对话框。
 */
public class FullScreenDialog extends Dialog {
	private static final int NO_ID = View.NO_ID;
	// 还没在内容中找到的关闭控件 id
	private int mPendingDismissId = NO_ID;

	private final View.OnClickListener mDismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	// show() 前后都可调用；内容里还没有该控件时，等设置内容或显示时再绑定
	public void setDismissId(int viewId) {
		mPendingDismissId = viewId;
		attachDismiss();
	}

	private void attachDismiss() {
		if (mPendingDismissId == NO_ID) {
			return;
		}
		View view = findViewById(mPendingDismissId);
		if (view != null) {
			view.setOnClickListener(mDismissListener);
			mPendingDismissId = NO_ID;
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		attachDismiss();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		attachDismiss();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		attachDismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		attachDismiss();
	}
}
