/*
 * Renders one chat row: after inflation it finds the head, image, text and time children and sends
 * their clicks to one ChatItemViewClickListener, tagged with postion. setData fills only the
 * children the row's view type uses. The handlers read the listener and postion at click time, so
 * the owner sets both before the row can be clicked.
 */
package cn.galvalix.tuoguang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.sixin.ChatDataItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatItemView extends RelativeLayout {

	/**
	 * Reported unchanged to every callback; nothing in this class updates it, so the owner assigns
	 * it for each bound row.
	 */
	public int postion = 0;
	
	public ImageView vHead;
	public ImageView vImage;
	private TextView vMessage;
	private TextView vTime;
	
	public ChatItemViewClickListener listener;
	
	public void setChatItemViewClickListener(ChatItemViewClickListener lis) {
		listener = lis;
	}
	
	private View.OnLongClickListener vMessageListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			listener.longClickText(postion);
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	};
	
	private View.OnClickListener vHeadListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			listener.clickHead(postion);
		}
	};
	
	private View.OnClickListener vImageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			listener.clickImage(postion);
		}
	};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		vHead = (ImageView) findViewById(R.id.tv_head);
		vImage = (ImageView) findViewById(R.id.tv_image);
		vMessage = (TextView)findViewById(R.id.tv_text);
		vTime = (TextView)findViewById(R.id.tv_time);
		
		// Children missing from the inflated layout come back null and are simply left without a
		// handler.
		if (vMessage != null) {
			vMessage.setOnLongClickListener(vMessageListener);
		}
		
		if (vImage != null) {
			vImage.setOnClickListener(vImageListener);
		}
		if (vHead != null) {
			vHead.setOnClickListener(vHeadListener);
		}
	}

	public ChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public void setData(ChatDataItem data) {
		// Each case touches only the children its row type needs, with no null checks, so the
		// layout must contain them; unlisted view types change nothing.
		switch (data.getViewType()) {
		case ChatDataItem.VIEW_Type_Time:
			// Date reads sendTime as milliseconds since the epoch; the pattern gives two-digit
			// month, day, 24-hour hour and minute in the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			vTime.setText(sdf.format(new Date(data.sendTime)));
			break;
		case ChatDataItem.VIEW_Type_Right_Text:
			// Head clicks are removed for the user's own rows. Nothing here puts them back on this view.
			vHead.setOnClickListener(null);
			 vMessage.setText(data.content);
			break;
		case ChatDataItem.VIEW_Type_Right_Image:
			vHead.setOnClickListener(null);
			break;
		case ChatDataItem.VIEW_Type_Left_Text:
			vMessage.setText(data.content);
			break;
		
		default:
			break;
		}
	}
	
	public interface ChatItemViewClickListener {
		void clickHead(int postion);
		void clickImage(int postion);
		void longClickText(int postion);
	}
}
