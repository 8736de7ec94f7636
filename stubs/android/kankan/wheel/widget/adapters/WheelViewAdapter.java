// Stand-in for the android-wheel picker's WheelViewAdapter (no registry serves it).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	// The row view for the item at index, or null when there is none.
	View getItem(int index, View convertView, ViewGroup parent);
}
