// Stand-in for the android-wheel picker's WheelView (no registry serves it). A small working wheel:
// it draws five rows of its adapter around the current item (highlighted, the others dimmed).
// A drag (or fling) ends on the item nearest to where it left the wheel; a tap on another row
// moves to that row. Each such user move is wrapped in onScrollingStarted/onScrollingFinished.
// setCurrentItem from code clamps to the items and tells no listener.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
	/**
	 * This is fixed at five. The library's wheel also shows five by default, but setVisibleItems
	 * can change that.
	 */
	private static final int VISIBLE_ROWS = 5;

	private final List<OnWheelScrollListener> mListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint mHighlight = new Paint();
	private final int mRowHeight; // wanted row height; a laid-out wheel shows VISIBLE_ROWS rows
	private final int mTouchSlop;
	private WheelViewAdapter mAdapter;
	private int mCurrent;
	private float mDownY;
	private float mOffset; // how far the rows follow the finger while scrolling
	private boolean mScrolling;

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRowHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHighlight.setColor(0x30808080);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		setCurrentItem(mCurrent);
	}

	public int getCurrentItem() {
		return mCurrent;
	}

	/**
	 * An index out of range is clamped here, and with no items it becomes 0. The library's wheel
	 * ignores such an index unless the wheel is cyclic.
	 */
	public void setCurrentItem(int index) {
		mCurrent = Math.max(0, Math.min(index, count() - 1));
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mListeners.add(listener);
	}

	private int rowHeight() {
		return getHeight() >= VISIBLE_ROWS ? getHeight() / VISIBLE_ROWS : mRowHeight;
	}

	private int count() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(mRowHeight * VISIBLE_ROWS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int rowHeight = rowHeight();
		int centerTop = (getHeight() - rowHeight) / 2;
		canvas.drawRect(0, centerTop, width, centerTop + rowHeight, mHighlight);
		int last = Math.min(count() - 1, mCurrent + VISIBLE_ROWS / 2 + 1);
		for (int i = Math.max(0, mCurrent - VISIBLE_ROWS / 2 - 1); i <= last; i++) {
			View row = mAdapter.getItem(i, null, null);
			if (row == null) {
				continue;
			}
			row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
			row.layout(0, 0, width, rowHeight);
			int saved = canvas.save();
			canvas.translate(0, centerTop + (i - mCurrent) * rowHeight + mOffset);
			if (i != mCurrent) {
				canvas.saveLayerAlpha(0, 0, width, rowHeight, 0x80);
			}
			row.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || count() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling && Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mScrolling = true;
				for (OnWheelScrollListener listener : mListeners) {
					listener.onScrollingStarted(this);
				}
			}
			if (mScrolling) {
				mOffset = event.getY() - mDownY;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mScrolling) {
				// dragging down brings earlier items to the middle
				finishMove(mCurrent - Math.round((event.getY() - mDownY) / rowHeight()));
			} else {
				// A tap moves this wheel to the tapped row. The library's wheel only reports the
				// tapped item to its click listeners.
				int row = (int) Math.floor((event.getY() - (getHeight() - rowHeight()) / 2f) / rowHeight());
				int target = Math.max(0, Math.min(mCurrent + row, count() - 1));
				if (target != mCurrent) {
					for (OnWheelScrollListener listener : mListeners) {
						listener.onScrollingStarted(this);
					}
					finishMove(target);
				}
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				finishMove(mCurrent);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void finishMove(int index) {
		mScrolling = false;
		mOffset = 0;
		setCurrentItem(index);
		for (OnWheelScrollListener listener : mListeners) {
			listener.onScrollingFinished(this);
		}
	}
}
