/*
 * Shows a full-screen filter dialog where the user picks a province, age and height ranges, three
 * gender-dependent index levels and an online status. The picks are then encoded into one
 * hyphen-joined string for a SupeiFindListener. show() must run first: it inflates the layout,
 * opens the dialog and, through initView, binds the remaining fields. setString reads those views
 * back when the sure button is pressed. Every field except the province is gated on the user being
 * VIP, and non-VIP taps open ChargeActivity instead. Both the labels and which index slots get
 * filled depend on UserInfo.isMale at the time they run.
 */
package cn.galvalix.tuoguang.supei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.ui.DoubleSelection;
import cn.galvalix.tuoguang.ui.DoubleSelection.DoubleSelectionListener;
import cn.galvalix.tuoguang.ui.FullScreenDialog;
import cn.galvalix.tuoguang.ui.SelectDialog;

import java.util.ArrayList;

public class SupeiFind {
    private static final String TAG = " SupeiFind ";
    private TextView mFindPlace = null;
    private View vDismiss = null;
    private FullScreenDialog mDialog = null;
    
    private TextView vAge = null;
    private TextView vHeight = null;
    private TextView vWangFu_ShiYe = null;
    private TextView vChiJia_Caifu = null;
    private TextView vZhuangTai = null;
    private TextView vXingXie_TaoHua = null;
    private TextView vWangFu_ShiYe_Name = null;
    private TextView vChiJia_CaiFu_Name = null;
    private TextView vXingXie_TaoHua_Name = null;
    private View mAllView = null;
    
    /**
     * The listener may be set before or after show(); setString checks for it when the sure button
     * is pressed and drops the result if none is set.
     */
    public void setSupeiFindListener(SupeiFindListener lis){
	listener = lis;
    }
    

    public SupeiFind(Context context) {
	mContext = context;
    }

    /**
     * Each call inflates a fresh view and dialog and replaces the references from any previous
     * call, so earlier picks are not carried over.
     */
    public void show() {
	mAllView = LayoutInflater.from(mContext).inflate(R.layout.supei_find_layout, null);
	mFindPlace = (TextView) mAllView.findViewById(R.id.place);
	mFindPlace.setOnClickListener(placeListener);
	mDialog = new FullScreenDialog(mContext);
	mDialog.setContentView(mAllView);
	mDialog.show();
	vDismiss = mAllView.findViewById(R.id.dismiss);
	vDismiss.setOnClickListener(dismissListener);
	initView();
    }
    
    private OnClickListener dismissListener =  new OnClickListener() {

	@Override
	public void onClick(View v) {
	    mDialog.dismiss();
	}
    };
    private OnClickListener placeListener = new OnClickListener() {

	@Override
	public void onClick(View v) {
	    // Picking a province writes its name into mFindPlace. setString later sends that name as
	    // the first field, or sends NEAR when the text contains 附近.
	    new SelectDialog()
	    .create(mContext, "请选择省份", mContext.getResources().getStringArray(R.array.province),
		    new SelectDialog.SelectDialogListener() {
			@Override
			public void select(int position, String selectString) {
			    mFindPlace.setText(selectString);
			}
		    });
	}
	
    };

    private void initView() {
	vAge = (TextView)mAllView.findViewById(R.id.item_input_1);
	vAge.setOnClickListener(clickListener);
	vHeight =(TextView) mAllView.findViewById(R.id.item_input_2);
	vHeight.setOnClickListener(clickListener);
	vWangFu_ShiYe_Name = (TextView)mAllView.findViewById(R.id.item_name_3);
	vChiJia_CaiFu_Name = (TextView)mAllView.findViewById(R.id.item_name_4);
	vXingXie_TaoHua_Name = (TextView)mAllView.findViewById(R.id.item_name_6);
	// Female users see the labels 事业, 财富 and 桃花, and male users see 旺夫, 持家 and 性谐. setString uses
	// the same isMale test to decide which three output slots these rows fill.
	if (!UserInfo.getInstance().isMale()) {
	    vWangFu_ShiYe_Name.setText("事业");
	    vChiJia_CaiFu_Name.setText("财富");
	    vXingXie_TaoHua_Name.setText("桃花");
	} else {
	    vWangFu_ShiYe_Name.setText("旺夫");
	    vChiJia_CaiFu_Name.setText("持家");
	    vXingXie_TaoHua_Name.setText("性谐");
	}
	vWangFu_ShiYe = (TextView)mAllView.findViewById(R.id.item_input_3);
	vChiJia_Caifu = (TextView)mAllView.findViewById(R.id.item_input_4);
	vZhuangTai =(TextView) mAllView.findViewById(R.id.item_input_5);
	vXingXie_TaoHua = (TextView)mAllView.findViewById(R.id.item_input_6);
	vWangFu_ShiYe.setOnClickListener(clickListener);
	vChiJia_Caifu.setOnClickListener(clickListener);
	vZhuangTai.setOnClickListener(clickListener);
	vXingXie_TaoHua.setOnClickListener(clickListener);
	
	mAllView.findViewById(R.id.sure).setOnClickListener(sureListener);
    }
    
    private OnClickListener sureListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
	    // The dialog is dismissed before the result is built; the views stay readable after
	    // dismissal, so the picks are still there for setString.
	    mDialog.dismiss();
	    setString();
	}
    };
    
    private Context mContext;
    private OnClickListener clickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
	    // The cast below requires the Context given to the constructor to be an Activity;
	    // otherwise the tap throws ClassCastException.
	    if (!UserInfo.getInstance().getIsVIP()) {
		Intent intent = new Intent(mContext, ChargeActivity.class);
	        ((Activity) mContext).startActivity(intent);
	    } else {
		switch (v.getId()) {
	        case R.id.item_input_1: {
		    // Both columns offer 18 through 60, 43 values each, so the user can pick the bounds in
		    // either order; setString sorts them.
		    ArrayList<String> str = new ArrayList<String>();
		    for (int i = 18; i <= 60; i++) {
		        str.add("" + i);
		    }

		    DoubleSelection doubleSelection = new DoubleSelection(mContext);
		    doubleSelection.setDoubleSelectionListener(new DoubleSelectionListener() {
		        @Override
		        public void setSelectString(String first, String second) {
		            // A first value containing 不限 collapses the field to 不限, which setString reads
		            // as no age limit and sends as 0-0.
		            if (first.contains("不限")) {
		                vAge.setText("不限");
		            } else {
		                vAge.setText(first + "-" + second);
		            }
		        }
		    });
		    doubleSelection.setTitle("请选择年龄范围(岁)").setSelection(str, str).show();
		}
		    break;
	        case R.id.item_input_2: {
		    ArrayList<String> str = new ArrayList<String>();
		    // Heights run from 140 through 230 cm, 91 values per column, and are handled the same
		    // way as the age range.
		    for (int i = 140; i <= 230; i++) {
		        str.add("" + i);
		    }
		    DoubleSelection doubleSelection = new DoubleSelection(mContext);
		    doubleSelection.setDoubleSelectionListener(new DoubleSelectionListener() {
		        @Override
		        public void setSelectString(String first, String second) {
		            if (first.contains("不限")) {
		                vHeight.setText("不限");
		            } else {
		                vHeight.setText(first + "-" + second);
		            }
		        }
		    });
		    doubleSelection.setTitle("请选择身高范围(cm)").setSelection(str, str).show();
		}
		    break;
	        case R.id.item_input_3: {
		    // Female users pick from the shiye array and male users from wangfu. getShortText
		    // keeps only 高, 中 or 低 so that getLevel can later map the label to a number.
		    if (!UserInfo.getInstance().isMale()) {
		        new SelectDialog()
		                .create(mContext, "事业指数",
		                        mContext.getResources().getStringArray(R.array.shiye),
		                        new SelectDialog.SelectDialogListener() {
		                    @Override
		                    public void select(int position, String selectString) {
		                        vWangFu_ShiYe.setText(getShortText(selectString));
		                    }
		                });
		    } else {
		        new SelectDialog()
		                .create(mContext, "旺夫指数",
		                        mContext.getResources().getStringArray(R.array.wangfu),
		                        new SelectDialog.SelectDialogListener() {
		                    @Override
		                    public void select(int position, String selectString) {
		                        vWangFu_ShiYe.setText(getShortText(selectString));
		                    }
		                });
		    }
		}
		    break;
	        case R.id.item_input_4: {
		    // Uses the same arrays as the previous case, shiye for female users and wangfu for
		    // male users, under a different title.
		    if (!UserInfo.getInstance().isMale()) {
		        new SelectDialog()
		                .create(mContext, "财富指数",
		                        mContext.getResources().getStringArray(R.array.shiye),
		                        new SelectDialog.SelectDialogListener() {
		                    @Override
		                    public void select(int position, String selectString) {
		                        vChiJia_Caifu.setText(getShortText(selectString));
		                    }
		                });
		    } else {
		        new SelectDialog()
		                .create(mContext, "持家指数",
		                        mContext.getResources().getStringArray(R.array.wangfu),
		                        new SelectDialog.SelectDialogListener() {
		                    @Override
		                    public void select(int position, String selectString) {
		                        vChiJia_Caifu.setText(getShortText(selectString));
		                    }
		                });
		    }
		}
		    break;
	        case R.id.item_input_5: {
		    // The full status text is kept because setString looks for 不限 and 不在线 in it rather
		    // than for a short form.
		    new SelectDialog().create(mContext, "在线状态",
		            mContext.getResources().getStringArray(R.array.zhuangtai),
		            new SelectDialog.SelectDialogListener() {
		                @Override
		                public void select(int position, String selectString) {
		                    vZhuangTai.setText(selectString);
		                }
		            });
		}
		    break;
	        case R.id.item_input_6: {
		    // Female users pick from taohua and male users from xingxie, and the label is
		    // shortened the same way as in the other index rows.
		    if (!UserInfo.getInstance().isMale()) {
		        new SelectDialog()
		                .create(mContext, "桃花指数",
		                        mContext.getResources().getStringArray(R.array.taohua),
		                        new SelectDialog.SelectDialogListener() {
		                    @Override
		                    public void select(int position, String selectString) {
		                        vXingXie_TaoHua.setText(getShortText(selectString));
		                    }
		                });
		    } else {
		        new SelectDialog()
		                .create(mContext, "性谐指数",
		                        mContext.getResources().getStringArray(R.array.xingxie),
		                        new SelectDialog.SelectDialogListener() {
		                    @Override
		                    public void select(int position, String selectString) {
		                        vXingXie_TaoHua.setText(getShortText(selectString));
		                    }
		                });
		    }
		}
		    break;
	        default:
		    break;
	        }
	    }
	}
    };

    
    private void setString() {
	// Produces
	// place-ageMin-ageMax-heightMin-heightMax-status-caifu-shiye-taohua-wangfu-chijia-xingxie. For
	// a male user with place 北京, age 30-20, height 不限, status 不限 and index rows 高, 中 and 不限, the
	// string is 北京-20-30-0-0-0-0-0-0-3-2-0.
	String place = mFindPlace.getText().toString();
	if (place.contains("附近")) {
	    place = "NEAR";
	}
	String age = vAge.getText().toString().replace("岁", "");
	String ageOne = "0";
	String ageTwo = "0";
	// Text without a hyphen, such as 不限, leaves both bounds at 0. Otherwise the two numbers are
	// ordered so the smaller comes first, and equal values pass through unchanged.
	if (age.contains("-")) {
	    String[] ages = age.split("-");
	    int age1 = Integer.parseInt(ages[0]);
	    int age2 = Integer.parseInt(ages[1]);
	    if (age1 < age2) {
		ageOne = "" + age1;
		ageTwo = "" + age2;
	    } else {
		ageOne = "" + age2;
		ageTwo = "" + age1;
	    }
	}
	
	String height = vHeight.getText().toString().replace("cm", "");
	String heightOne = "0";
	String heightTwo = "0";
	if (height.contains("-")) {
	    String[] heights = height.split("-");
	    int height1 = Integer.parseInt(heights[0]);
	    int height2 = Integer.parseInt(heights[1]);
	    if (height1 < height2) {
		heightOne = height1 + "";
		heightTwo = height2 + "";
	    } else {
		heightOne = height2 + "";
		heightTwo = height1 + "";
	    }
	}
	
	String wangfu_shiye = vWangFu_ShiYe.getText().toString();
	String chijia_caifu = vChiJia_Caifu.getText().toString();
	String xingxie_taohua = vXingXie_TaoHua.getText().toString();
	String wangfu = "0";
	String chijia = "0";
	String xingxie = "0";
	String shiye = "0";
	String caifu = "0";
	String taohua = "0";
	// Only the three slots for the current gender are filled; the other three stay 0.
	if (UserInfo.getInstance().isMale()) {
	    wangfu = getLevel(wangfu_shiye);
	    chijia = getLevel(chijia_caifu);
	    xingxie = getLevel(xingxie_taohua);
	} else {
	    shiye = getLevel(wangfu_shiye);
	    caifu = getLevel(chijia_caifu);
	    taohua = getLevel(xingxie_taohua);
	}
	
	String status = vZhuangTai.getText().toString();
	// 不限 is tested before 不在线 and maps to 0; 不在线 maps to 1, and any other text maps to 2.
	if (status.contains("不限")) {
	    status = "0";
	} else if (status.contains("不在线")) {
	    status = "1";
	} else {
	    status = "2";
	}
	
	String str = place + "-" + ageOne + "-" + ageTwo + "-" + heightOne + "-" + heightTwo + "-" + status + "-" + caifu + "-" + shiye + "-" + taohua
	        + "-" + wangfu + "-" + chijia + "-" + xingxie;
	if (listener != null) {
	    listener.setString(str);
	}
    }

    private String getLevel(String str) {
	// Any text containing 不 maps to 0 before 高, 中 or 低 are looked for. Those map to 3, 2 and 1,
	// and text with none of these returns null.
	if (str.contains("不")) {
	    str = "0";
	} else if (str.contains("高")) {
	    str = "3";
	} else if (str.contains("中")) {
	    str = "2";
	} else if (str.contains("低")) {
	    str = "1";
	} else {
	    str = null;
	}
	return str;
    }
    
    private String getShortText(String str) {
        // Reduces a label to the first level character found, checking in the order 高, 中, 低. A
        // label with none of them, such as one containing only 不, is returned unchanged.
        if (str.contains("高")) {
            str = "高";
        } else if (str.contains("中")) {
            str = "中";
        } else if (str.contains("低")) {
            str = "低";
        }
        return str;
    }
    
    
    private SupeiFindListener listener;
    /**
     * Receives the encoded filter string built by setString.
     */
    public interface SupeiFindListener {
	public void setString(String str);
    }
}
