// Stand-in for the android-wheel picker's ArrayWheelAdapter (no registry serves it):
// each item is shown as a one-line centred TextView; subclasses restyle it in configureTextView.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private final Context mContext;
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= mItems.length) {
			return null;
		}
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		configureTextView(view);
		view.setText(String.valueOf(mItems[index]));
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF101010);
		view.setGravity(Gravity.CENTER);
		// This uses 18 sp. The library's text adapter defaults to 24 sp, bold sans-serif, and has
		// setters for colour and size.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setLines(1);
	}
}
