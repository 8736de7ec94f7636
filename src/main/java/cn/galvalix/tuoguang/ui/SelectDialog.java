/*
 * Builds list-choice dialogs from a list, an array or a string-array resource. Each create shows
 * an AlertDialog, puts in the select_dialog layout with a title and a list, and sizes the window
 * from two dimension resources. Tapping a row passes its position and text to the listener, then
 * dismisses the dialog. The three overloads repeat the same steps. The array and resource versions
 * also turn off closing on an outside touch, while the list version leaves the default.
 * SelectAdapter fills each row with one string.
 */
package cn.galvalix.tuoguang.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;

import java.util.ArrayList;

public class SelectDialog {
	public interface SelectDialogListener {
		public void select(int pos, String select);
	}

	/**
	 * The adapter and the click handler both use the caller's list directly, so the listener gets
	 * the same text the tapped row shows.
	 */
	public AlertDialog create(Context mContext, String title, final ArrayList<String> allSelect, final SelectDialogListener listener){
		final AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
		// show comes first: an AlertDialog installs its own content when show first creates it, so
		// only a layout set afterwards is kept.
		myDialog.show();
		myDialog.getWindow().setContentView(R.layout.select_dialog);
		TextView mTitleView = (TextView)myDialog.getWindow().findViewById(R.id.title);
		ListView mListView = (ListView)myDialog.getWindow().findViewById(R.id.list);
		mTitleView.setText(title);
		mListView.setAdapter(new SelectAdapter(allSelect, mContext));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener is called without a null check, so callers must pass one.
				listener.select(position, allSelect.get(position));
				myDialog.dismiss();
			}
		});
		// Window size is applied after show; getDimension returns pixels, which are truncated to
		// int here.
		android.view.WindowManager.LayoutParams params0 = myDialog.getWindow().getAttributes();
		params0.width = (int)mContext.getResources().getDimension(R.dimen.select_dialog_width);
		params0.height = (int)mContext.getResources().getDimension(R.dimen.select_dialog_height);
		myDialog.getWindow().setAttributes(params0);
		return myDialog;
	}
	
	public AlertDialog create(Context mContext, String title, String[] items, final SelectDialogListener listener){
		final AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
		myDialog.show();
		myDialog.getWindow().setContentView(R.layout.select_dialog);
		TextView mTitleView = (TextView)myDialog.getWindow().findViewById(R.id.title);
		ListView mListView = (ListView)myDialog.getWindow().findViewById(R.id.list);
		mTitleView.setText(title);
		
		// Copies the array into a list so the adapter and the click handler read the same source.
		final ArrayList<String> allSelect = new ArrayList<String>();
		for(int i = 0; i < items.length; i++){
			allSelect.add(items[i]);
		}
		
		mListView.setAdapter(new SelectAdapter(allSelect, mContext));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listener.select(position, allSelect.get(position));
				myDialog.dismiss();
			}
		});
		android.view.WindowManager.LayoutParams params0 = myDialog.getWindow().getAttributes();
		params0.width = (int)mContext.getResources().getDimension(R.dimen.select_dialog_width);
		params0.height = (int)mContext.getResources().getDimension(R.dimen.select_dialog_height);
		myDialog.getWindow().setAttributes(params0);
		// Unlike the list version, a touch outside the window does not close this dialog.
		myDialog.setCanceledOnTouchOutside(false);
		return myDialog;
	}
	
	public AlertDialog create(Context mContext, String title, int stringArrayId, final SelectDialogListener listener){
		// Resolves the resource's strings first, then follows the same steps as the array version.
		String[] items = mContext.getResources().getStringArray(stringArrayId);
		final AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
		myDialog.show();
		myDialog.getWindow().setContentView(R.layout.select_dialog);
		TextView mTitleView = (TextView)myDialog.getWindow().findViewById(R.id.title);
		ListView mListView = (ListView)myDialog.getWindow().findViewById(R.id.list);
		mTitleView.setText(title);
		
		final ArrayList<String> allSelect = new ArrayList<String>();
		for(int i = 0; i < items.length; i++){
			allSelect.add(items[i]);
		}
		
		mListView.setAdapter(new SelectAdapter(allSelect, mContext));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listener.select(position, allSelect.get(position));
				myDialog.dismiss();
			}
		});
		android.view.WindowManager.LayoutParams params0 = myDialog.getWindow().getAttributes();
		params0.width = (int)mContext.getResources().getDimension(R.dimen.select_dialog_width);
		params0.height = (int)mContext.getResources().getDimension(R.dimen.select_dialog_height);
		myDialog.getWindow().setAttributes(params0);
		myDialog.setCanceledOnTouchOutside(false);
		return myDialog;
	}
	
	/**
	 * Adapter that shows one string per row from the list it is given.
	 */
	public class SelectAdapter extends BaseAdapter {
    	private ArrayList<String> allSelects;
    	private Context mContext;
    	LayoutInflater inflater;
    	public SelectAdapter(ArrayList<String> arr, Context context){
    		allSelects = arr;
    		mContext = context;
    		inflater = LayoutInflater.from(mContext);
    	}
		@Override
		public int getCount() {
			return allSelects.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is passed in and otherwise inflates com_textview; the
			// cast below needs that layout's root to be a TextView.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.com_textview, null);
			}
			TextView textView = (TextView)convertView;
			textView.setText(allSelects.get(position));
			return convertView;
		}
    }
}
