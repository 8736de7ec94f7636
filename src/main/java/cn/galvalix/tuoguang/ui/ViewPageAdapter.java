/*
 * Pages through a fixed list of prepared views. instantiateItem adds the view at a position to the
 * container and returns that view as the page key. isViewFromObject then matches that key by
 * identity, and destroyItem removes the view again by position.
 */
package cn.galvalix.tuoguang.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPageAdapter extends PagerAdapter {
	private ArrayList<View> mArrayViews = null;

	public ViewPageAdapter(ArrayList<View> views) {
		mArrayViews = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mArrayViews.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mArrayViews.get(position), 0);
		return mArrayViews.get(position);
	}

	@Override
	public int getCount() {
		return mArrayViews.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
