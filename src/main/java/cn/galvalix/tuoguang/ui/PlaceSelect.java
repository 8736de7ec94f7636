/*
 * Builds a two-wheel province and city picker from a dialog layout, reading a province-to-cities
 * map from the assets file xml/city.xml. The constructor must run initView, initData and reinit in
 * that order: views first, then the province list, then the city list for the chosen province.
 * When a province scroll finishes, its index is stored and the city wheel is rebuilt, starting
 * again at the first city. When a city scroll finishes, only its index is stored. The OK button
 * joins both names with a hyphen, passes the text to the listener and closes the dialog opened by
 * showSelectDialog.
 */
package cn.galvalix.tuoguang.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.util.ProvincesAndCities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PlaceSelect {
	private Context mContext = null;
	private View mDialogView = null;
	private Button mSure = null;
	private WheelView mProvince = null;
	private WheelView mCity = null;
	
	private ProvincesAndCities mProvincesAndCities = null;
	private String[] mProvincesArray = null;
	private String[] mCities = null;
	/**
	 * Index into mProvincesArray of the chosen province; reinit looks up cities with it, so it
	 * must stay within that array.
	 */
	private int mProIndex = 0;
	/**
	 * Index into mCities, put back to 0 each time the city list is rebuilt.
	 */
	private int mCityIndex = 0;
	private PlaceSelectListener mPlaceSelectListener = null;
	/**
	 * Set by showSelectDialog; the OK handler dismisses whatever dialog this holds.
	 */
	private Dialog dialog = null;

	public PlaceSelect(Context context, int layoutID) {
		mContext = context;
		mDialogView = LayoutInflater.from(mContext).inflate(layoutID, null);
		initView();
		initData();
		reinit();
	}

	public void setPlaceSelectListener(PlaceSelectListener list) {
		mPlaceSelectListener = list;
	}

	/**
	 * Creates a new dialog on each call but reuses the one inflated view, then keeps the dialog so
	 * the OK handler can dismiss it.
	 */
	public void showSelectDialog() {
		FullScreenDialog dialog = new FullScreenDialog(mContext);
		dialog.setContentView(mDialogView);
		dialog.show();
		this.dialog = dialog;
	}

	private void initView() {
		mProvince = (WheelView) mDialogView.findViewById(R.id.userinfo_bath_place_pro);
		mCity = (WheelView) mDialogView.findViewById(R.id.userinfo_bath_place_city);
		mSure = (Button) mDialogView.findViewById(R.id.usering_place_ok);
		mSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds the result from the stored indexes, for example province index 2 and city
				// index 0 give mProvincesArray[2] + "-" + mCities[0]; the indexes change only when
				// a scroll finishes.
				String pla = mProvincesArray[mProIndex] + "-" + mCities[mCityIndex];
				// The listener is optional; without one the dialog just closes.
				if(null != mPlaceSelectListener) {
					mPlaceSelectListener.setPlace(pla);
				}
				dialog.dismiss();
			}
		});
	}

	private void initData() {
		// data init
		mProvincesAndCities = ProvincesAndCities.getInstance();
		try {
			// The singleton fills allProvincesAndCities from the asset stream; an IOException is
			// only printed and the method carries on with the map as it then stands.
			mProvincesAndCities.initData(mContext.getAssets().open("xml/city.xml"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Copies the map's keys in the map's own iteration order; wheel positions and mProIndex
		// all refer to this order.
		mProvincesArray = new String[mProvincesAndCities.allProvincesAndCities.size()];
		Set<String> key = mProvincesAndCities.allProvincesAndCities.keySet();
		int i = 0;
		for(Iterator<String> it = key.iterator(); it.hasNext();) {
			String p = it.next().toString();
			mProvincesArray[i++] = p;
		}
		mProvince.setViewAdapter(new ProvincesAdapter(mContext, mProvincesArray));
		mProvince.setCurrentItem(mProIndex);
		mProvince.addScrollingListener(mProvincesListener);
		mCity.addScrollingListener(mCityListener);
	}

	/**
	 * Looks up the current province's cities by name and copies them into an array for the
	 * adapter.
	 */
	private void reinit() {
	
		String pro = mProvincesArray[mProIndex];
		ArrayList<String> cities = mProvincesAndCities.allProvincesAndCities.get(pro);
		int iCount = cities.size();
		
		mCities = new String[iCount];
		for(int i = 0; i < iCount; i++) {
			mCities[i] = cities.get(i);
		}
		mCity.setViewAdapter(new CityAdapter(mContext, mCities));
		
		// Moves both the wheel and mCityIndex back to the first city, so the index never points
		// past the end of a shorter list.
		mCity.setCurrentItem(0);
		mCityIndex = 0;
	
	
				
	}

	private OnWheelScrollListener mProvincesListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Stores the new province and rebuilds the city wheel to match it.
			mProIndex = wheel.getCurrentItem();
			reinit();
		}
	};

	private OnWheelScrollListener mCityListener = new OnWheelScrollListener() {		
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
			mCityIndex = wheel.getCurrentItem();
		}
	};

	public interface PlaceSelectListener {
		public void setPlace(String place);
	}

	/**
	 * Wheel adapter over the city names; its only visible change is a sans-serif typeface on each
	 * item.
	 */
	private class CityAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		private int currentItem;
		private int currentValue;
		public CityAdapter(Context context, String[] items) {
			super(context, items);
		}
		public CityAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}
		public void setCurrentValue(int value) {
			this.currentValue = value;
		}
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Runs after the base styling, so this typeface replaces the one set there.
			view.setTypeface(Typeface.SANS_SERIF);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same as CityAdapter, used for the province names.
	 */
	private class ProvincesAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		private int currentItem;
		private int currentValue;
		public ProvincesAdapter(Context context, String[] items) {
			super(context, items);
		}
		public ProvincesAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
		}
		public void setCurrentValue(int value) {
			this.currentValue = value;
		}
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
}
