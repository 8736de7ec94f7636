/*
 * Offers a two-wheel range picker in a dialog: the constructor inflates the layout once,
 * setSelection fills each wheel from a list of strings, and show opens a FullScreenDialog and
 * wires its buttons. Confirming reports the two chosen values ordered low to high; the other
 * button reports one resource string twice. setSelection must run before confirming, because the
 * confirm handler indexes the arrays it builds.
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

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DoubleSelection {
	
	private Context  mContext = null;;
	private View  mDialogView =  null;
	private WheelView  mSelectOne = null;
	private WheelView  mSelectTwo = null;
	private TextView mTitle = null;
	private Dialog mDialog = null;

	
	private DoubleSelectionListener listener;
	
	public void setDoubleSelectionListener(DoubleSelectionListener lis) {
		listener = lis;
	}
	
	
	public DoubleSelection(Context context){
		mContext = context;
		mDialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_double_select, null);
		mSelectOne = (WheelView)mDialogView.findViewById(R.id.select_1);
		mSelectTwo = (WheelView)mDialogView.findViewById(R.id.select_2);
		mTitle = (TextView)mDialogView.findViewById(R.id.title);
	}
	
	public DoubleSelection setTitle(String title){
		mTitle.setText(title);
		return this;
	}
	
	private String[] str1; 
	private String[] str2;
	
	/**
	 * The lists are copied into arrays for the wheel adapters, and the arrays are kept so the
	 * confirm handler can map wheel indices back to values.
	 */
	public DoubleSelection setSelection(ArrayList<String> st1, ArrayList<String> st2){
		str1 = new String[st1.size()];
		str2 = new String[st2.size()];
		for (int i=0; i<str1.length; i++){
			str1[i] = st1.get(i);
		}
		for (int i=0; i<str2.length; i++){
			str2[i] = st2.get(i);
		}
		
		mSelectOne.setViewAdapter(new RangeAdapter(mContext,str1));
		mSelectTwo.setViewAdapter(new RangeAdapter(mContext,str2));
		
		return this;
	}
	
	/**
	 * A new dialog is built on every call, while the handlers are reattached to the same inflated
	 * view.
	 */
	public void show(){
		
		mDialog = new FullScreenDialog(mContext);
		mDialog.setContentView(mDialogView);
		mDialog.show();
		
		Button mSure =(Button) mDialogView.findViewById(R.id.usering_place_ok);
		mSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a listener, confirm does nothing and the dialog stays open.
				if(listener != null){
					String s1 = str1[mSelectOne.getCurrentItem()];
					String s2 = str2[mSelectTwo.getCurrentItem()];
					
					// Both values must parse as int or parseInt throws; if the first wheel shows
					// 30 and the second 20 they are swapped and the listener gets 20, 30.
					if (Integer.parseInt(s1) > Integer.parseInt(s2)) {
						String s = s1;
						s1 = s2;
						s2 = s;
					}
					
					listener.setSelectString(s1, s2);
					mDialog.dismiss();
				}
			}
		});

		Button mBuXian = (Button)mDialogView.findViewById(R.id.usering_buxian);
		mBuXian.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					String buxian = mContext.getResources().getString(R.string.com_buxian);
					if(listener != null){
						listener.setSelectString(buxian, buxian);
					}
					// Unlike confirm, this dismisses even when no listener is set.
					mDialog.dismiss();
			}
		});
	}
	
	public interface DoubleSelectionListener {
		void setSelectString(String s1, String s2);
	}
	
	
	/**
	 * Wheel adapter showing its items in a sans-serif typeface
	 */
	private class RangeAdapter extends ArrayWheelAdapter<String> {
		/**
		 * Holds the index of the last row getItem built, which follows rendering rather than the
		 * selected item.
		 */
		private int currentItem;
	    private int currentValue;
		
		/**
		 * Constructor
		 */
		public RangeAdapter(Context context, String[] items) {
			super(context, items);
		}
		
		/**
		 * Constructor
		 */
		public RangeAdapter(Context context, String[] items, int current) {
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
