/*
 * Binds a list of SiXinPerson records to rows of the sixin_putong_item layout for an Android list
 * view. getView inflates a row only when no recycled view is offered. It caches the row's child
 * views in a ViewHold stored as the row's tag, then fills every field from the person at that
 * position, so each call overwrites what a recycled row showed. Avatars load through the shared
 * ImageLoader singleton, using the application's display options and one fade-in listener.
 */
package cn.galvalix.tuoguang.sixin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.main.AnimateFirstDisplayListener;
import cn.galvalix.tuoguang.main.MainApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class SiXinAdapter extends BaseAdapter {
    
    private ArrayList<SiXinPerson> mSiXinPerson = null;
    private LayoutInflater mInflater = null;
    
    public SiXinAdapter(ArrayList<SiXinPerson> person, Context context) {
	mSiXinPerson = person;
	mInflater = LayoutInflater.from(context);
    }
    
    /**
     * Swaps only the backing list reference; getCount and getView read whichever list is held when
     * they run, and a null list reports zero rows.
     */
    public void setAllPersion(ArrayList<SiXinPerson> person){
	mSiXinPerson = person;
    }
    
    @Override
    public int getCount() {
	return mSiXinPerson == null ? 0 : mSiXinPerson.size();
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
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.sixin_putong_item, null);
	    ViewHold viewHold = new ViewHold();
	    viewHold.vIcon = (ImageView) convertView.findViewById(R.id.head);
	    viewHold.vRedPoint = (ImageView) convertView.findViewById(R.id.red_point);
	    viewHold.vDaShiSuPei = (ImageView)convertView.findViewById(R.id.dashisupei);
	    viewHold.vName = (TextView) convertView.findViewById(R.id.name);
	    viewHold.vInfo = (TextView) convertView.findViewById(R.id.item_info);
	    viewHold.vInfoIcon = (TextView) convertView.findViewById(R.id.info_icon);
	    viewHold.vTime = (TextView) convertView.findViewById(R.id.time);
	    convertView.setTag(viewHold);
	}
	// This runs for both new and recycled rows, so the holder fetched here is the one created when
	// this row view was first inflated.
	ViewHold viewHold = (ViewHold) convertView.getTag();
	viewHold.indexId = position;
	SiXinPerson person = mSiXinPerson.get(position);
	viewHold.vTime.setText(person.contactTime);
	viewHold.vName.setText(person.subName);
	viewHold.vInfo.setText(person.getAgeLiveInfo());
	viewHold.vInfoIcon.setText(person.getVIPInfo());
	// Both visibility branches are set on every bind because a recycled row would otherwise keep
	// the badge or red dot of the person it showed before.
	if (person.isMasterRecommended) {
	    viewHold.vDaShiSuPei.setVisibility(View.VISIBLE);
	} else {
            viewHold.vDaShiSuPei.setVisibility(View.GONE);
        }
	if (person.hasUncheckedMsg) {
	    viewHold.vRedPoint.setVisibility(View.VISIBLE);
	} else {
            viewHold.vRedPoint.setVisibility(View.GONE);
        }
	ImageLoader.getInstance().displayImage(person.avatar, viewHold.vIcon, MainApplication.getInstance().options,
	        animateFirstListener);
	return convertView;
    }
    
    
    /**
     * One listener instance is shared by all rows.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    class ViewHold {
	int indexId;
	ImageView vIcon;
	ImageView vDaShiSuPei;
	ImageView vRedPoint;
	TextView  vName;
	TextView  vInfo;
	TextView  vInfoIcon;
	TextView  vTime;
    }
}
