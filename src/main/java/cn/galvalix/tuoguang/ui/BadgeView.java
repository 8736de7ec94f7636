/*
 * Draws a small rounded red label over the corner of another view. The constructor styles the
 * label and hides it. applyTo then moves the target into a BadgeContainer placed where the target
 * was, and adds the label over it at the top right. Later badges on the same target find that
 * container as the parent and stack into it. show and hide only change visibility.
 */
package cn.galvalix.tuoguang.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 目标控件角上的数字角标（红底白字圆角）。
 * 目标控件被包进一个 FrameLayout，角标叠在上面；同一目标上的多个角标共用这个 FrameLayout。
 */
public class BadgeView extends TextView {
	private static final int DEFAULT_MARGIN_DIP = 4;
	private static final int DEFAULT_CORNER_DIP = 8;
	private static final int DEFAULT_COLOR = Color.parseColor("#E8383D");

	private int mBadgeMargin;

	/**
	 * target may be null or have no parent, and the badge is then styled but never attached.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		mBadgeMargin = dipToPixels(DEFAULT_MARGIN_DIP);

		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setCornerRadius(dipToPixels(DEFAULT_CORNER_DIP));
		background.setColor(DEFAULT_COLOR);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		int padH = dipToPixels(5);
		int padV = dipToPixels(1);
		setPadding(padH, padV, padH, padV);
		setMinWidth(dipToPixels(16));
		setVisibility(View.GONE);

		applyTo(target);
	}

	// 把角标放到目标控件上
	private void applyTo(View target) {
		if (target == null) {
			return;
		}
		ViewParent parent = target.getParent();
		FrameLayout container;
		if (parent instanceof BadgeContainer) {
			// 目标已被别的角标包过，直接叠加
			container = (BadgeContainer) parent;
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The container takes the target's index and layout params, so the parent lays out the
			// same slot as before.
			int index = group.indexOfChild(target);
			// The target must leave its parent before it can be added to the container, because a
			// View can have only one parent.
			group.removeView(target);
			container = new BadgeContainer(getContext());
			if (lp != null) {
				group.addView(container, index, lp);
			} else {
				group.addView(container, index);
			}
			// MATCH_PARENT keeps the target filling the slot it had before.
			container.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			group.invalidate();
		} else {
			// 目标还没有父控件，无处放置
			return;
		}
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		applyLayoutParams();
	}

	// 位置取值同开源 viewbadger，只用到 2：右上角
	public void setBadgePosition(int position) {
		applyLayoutParams();
	}

	private void applyLayoutParams() {
		// Returns when the badge was never attached, because its params are then not FrameLayout
		// ones.
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.setMargins(0, mBadgeMargin, mBadgeMargin, 0);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		// Raises the badge above the target and above any other badge in the same container.
		bringToFront();
	}

	// 未显示过也可以调用
	public void hide() {
		setVisibility(View.GONE);
	}

	private int dipToPixels(int dip) {
		// The cast truncates: at density 1.5, 5 dip gives 7.5, which becomes 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}

	// 包住目标控件的容器
	private static class BadgeContainer extends FrameLayout {
		BadgeContainer(Context context) {
			super(context);
		}
	}
}
