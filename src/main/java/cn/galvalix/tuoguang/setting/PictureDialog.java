/*
 * Shows a full-screen dialog with a fixed six-cell grid of the user's photos, filled from the list
 * passed to setAllPictures. Tapping an empty cell asks the listener to upload. Tapping a filled
 * cell other than the first opens a menu that asks the listener to set that photo as the head
 * picture or delete it. Each cell draws a cached image from SD when AppData has it; otherwise it
 * starts a load that gets the handler, and any message on that handler redraws the grid. init
 * builds and shows the dialog and must run before show.
 */
package cn.galvalix.tuoguang.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.AppData;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.ui.FullScreenDialog;
import cn.galvalix.tuoguang.ui.SelectDialog;
import cn.galvalix.tuoguang.util.ImageLoad;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureDialog {
	private static final String TAG = "PictureDialog";
	
	/**
	 * Callbacks the dialog raises; the dialog itself neither uploads nor deletes. The int passed
	 * is the photo's "pid" value from its JSON.
	 */
	public interface PictureDialogListener {
		void upLoadPic();
		void deletePic(int pid);
		void setHead(int pid);
	}
	/**
	 * May stay null; every call site checks it before use.
	 */
	private PictureDialogListener listener;
	public void setPictureDialogListener(PictureDialogListener lis) {
		listener = lis;
	}
	
	private Context mContext = null;
	private GridView mGridView = null;
	/**
	 * Created only in init, so calling show before init has no dialog to show or dismiss.
	 */
	private FullScreenDialog dialog = null;
	public PictureDialog(Context context) {
		mContext = context;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// The grid always has six cells, so any cell past the end of the list, or any cell
			// before setAllPictures, is an empty slot (as getView shows it) and starts an upload.
			if(allPictureItemDatas == null || position >= allPictureItemDatas.size()) {
				if(listener != null) listener.upLoadPic();
			}else{
				// A filled first cell gets no menu, so tapping it does nothing.
				if(position != 0) {
					SelectDialog sd = new SelectDialog();
					// Menu index 0 maps to setHead and index 1 to deletePic; other indices are
					// ignored. The list is read again when the choice is made, so if
					// setAllPictures replaced it meanwhile, position indexes the new list.
					sd.create(mContext, "操作", mContext.getResources().getStringArray(R.array.pic_setting), new SelectDialog.SelectDialogListener() {

						@Override
						public void select(int index,
								String selectString) {
							if(index==0) {
								PictureItemData itemData = allPictureItemDatas.get(position);
								if(listener != null) listener.setHead(itemData.photoId);
							}else if(index == 1) {
								PictureItemData itemData = allPictureItemDatas.get(position);
								if(listener != null) listener.deletePic(itemData.photoId);
							}
						}});
				}
			}
		}
	};
	
	public void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.picture_set_layout, null);
		mGridView = (GridView)view.findViewById(R.id.pic_gridview);
		mAllPicAdapter = new GridAdapter();
		mGridView.setAdapter(mAllPicAdapter);
		mGridView.setOnItemClickListener(onItemClickListener);
		dialog = new FullScreenDialog(mContext);
		dialog.setContentView(view);
		dialog.setDismissId(R.id.back);
		dialog.show();
	}
	
	public void show(boolean isShow) {
		if(isShow) dialog.show();
		else dialog.dismiss();
	}
	
	/**
	 * Bound to the thread that constructs PictureDialog. Every message just redraws the grid, so
	 * getView runs again and re-checks AppData.havePic for photos that were still loading.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAllPicAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		};
	};
	
	private GridAdapter mAllPicAdapter;
	private ArrayList<PictureItemData> allPictureItemDatas;
	/**
	 * Keeps the caller's list by reference. It notifies the adapter only once init has created it;
	 * before that, init's first draw reads the list.
	 */
	public void setAllPictures(ArrayList<PictureItemData> all) {
		allPictureItemDatas = all;
		if(mAllPicAdapter != null) mAllPicAdapter.notifyDataSetChanged();
	}
	
	
	public static class PictureItemData {
		int photoId;
		public String urlPath;
		public boolean isAvatar;
		public String picName;
		public String imageUrlPath = null;
		/**
		 * On a JSONException the stack trace is printed and fields read so far stay set;
		 * imageUrlPath stays null if any key is missing. Example: photoPath "a" and photoName
		 * "b.jpg" give URL_BASE + "/a/b.jpg".
		 */
		public void init(JSONObject json) {
			try {
				photoId = json.getInt("pid");
				urlPath = json.getString("photoPath");
				isAvatar = json.getBoolean("isAvatar");
				picName = json.getString("photoName");
				
				imageUrlPath = Constants.URL_BASE + "/" + urlPath + "/" + picName;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public void print() {
		}
	}
	
	public class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Always six cells whatever the list size; items past the sixth are never shown.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			// Unused by the click listener, which reads the list by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		class ViewHold {
			ImageView image;
			ImageView isShouYeImage;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Only a fresh view gets a new holder; a recycled one reuses the holder in its tag.
			if(convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.picture_gridview_item, null);
				ViewHold viewHold = new ViewHold();
				viewHold.image = (ImageView)convertView.findViewById(R.id.image);
				viewHold.isShouYeImage = (ImageView)convertView.findViewById(R.id.is_firs_pic);
				
				convertView.setTag(viewHold);
			}
			
			ViewHold viewHold = (ViewHold)convertView.getTag();
			// Placeholder: head_356 in the first cell, picture_upload elsewhere. It stays visible
			// while a remote photo loads and until the handler redraws the grid.
			if(position == 0) viewHold.image.setImageResource(R.drawable.head_356);
			else viewHold.image.setImageResource(R.drawable.picture_upload);
			viewHold.image.setScaleType(ImageView.ScaleType.FIT_XY);
			
			PictureItemData itemData = null;
			if(allPictureItemDatas != null && (position < allPictureItemDatas.size())) {
				itemData = allPictureItemDatas.get(position);
			}
			
			// Empty slot: the head placeholder is replaced with the upload image even in cell 0,
			// and the head badge is hidden.
			if(itemData == null) {
				viewHold.isShouYeImage.setVisibility(View.GONE);
				viewHold.image.setImageResource(R.drawable.picture_upload);
			} else {
				if(itemData.isAvatar) {
					viewHold.isShouYeImage.setVisibility(View.VISIBLE);
				}else {
					viewHold.isShouYeImage.setVisibility(View.GONE);
				}
				if(AppData.havePic(itemData.picName)) {
					Bitmap b = ImageLoad.getImageFromSD(mContext, itemData.picName);
					viewHold.image.setImageBitmap(b);
				}else {
					ImageLoad.loadImageItme(mContext, handler, itemData.imageUrlPath);
				}
			}
			
			return convertView;
		}
	}
}
