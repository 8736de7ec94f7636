/*
 * Shows and edits the current sub-account's profile: name, birthday, height, place of residence
 * and photos. Views are filled from the UserInfo singleton, and edits come back through dialog
 * listeners that only rewrite the TextViews. Saving compares those texts with two snapshots. A new
 * birthday first goes through two JavaScript calls, saveUserInfo and then getBaZi, before
 * modifySubInfo.action is posted. Every HTTP reply arrives as a Message on the shared handler,
 * keyed by msg.what. Photo picking goes gallery, then crop, then a background upload, then a
 * reload of the photo list.
 */
package cn.galvalix.tuoguang.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSData;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.ui.PlaceSelect;
import cn.galvalix.tuoguang.ui.SelectDialog;
import cn.galvalix.tuoguang.ui.UserDateSelect;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpResultArray;
import cn.galvalix.tuoguang.util.HttpTools;
import cn.galvalix.tuoguang.util.LunarCalendar;
import cn.galvalix.tuoguang.util.Solar;
import cn.galvalix.tuoguang.util.Tools;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 具体设置信息页
 */
@SuppressLint("NewApi")
public class UserInfoActivity extends Activity{
	/**
	 * Log tag for this activity.
	 */
	private static final String TAG = "UserInfoActivity";
	/**
	 * Intent extra key; when a bundle is present under it, onCreate opens the photo list right
	 * away.
	 */
	public static final String USERINFO_PIC = "UserInfoActivity";
	private View mSureView = null;
	private View mBack = null;
	private TextView vUserName = null;
	private TextView vBrithday = null;
	private TextView vHeight = null;
	private TextView vLivePlace = null;
	private TextView vPicture = null;
	private PictureDialog mPictureDialog = null;

	/**
	 * Request codes tell the gallery result apart from the crop result in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;// 打开照片请求码
	private static final int RESULT_REQUEST_CODE = 2000;// 裁剪照片请求码
	
	/**
	 * Values of msg.what that route each HTTP reply to its case in handler.
	 */
	private static final int HANDLER_CODE_PIC = 1;// getAllPic
	private static final int HANDLER_CODE_DELETE_PIC = 2;// deletePic
	private static final int HANDLER_CODE_SETHEAD = 3;// setHead Pic
	private static final int HANDLER_CODE_UPDATE = 4;
	private static final int HttpHandlerCode_UserInfo = 5;
	
	/**
	 * Back codes passed to runJsFunction; callback switches on them to chain saveUserInfo into
	 * getBaZi.
	 */
	private static final int JS_Code_1 = 1;
	private static final int JS_SAVE_USER_INFO = 2;
	private static final int JS_Code_BAZI = 3;
	
	/**
	 * One listener serves every tappable row and picks its action from the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.sure:
				updateUserInfo();
				break;
			case R.id.back:
				finish();
				break;
			case R.id.birthday:
				setBirthday();
				break;
			case R.id.height:{
				// Builds the height choices 140cm to 229cm, 90 entries, because the loop stops
				// before 230.
				ArrayList<String> allSelect = new ArrayList<String>();
				for(int i = 140;i<230;i++){
					allSelect.add(""+i+"cm");
				}
				new SelectDialog().create(UserInfoActivity.this, "身高", allSelect, selectDialogListener);
			}
				break;
			case R.id.liveplace:{
				PlaceSelect ps = new PlaceSelect(UserInfoActivity.this, R.layout.userinfo_place);
				ps.showSelectDialog();
				ps.setPlaceSelectListener(placeSelectListener);
			}
				break;
			case R.id.pic:
				getAllPic();
				break;
			}
		}
	};

	/**
	 * initData must run before initUserData: it fills the views and the old* snapshot, and
	 * initUserData then copies the same texts into the m* snapshot.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_layout);
		initView();
		initData();
		initUserData();
		Bundle bundle = getIntent().getBundleExtra(USERINFO_PIC);
		if(null != bundle){
			getAllPic();
		}
	}

	private void initView() {
		mSureView = findViewById(R.id.sure);
		mSureView.setOnClickListener(clickListener);
		
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(clickListener);
		
		vUserName  = (TextView) findViewById(R.id.name);
		
		vBrithday  = (TextView) findViewById(R.id.birthday);
		vBrithday.setOnClickListener(clickListener);
		
		vHeight  = (TextView) findViewById(R.id.height);
		vHeight.setOnClickListener(clickListener);
		
		vLivePlace  = (TextView) findViewById(R.id.liveplace);
		vLivePlace.setOnClickListener(clickListener);
		
		vPicture = (TextView) findViewById(R.id.pic);
		vPicture.setOnClickListener(clickListener);
		
		TextView vID = (TextView) findViewById(R.id.show_id);
        // The ID label is set once here; initData does not refresh it after a server reload.
        vID.setText("ID:" + UserInfo.getInstance().mShowID);
	}

	/**
	 * Fills the views from UserInfo and records the old* snapshot that updateInfo uses to decide
	 * which fields to send. It runs again after a server reload and after a failed update, which
	 * resets the views to the stored values.
	 */
	private void initData(){
		vUserName.setText(UserInfo.getInstance().getUserName());
		vBrithday.setText(UserInfo.getInstance().getBirthdatSolarChineseString());
		int h = UserInfo.getInstance().getHeight();
		vHeight.setText(h +"cm");
		// A height of 0 shows the v_hight marker while the text reads "0cm".
		if(h == 0){
			findViewById(R.id.v_hight).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.v_hight).setVisibility(View.GONE);
		}
		String tempLive = UserInfo.getInstance().getLivePlace();
		// A stored place of one character or less counts as unknown and is shown as the "未知-未知"
		// placeholder, which updateInfo never sends.
		if(tempLive.length() > 1){
			vLivePlace.setText(UserInfo.getInstance().getLivePlace());
			findViewById(R.id.v_live).setVisibility(View.GONE);
		}else{
			vLivePlace.setText("未知-未知");
			findViewById(R.id.v_live).setVisibility(View.VISIBLE);
		}
		oldUserName = vUserName.getText().toString();
		oldBrithday = vBrithday.getText().toString();
		oldHeight = vHeight.getText().toString();
		oldLivePlace = vLivePlace.getText().toString();
	}
	
	/**
	 * Shows the photo count and shows the v_pic marker only when the count is exactly 1. Called on
	 * resume and after each photo list reload.
	 */
	public void resetPic(){
		vPicture.setText(UserInfo.getInstance().getPhototCount()+"张");
		if(UserInfo.getInstance().getPhototCount() ==1){
			findViewById(R.id.v_pic).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.v_pic).setVisibility(View.GONE);
		}
	}
	/**
	 * The m* fields hold the displayed texts as of the last load or successful save;
	 * updateUserInfo compares against them to reject a save with no edits.
	 */
	private String mUserName ;
	private String mBirthday ;
	private String mHeight ;
	private String mLivePlace ;
	private void initUserData(){
		mUserName = vUserName.getText().toString();
		mBirthday = vBrithday.getText().toString();
		mHeight = vHeight.getText().toString();
		mLivePlace = vLivePlace.getText().toString();
	}
	private void setBirthday(){
		UserDateSelect sel = new UserDateSelect(this, R.layout.userinfo_date);
		sel.showSelectDialog();
		sel.setUsetDateSelectClickListener(dateSelectClickListener);
	}
	private void getUserInfo(){
		// Refreshes the profile from the server; the reply is handled under
		// HttpHandlerCode_UserInfo.
		HttpTools.getInstance().HttpPost(Constants.URL_LOGIN+"/getUsrInfo.action", new String[]{"acctCode","subCode","loginToken"},
				new String[]{	UserInfo.getInstance().getAcctCode(),
								UserInfo.getInstance().getSubCode(),
								UserInfo.getInstance().getLoginToken()},handler,HttpHandlerCode_UserInfo);
	}
	
	private void getAllPic(){
		// Requests the photo list; the reply builds or reopens the picture dialog in the
		// HANDLER_CODE_PIC case.
		HttpTools.getInstance().HttpPost(Constants.URL_LOGIN+"/getAllPhotos.action", new String[]{"acctCode","subCode","loginToken"},
				new String[]{	UserInfo.getInstance().getAcctCode(),
								UserInfo.getInstance().getSubCode(),
								UserInfo.getInstance().getLoginToken()},handler,HANDLER_CODE_PIC);
	}
	
	/**
	 * Runs on a worker thread started in onActivityResult, since uploadSubmit is called directly
	 * here. It sends the cropped icon file saved by setImageToView, then posts its UI work back
	 * through handler.
	 */
	private void upload(){
		Map<String, String> param = new HashMap<String, String>();
		param.put("acctCode", UserInfo.getInstance().getAcctCode());
		param.put("subCode", UserInfo.getInstance().getSubCode());
		param.put("loginToken", UserInfo.getInstance().getLoginToken());
		File file = UserInfo.getInstance().getTempFileUserIcon(this);

		try {
			String str = Tools.uploadSubmit(Constants.URL_LOGIN+"/uploadSubPhoto.action",param, file);
			HttpResult result = new HttpResult(str);
			// A reply that is not OK is dropped here without a message; only an exception shows
			// the network toast.
			if(result.isOK){
				handler.post(new Runnable(){

					@Override
					public void run() {
						getAllPic();
					}});
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(UserInfoActivity.this, R.string.internet_fale, Toast.LENGTH_LONG).show();
				}});
		}
		
	}
	
	private String oldUserName = "";
	private String oldBrithday = "";
	private String oldHeight = "";
	private String oldLivePlace = "";
	/**
	 * Reads the edited texts, rejects a save when nothing changed or the name is empty, and parses
	 * the height, so "170cm" gives 170. An unchanged birthday goes straight to updateInfo. A new
	 * one is rebuilt from the picker's solar date and hour, and the JS chain runs before
	 * updateInfo.
	 */
	private void updateUserInfo(){
		subName = vUserName.getText().toString();
		String tempHeight = vHeight.getText().toString();
		livePalce = vLivePlace.getText().toString();
		birthday = vBrithday.getText().toString();
		
		if(mUserName.equals(subName) 
				&& tempHeight.equals(mHeight) 
				&& livePalce.equals(mLivePlace)
				&& birthday.equals(mBirthday)){
			Toast.makeText(this, "请修改用户信息后提交", Toast.LENGTH_LONG).show();
			return;
		}else if(subName != null && subName.length() >= 1){
		}else{
			Toast.makeText(this, "请填写用户名", Toast.LENGTH_LONG).show();
			return;
		}
		// The height text always comes from initData or the SelectDialog, so it has the form of a
		// number followed by "cm".
		height = Integer.parseInt(tempHeight.replace("cm", ""));
		if(birthday.equals(oldBrithday)){
			updateInfo();
		}else{
			// mSolarDate and mTime are set only by dateSelectClickListener, which is also the only
			// thing that changes the birthday text, so they are set whenever this branch runs.
			birthday = mSolarDate.replace("-", "") + Tools.getTime(mTime);
			// The value is a double-quoted JS string holding a single-quoted object; the name is
			// escaped so that quotes in it cannot end either literal.
			String jsSaveUserInfo = "javascript:saveUserInfo(\"{'sysFont':'0', "
					+ "'name' : '"+escapeJsValue(subName)+"',"
					+ "'gender' : '"+UserInfo.getInstance().getGenderName()+"', "
					+ "'birthday' : '"+mLunarDate+"-"+mTime+"', "
					+ "'isLunarDate' :'true'}\")";
			if(jsData != null){
				jsData.setBackCode(JS_SAVE_USER_INFO);
			}
			MainApplication.getInstance().runJsFunction(JS_SAVE_USER_INFO,jsSaveUserInfo, jsInterface);
		}
	}
	private static String escapeJsValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	private JSInterface jsInterface = new JSInterface(){
		@Override
		public void callback(int backCode, String result) {
			UserInfoActivity.this.callback(backCode,result);
		}};
	/**
	 * Second half of the birthday save: the saveUserInfo result starts getBaZi on the handler's
	 * thread, and the getBaZi result with its dashes removed becomes lunarBirthday before
	 * updateInfo runs.
	 */
	public void callback(int backCode, String result){
		switch(backCode){
		case JS_SAVE_USER_INFO:
			handler.post(new Runnable(){

				@Override
				public void run() {
					String	jsfun = "javascript:getBaZi()";
							MainApplication.getInstance().runJsFunction(JS_Code_BAZI, jsfun, jsInterface);
					}});
			break;
		case JS_Code_BAZI:
			lunarBirthday = result.replace("-", "");
			updateInfo();
			break;
		}
	}
	/**
	 * Working values that updateUserInfo prepares for updateInfo, the last step of the JS chain.
	 */
	private String subName = null;
	private String birthday = null;
	private String lunarBirthday = null;
	private int height = 0;
	private String livePalce = null;
	
	/**
	 * subName is always sent, but only height, birthday or place set isChange. If only the name
	 * was edited, the "not modified" toast is shown and no request is made.
	 */
	private void updateInfo(){
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode",UserInfo.getInstance().getAcctCode()));
		params.add(new BasicNameValuePair("subCode",UserInfo.getInstance().getSubCode()));
		params.add(new BasicNameValuePair("loginToken",UserInfo.getInstance().getLoginToken()));
		params.add(new BasicNameValuePair("subName",subName));
		boolean isChange = false;
		if(!vHeight.getText().toString().equals(oldHeight)){
			isChange = true;
			params.add(new BasicNameValuePair("height", height+""));
		}
		// At this point birthday holds either the unchanged display text or the rebuilt digit
		// string, so any newly picked date differs from oldBrithday and is sent together with its
		// lunar form.
		if(!birthday.equals(oldBrithday)){
			isChange = true;
			params.add(new BasicNameValuePair("birthday", birthday));
			params.add(new BasicNameValuePair("lunarBirthday", lunarBirthday));
		}
		if(!livePalce.equals("未知-未知") && !livePalce.equals(oldLivePlace)){
			isChange = true;
			params.add(new BasicNameValuePair("livePlace", livePalce));
		}
		if(isChange){
			HttpTools.getInstance().httpPost(Constants.URL_LOGIN+"/modifySubInfo.action", params, handler, HANDLER_CODE_UPDATE);
		}else{
			Toast.makeText(this, "用户信息没有修改", Toast.LENGTH_LONG).show();
		}
	}
	private void delete(int photoId){
		HttpTools.getInstance().HttpPost(Constants.URL_LOGIN+"/deleteSubPhoto.action", 
				new String[]{"acctCode","subCode","loginToken","photo"},
				new String[]{	UserInfo.getInstance().getAcctCode(),
								UserInfo.getInstance().getSubCode(),
								UserInfo.getInstance().getLoginToken(),
								""+photoId
								},handler,HANDLER_CODE_DELETE_PIC);
	}
	private void setHeadPic(int photoId){
		HttpTools.getInstance().HttpPost(Constants.URL_LOGIN+"/setAvatar.action", 
				new String[]{"acctCode","subCode","loginToken","photo"},
				new String[]{	UserInfo.getInstance().getAcctCode(),
								UserInfo.getInstance().getSubCode(),
								UserInfo.getInstance().getLoginToken(),
								""+photoId
								},handler, HANDLER_CODE_SETHEAD);
	}
	
	/**
	 * Handles every HTTP reply on the thread that created the handler. msg.obj is the raw response
	 * text, parsed per case into HttpResult or HttpResultArray.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case HttpHandlerCode_UserInfo:
				HttpResult resInfo = new HttpResult(msg.obj.toString());
				if(resInfo.isOK){
					UserInfo.getInstance().initUserInfo(resInfo.JsonBody);
					// After a successful reload, initData refreshes the views and the old*
					// snapshot, and the new profile is pushed to the JS side.
					initData();
					MainApplication.getInstance().setUserInfo(UserInfo.getInstance().getJS_SaveUserInfo());
					MainApplication.getInstance().updateMingPangAndZhuXin(null);

				}else{
					Toast.makeText(UserInfoActivity.this, ErrorCode.getString(resInfo.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;
			case HANDLER_CODE_UPDATE:
				HttpResult resUpdate = new HttpResult(msg.obj.toString());
				if(resUpdate.isOK){
					Toast.makeText(UserInfoActivity.this, "用户信息更新成功", Toast.LENGTH_LONG).show();
					// On success, initUserData makes the submitted texts the new baseline, and
					// getUserInfo then reloads the server values. On failure, initData reverts the
					// views to the stored profile.
					initUserData();
					getUserInfo();
				}else{
					Toast.makeText(UserInfoActivity.this, ErrorCode.getString(resUpdate.aResultCode), Toast.LENGTH_LONG).show();
					initData();
				}
				break;
			case HANDLER_CODE_PIC:
				HttpResultArray array = new HttpResultArray(msg.obj.toString());
				// A reply without a JSON array is ignored. Entries that fail to parse are skipped,
				// so the stored count is the number of entries that parsed.
				if(null != array.JsonBody){
					int icount = array.JsonBody.length();
					ArrayList<PictureDialog.PictureItemData> allPic = new ArrayList<PictureDialog.PictureItemData>();
					for(int i = 0;i<icount;i++){
						try {
							PictureDialog.PictureItemData data = new PictureDialog.PictureItemData();
							data.init(array.JsonBody.getJSONObject(i));
							allPic.add(data);
							if(data.isAvatar){
								UserInfo.getInstance().setAvatar(data.imageUrlPath);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The first reply creates and initialises the dialog; later replies reopen the
					// same dialog and replace its pictures.
					if(mPictureDialog == null){
						mPictureDialog = new PictureDialog(UserInfoActivity.this);
						mPictureDialog.setPictureDialogListener(pictureDialogListener);
						mPictureDialog.init();
					}else{
						mPictureDialog.show(true);
					}
					mPictureDialog.setAllPictures(allPic);
					UserInfo.getInstance().setPhototCount(allPic.size());
					UserInfo.getInstance().setAllPicture(allPic);
					resetPic();
				}
				break;
			case HANDLER_CODE_DELETE_PIC:
				HttpResult res = new HttpResult(msg.obj.toString());
				if(res.isOK){
					// After a delete or a new head picture, the photo list is reloaded so the
					// dialog, avatar and count stay current.
					getAllPic();
				}else{
					Toast.makeText(UserInfoActivity.this, ErrorCode.getString(res.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;
			case HANDLER_CODE_SETHEAD:
				HttpResult resHead = new HttpResult(msg.obj.toString());
				if(resHead.isOK){
					getAllPic();
				}else{
					Toast.makeText(UserInfoActivity.this, ErrorCode.getString(resHead.aResultCode), Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	private JSData jsData = null;
	
	
	/**
	 * Picker results kept for updateUserInfo: the solar and lunar dates in HTTP format, and the
	 * hour text.
	 */
	private boolean isLunarDate = false;
	private String mSolarDate = null;
	private String mLunarDate = null;
	private String mTime = null;
	private UserDateSelect.UsetDateSelectClickListener  dateSelectClickListener = new UserDateSelect.UsetDateSelectClickListener(){

		@Override
		public void setString(String dateStr) {
			String s = dateStr.replace(" ", "");
			String[] dates = s.split("_");
			String _time = dates[4].substring(0, 2)+"时";
			
			String mDateShow = null;
			if(Integer.parseInt(dates[0]) == UserDateSelect.SOLAR_CALENDAR){
				 isLunarDate = false;
				 mDateShow = "公历"+dates[1]+dates[2].replace("月", "")+"月"+dates[3].replace("日", "")+"日"+_time;
			}else{
				 isLunarDate = true;
				 mDateShow = "农历"+dates[1]+dates[2]+dates[3]+_time;
			}
			vBrithday.setText(mDateShow);
			
			LunarCalendar lunarCalendar = null;
			Solar solar = null;
			// 晚子时按次日计算
			if(s.contains("晚子")){
				if(isLunarDate){
					lunarCalendar = new LunarCalendar(dates[1], dates[2], dates[3]).getNextDay();
					solar = new Solar(lunarCalendar);
				}else{
					solar = new Solar(dates[1], dates[2], dates[3]).getNextDay();
					lunarCalendar = solar.toLunar();
				}
			}else{
				if(isLunarDate){
					 lunarCalendar = new LunarCalendar(dates[1], dates[2], dates[3]);
					 solar = new Solar(lunarCalendar);
				}else{
					 solar = new Solar(dates[1], dates[2], dates[3]);
					 lunarCalendar = solar.toLunar();
				}
			}
			mSolarDate = solar.toFormatHttp();
			mLunarDate = lunarCalendar.toFormatHttp();
			// The time is the text of field 4 from index 11 on. Any value containing 子 is reduced
			// to the single name "子时".
			mTime = dates[4].substring(11);
			if(mTime.contains("子")){
				mTime = "子时";
			}
		}};
	
	
		/**
		 * Bridges the picture dialog: upload opens the gallery picker, and setting the head
		 * picture or deleting one calls the server with the photo id.
		 */
		private PictureDialog.PictureDialogListener pictureDialogListener = new PictureDialog.PictureDialogListener(){

			@Override
			public void upLoadPic() {
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 设置文件类型
				intentFromGallery
						.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery,
						IMAGE_REQUEST_CODE);// 其他图片
			
			}

			@Override
			public void setHead(int photoId) {
				setHeadPic(photoId);
			}

			@Override
			public void deletePic(int photoId) {
				delete(photoId);
			}
			
		};
		private SelectDialog.SelectDialogListener selectDialogListener = new SelectDialog.SelectDialogListener(){

			@Override
			public void select(int index, String str) {
				vHeight.setText(str);
			}};
		private PlaceSelect.PlaceSelectListener placeSelectListener = new PlaceSelect.PlaceSelectListener(){

			@Override
			public void setPlace(String place) {
				// Clears the row's drawables once a place is picked.
				vLivePlace.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				vLivePlace.setText(place);
			}};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != Activity.RESULT_CANCELED){
			switch(requestCode){
			case IMAGE_REQUEST_CODE:
				startPhotoZoom(data.getData());
				break;
			case RESULT_REQUEST_CODE:
				if(data != null){
					setImageToView(data);
					new Thread(new Runnable(){

						@Override
						public void run() {
							upload();
						}}).start();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A null uri is only logged and the crop intent is still sent. It asks for a 1:1, 356 by 356
	 * crop returned inline, which setImageToView reads from the "data" extra.
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 356);
		intent.putExtra("outputY", 356);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * Saves the returned bitmap as the temp icon file that upload sends; with no extras, nothing
	 * is saved.
	 */
	private void setImageToView(Intent data){
		Bundle extras = data.getExtras();
		if(extras != null){
			Bitmap photo = extras.getParcelable("data");
			UserInfo.getInstance().saveTempUserIcon(photo, this);
		}
	}
	
	@Override
	protected void onResume() {
		// Refreshes the photo count on each return, since it can change while the picture dialog
		// is in use.
		resetPic();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
