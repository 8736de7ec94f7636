/*
 * Drives a four-wheel date picker (year, month, day and time of day) with a solar or lunar toggle,
 * and returns the choice as one underscore-joined string. The selected values live in static
 * fields, so all instances share them, and each new instance resets them in initData. The
 * constructor wires the views and fills the fixed year and time lists, then reloadDate builds
 * month and day lists from Tools for the current year and calendar type. Year and month scrolls
 * and the calendar toggle call reloadDate again, which clamps the month and day indexes to the new
 * lists.
 */
package cn.galvalix.tuoguang.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.util.Tools;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

public class UserDateSelect {
	/**
	 * These two values are stored in mYearType and become the first field of the result string.
	 */
	public static final int SOLAR_CALENDAR = 1;
	public static final int LUNAR_CALENDRA = 2;
	private static final int LUNAR_LEAP_MONTH_COUNT = 13;
	private static final int LUNAR_NORMAL_MONTH_COUNT = 12;
	private static final int SOLAR_MONTH_COUNT = 12;
	/**
	 * Bounds of the year wheel; END_YEAR is excluded, so the years run from 1901 to 2049.
	 */
	private static final int START_YEAR = 1901;
	private static final int END_YEAR = 2050;
	/**
	 * Starting year set by initData, which sits at wheel index 2000 - 1901 = 99.
	 */
	private static final int DEAFULT_YEAR = 2000;
	private static int mYearType = -1;	// 阳历或阴历
	/**
	 * mYYYY holds the actual year, while mMM, mDD and mHH are zero-based wheel indexes.
	 */
	private static int mYYYY = 0;
	private static int mMM = 0;
	private static int mDD = 0;
	private static int mHH = 0;
	// view
	private Context mContext = null;
	private View mDialogView = null;
	private Button mButtonSure = null;
	private WheelView mYear = null;
	private WheelView mMonth = null;
	private WheelView mDay = null;
	private WheelView mTime = null;
	private WheelViewAdapter mYearAdapter = null;
	private WheelViewAdapter mMonthAdapter = null;
	private WheelViewAdapter mDayAdapter = null;
	private WheelViewAdapter mTimeAdapter = null;
	// 数据
	private String[] mYearArray = null;
	private String[] mMonthArray = null;
	private String[] mDayArray = null;
	private String[] mTimeArray = null;
	
	private RadioGroup mCalendarSelect = null;
	
	
	private int mD_index;
	private int mH_index;
	private int mY_index;
	private int mM_index;
	
	/**
	 * Read from a dimension resource and applied to every wheel item in the adapters'
	 * configureTextView.
	 */
	private float mTextSize;
	
	private Dialog mDialog = null;
	private UsetDateSelectClickListener mDateSelectClickListener = null;

	public UserDateSelect(Context context, int layoutId) {
		mContext = context;
		mDialogView = LayoutInflater.from(mContext).inflate(layoutId, null);
		// Resets the shared calendar type to solar for each new picker.
		mYearType = SOLAR_CALENDAR;
		// Read before any adapter is created, so every item the wheels build gets this size.
		mTextSize = mContext.getResources().getDimension(R.dimen.user_date_size);
		initViews();
		initData();
		reloadDate();
	}

	public void setUsetDateSelectClickListener(UsetDateSelectClickListener lis) {
		mDateSelectClickListener = lis;
	}

	private void initViews() {
		mYear = (WheelView) mDialogView.findViewById(R.id.userinfo_year);
		mYear.addScrollingListener(mYearScroolListener);
		mMonth = (WheelView) mDialogView.findViewById(R.id.userinfo_month);
		mMonth.addScrollingListener(mMonthScroollListener);
		mDay = (WheelView) mDialogView.findViewById(R.id.userinfo_day);
		mDay.addScrollingListener(mDayScrollingListener);
		mTime = (WheelView) mDialogView.findViewById(R.id.userinfo_time);
		mTime.addScrollingListener(timeListener);
		mCalendarSelect = (RadioGroup) mDialogView.findViewById(R.id.userinfo_calendar);
		mCalendarSelect.setOnCheckedChangeListener(lis);
		mButtonSure = (Button) mDialogView.findViewById(R.id.userinfo_date_ok);
		mButtonSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the stored values back to labels: for example type 1, then year 2000 taken
				// from mYearArray[99], then the month, day and time labels at mMM, mDD and mHH,
				// joined with underscores.
				String date = mYearType + "_"
						+ mYearArray[mYYYY - START_YEAR] + "_"
						+ mMonthArray[mMM] + "_"
						+ mDayArray[mDD] + "_"	
						+ mTimeArray[mHH];
				if (null != mDateSelectClickListener) {
					mDateSelectClickListener.setString(date);
				}
				mDialog.dismiss();
			}
		});
	}

	private void initData() {
		// reload year
		mYearArray = new String[END_YEAR - START_YEAR];
		for (int i = START_YEAR; i < END_YEAR; i++) {
			mYearArray[i - START_YEAR] = i + "年";
		}
		// reload time
		mTimeArray = mContext.getResources().getStringArray(R.array.userinfo_lunar_time);
		// set index
		mYYYY = DEAFULT_YEAR;
		// Year goes back to 2000 and the other indexes to their first entry, overwriting values an
		// earlier instance left in the static fields.
		mMM = 0;
		mDD = 0;
		mHH = 0;
		// create adapter
		mYearAdapter = new YearAdapter(mContext, mYearArray, 0);
		mYear.setViewAdapter(mYearAdapter);
		// This 0 is overwritten in reloadDate, which moves the year wheel to mYYYY - START_YEAR.
		mYear.setCurrentItem(0);
		mTime.setViewAdapter(new TimeAdapter(mContext, mTimeArray, 0));
	}

	private void reloadDate() {
		// month
		mMonthArray = Tools.getAllMonth(mYYYY, mYearType == LUNAR_CALENDRA);
		mMonthAdapter = new MonthAdapter(mContext, mMonthArray);
		mMonth.setViewAdapter(mMonthAdapter);
		
		// Clamps the month when the new list is shorter; for example mMM of 12 against a 12-entry
		// list becomes 11.
		if (mMM >= mMonthArray.length) {
			mMM = mMonthArray.length - 1;
		}
		// day
		mDayArray = Tools.getAllDays(mYYYY, mMM + 1, mYearType == LUNAR_CALENDRA);
		mDayAdapter = new DayAdapter(mContext, mDayArray);
		mDay.setViewAdapter(mDayAdapter);
		
		// Same clamp for days; for example mDD of 30 against a 29-entry list becomes 28.
		if (mDD >= mDayArray.length) {
			mDD = mDayArray.length - 1;
		}
		// reload the index
		mYear.setCurrentItem(mYYYY - START_YEAR);
		mMonth.setCurrentItem(mMM);
		mDay.setCurrentItem(mDD);
	}

	private RadioGroup.OnCheckedChangeListener lis = new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id leaves the type unchanged, but reloadDate still runs.
				if (checkedId == R.id.userinfo_solar) {
					mYearType = SOLAR_CALENDAR;
				} else if (checkedId == R.id.userinfo_lunar) {
					mYearType = LUNAR_CALENDRA;
				}
				reloadDate();
			}
	};
	private OnWheelScrollListener mDayScrollingListener = new OnWheelScrollListener() {
		
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Nothing depends on the day, so only the index is stored.
			mDD =  wheel.getCurrentItem();
		}
	};

	private OnWheelScrollListener mYearScroolListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Converts the wheel index back to a year, for example index 99 gives 2000, then
			// reloads because the month and day lists depend on the year.
			mYYYY = START_YEAR + wheel.getCurrentItem();
			reloadDate();
		}
	};
	
	private OnWheelScrollListener mMonthScroollListener = new OnWheelScrollListener() {
		
		@Override
		public void onScrollingStarted(WheelView wheel) {
			
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// A new month can change the number of days, so the day list is rebuilt.
			mMM = wheel.getCurrentItem();
			reloadDate();
		}

		
	};

	private OnWheelScrollListener timeListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Time labels are fixed, so only the index is stored.
			mHH = wheel.getCurrentItem();
		}
	};

	public interface UsetDateSelectClickListener {
		public void setString(String str);
	}

	/**
	 * Wheel adapter for the day labels; configureTextView applies mTextSize and a sans-serif
	 * typeface after the base styling, so these two settings replace the base ones.
	 */
	private class DayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		private int currentItem;
		private int currentValue;
		public DayAdapter(Context context, String[] items) {
			super(context, items);
		}
		public DayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}
		public void setCurrentValue(int value) {
			this.currentValue = value;
		}
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextSize(mTextSize);
			view.setTypeface(Typeface.SANS_SERIF);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same as DayAdapter, used for the month labels.
	 */
	private class MonthAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		private int currentItem;
		private int currentValue;
		public MonthAdapter(Context context, String[] items) {
			super(context, items);
		}
		public MonthAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}
		public void setCurrentValue(int value) {
			this.currentValue = value;
		}
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextSize(mTextSize);
			view.setTypeface(Typeface.SANS_SERIF);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same as DayAdapter, used for the time-of-day labels.
	 */
	private class TimeAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		private int currentItem;
		private int currentValue;
		public TimeAdapter(Context context, String[] items) {
			super(context, items);
		}
		public TimeAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}
		public void setCurrentValue(int value) {
			this.currentValue = value;
		}
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextSize(mTextSize);
			view.setTypeface(Typeface.SANS_SERIF);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same as DayAdapter, used for the year labels.
	 */
	private class YearAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		private int currentItem;
		private int currentValue;
		public YearAdapter(Context context, String[] items) {
			super(context, items);
		}
		public YearAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}
		public void setCurrentValue(int value) {
			this.currentValue = value;
		}
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextSize(mTextSize);
			view.setTypeface(Typeface.SANS_SERIF);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Creates a new dialog on each call around the one inflated view, and keeps it in mDialog so
	 * the OK handler can dismiss it.
	 */
	public void showSelectDialog() {
		FullScreenDialog dialog = new FullScreenDialog(mContext);
		dialog.setContentView(mDialogView);
		dialog.show();
		mDialog = dialog;
	}
}
