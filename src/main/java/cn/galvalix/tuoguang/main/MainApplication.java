/*
 * Sets up process-wide services when the app starts and exposes them through a static instance:
 * image loading, a location client that reports coordinates to the server, a chat database, a
 * progress dialog, and a hidden WebView that runs bundled JavaScript. Script calls go through a
 * queue so only one runs at a time. Each call is tagged with a callback code, and the JSData
 * bridge reports results by that code, which completes the matching entry and starts the next. The
 * chart update chains two script calls and two server posts, and each step starts only when the
 * previous one succeeds.
 */
package cn.galvalix.tuoguang.main;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.AppData;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSData;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.sixin.ChatDBOpenHelper;
import cn.galvalix.tuoguang.sixin.ChatDataItem;
import cn.galvalix.tuoguang.ui.CustomProgressDialog;
import cn.galvalix.tuoguang.util.HttpHandler;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.Solar;
import cn.galvalix.tuoguang.util.TLog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the application object. onCreate runs once per process, and getInstance returns
 * null until initData has run.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MainApplication extends Application{

	private final static String TAG = "MainApplication";
	
	/**
	 * Set in initData during onCreate. Other classes reach the application through getInstance.
	 */
	private static MainApplication mMainApplication = null;
	
	private ProgressDialog progressDialog;
	private ChatDBOpenHelper chatDBOpenHelper = null;
	/*紫薇相关*/
	private WebView mZiWeiWeb = null;
	/**
	 * Bridge object exposed to the page under the name JSData. The page reports script results
	 * through it.
	 */
	private JSData mJSZiWeiData = JSData.getInstance();
	
	/*百度地图相关*/
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener(); //监听器  
	
	/*百度定位监听器*/
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {

			// Each fix overwrites the static coordinates and posts them with the current account
			// credentials. The post is given no handler, so its response is not read.
			if (null != location) {

				latitude = location.getLatitude() + "";
				lontitude = location.getLongitude() + "";

				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
				params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
				params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
				params.add(new BasicNameValuePair("latitude", latitude));
				params.add(new BasicNameValuePair("longitude", lontitude));

				new HttpHandler().httpPost(Constants.URL_BASE + "/comm/updateLoginInfo.action", params, null);
			}
		}
	}
	
	/**
	 * Chooses between evaluateJavascript, available from KitKat, and loading a javascript: URL in
	 * handlerRunJS.
	 */
	public static boolean isNewAPI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? true : false;
	
	/**
	 * Filled as strings by the location listener. Null until the first fix arrives.
	 */
	public static String latitude = null;
	public static String lontitude = null;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Order matters: app data comes first, then the WebView and the image loader, then
    	// initData, which creates the script queue and sets the static instance that later
    	// callbacks use.
    	AppData.getInstance().initAppData(MainApplication.this);
    	initJS();
    	initImageLoader(MainApplication.this);
    	initData();
    	//初始化百度地图获取经纬度
    	startLoction();
    }
    
    private void initData() {
    	allCallJsFunction = new ArrayList<JSFunData>();
    	mMainApplication = MainApplication.this;
    	// Shared display options: a default head image while loading or for an empty URI, an error
    	// image on failure, and caching in memory and on disk.
    	options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.head_356)
			.showImageForEmptyUri(R.drawable.head_356)
			.showImageOnFail(R.drawable.load_error)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	}
    
    public DisplayImageOptions options;
	private void startLoction() {
				
		//初始化定位器  
		mLocationClient = new LocationClient(this);
		//注册监听器  
		mLocationClient.registerLocationListener(myListener);  
		// Fixes arrive through myListener, which posts each one to the server.
		mLocationClient.start();
	}
	
    public static MainApplication getInstance() {
    	return mMainApplication;
    }
    
    private void initJS() {
        TLog.e(TAG, "MainApplication Init JS");
    	mZiWeiWeb = new WebView(MainApplication.this);
    	mZiWeiWeb.getSettings().setDefaultTextEncodingName("UTF-8");
		mZiWeiWeb.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so the page can see the bridge once it loads.
		mZiWeiWeb.addJavascriptInterface(mJSZiWeiData, "JSData");
		mZiWeiWeb.loadUrl("file:///android_asset/js/tuoguang.html");
		// Results from the page come back through listener, which matches them to the queued call
		// by callback code.
		JSData.getInstance().setJSDataCallBackListener(listener);
		mZiWeiWeb.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Clears the busy flag once the page has loaded so a queued call can start later.
				// It does not start the queue itself.
				isRunJS = false;
			}
		});
    }
    
    private static final int JS_CallBack_SaveSession = 1002;
    public static final int JS_CallBack_SaveUserInfo = 1003;
    /**
     * Queues a saveSession call whose argument is the current Solar value joined with commas,
     * wrapped in single quotes.
     */
    public void saveSavession() {
    	String str = new Solar().toSpitString(",");
    	String session = "javascript:saveSession('" + str + "')";
    	runJsFunction(JS_CallBack_SaveSession, session, null);
    }
    
    public void setUserInfo(String userInfoJson) {
    	// The string is queued unchanged as the script to run, with no result handler, so it must
    	// be runnable script text.
    	runJsFunction(JS_CallBack_SaveUserInfo, userInfoJson, null);
    }
    
    @SuppressWarnings("deprecation")
	public static void initImageLoader(Context context) {
		// Global loader setup: lower thread priority, one cached size per image in memory, MD5
		// file names, a 5 MB disk cache, and the newest requests served first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(5 * 1024 * 1024) // 5 Mb
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .build();
		ImageLoader.getInstance().init(config);
	}
    
    public void showProgressDialog(Context context) {
		// Builds a new dialog only when none is showing, so repeated calls while one is up do not
		// stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new CustomProgressDialog(context);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	public void dissmissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Reset even if the dialog was not showing, so the next show always builds a fresh one.
		progressDialog = null;
	}
	
	/**
	 * Must run before any insert, query, delete or close here, since those methods use
	 * chatDBOpenHelper directly.
	 */
	public void openChatDB() {
		chatDBOpenHelper = new ChatDBOpenHelper(MainApplication.this);
	}
	
	public boolean insertChatItem(ChatDataItem chatDataItem) {
		chatDBOpenHelper.insert(chatDataItem);
		// Always reports true. The helper's result is not used here, unlike in the JSONObject
		// overload.
		return true;
	}
	public boolean insertChatItem(JSONObject object) {
		return chatDBOpenHelper.insert(object);
	}
	
	/**
	 * 删除数据库
	 * @return
	 */
	public boolean deleteDB() {
		chatDBOpenHelper.delete();
		return true;
	}
	
	public void closeDB() {
		chatDBOpenHelper.close();
	}
	
	public ArrayList<ChatDataItem> getChatArray(String talker) {
		// The TreeMap keyed by send time keeps items in ascending time order and lets time markers
		// sit just before their message. When two rows share a send time, only the later row is
		// kept.
		Map<Long, ChatDataItem> allChatMaps = new TreeMap<Long, ChatDataItem>();
		ArrayList<ChatDataItem> chats = new ArrayList<ChatDataItem>();
		ChatDataItem chatTemp = null;
		Cursor cursor = chatDBOpenHelper.query(talker);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			ChatDataItem item = new ChatDataItem(cursor);
			
			// The first row always gets a time marker, keyed one millisecond earlier so it sorts
			// ahead of the message.
			if (chatTemp == null) {
				ChatDataItem itemFisrt = new ChatDataItem(item.sendTime);
				allChatMaps.put((item.sendTime - 1L), itemFisrt);
			} else {
				//相差大于10分钟，就插入时间
				if (Math.abs(chatTemp.sendTime - item.sendTime) > 1000 * 60 * 10) {
					ChatDataItem itemTime = new ChatDataItem(item.sendTime - 1L);
					allChatMaps.put(itemTime.sendTime, itemTime);
				}
			}
			chatTemp = item;
			allChatMaps.put(item.sendTime, item);
			cursor.moveToNext();
		}
		cursor.close();
		
		// Flattens the map into a list in key order, with markers and messages mixed.
		Iterator mIterator = allChatMaps.entrySet().iterator();
		while (mIterator.hasNext()) {
			Map.Entry<Long, ChatDataItem> entry = (Map.Entry<Long, ChatDataItem>) mIterator.next();
			ChatDataItem item = entry.getValue();
			chats.add(item);
		}
		
		return chats;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		closeDB();
	}
	
	/**
	 * 更新命盘及扩展信息
	 *
	 */
	private static final int JS_CALLBACK_CODE_MingPan = 20001;
	private static final int JS_CALLBACK_CODE_SubInfo = 20002;
	private Handler mMingPangHandler = null;
	/**
	 * Defers the first script call to a later turn of the looper instead of running it inside the
	 * caller.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			getPersonalMingPanInfo();
		}
	};

	/**
	 * Starts the chain: chart script, save chart, extension script, save extension. The given
	 * handler receives message 200 only when both saves succeed.
	 */
	public void updateMingPangAndZhuXin(Handler handler) {
		mMingPangHandler = handler;
		mHandler.sendEmptyMessage(0);
	}

	private void getPersonalMingPanInfo() {
		String jsFun = "javascript:getPersonalMingPanInfo()";
		runJsFunction(JS_CALLBACK_CODE_MingPan, jsFun, jsInterface);
	}

	private void getAndSendSubInfo() {
		String jsFun = "javascript:getPersonalExtendInfo()";
		runJsFunction(JS_CALLBACK_CODE_SubInfo, jsFun, jsInterface);
	}

	private JSInterface jsInterface =  new JSInterface() {
		
		@Override
		public void callback(int callbackCode, String result) {
			JSONObject jsonObject = null;
			// Handles results of both chart steps. Any JSON error is printed and the chain stops
			// there.
			switch (callbackCode) {
			case JS_CALLBACK_CODE_MingPan:
				try {
					jsonObject = new JSONObject(result);
					// getString throws if a field is missing, which drops the whole chart upload.
					String xtMingMainStars = jsonObject.getString("xtMingMainStars");
					String xtFuQiMainStars = jsonObject.getString("xtFuQiMainStars");
					String xtZiNvMainStars = jsonObject.getString("xtZiNvMainStars");
					String xtZiNvSFSZMainStars = jsonObject.getString("xtZiNvSFSZMainStars");
					String xtZodiac = jsonObject.getString("xtZodiac");
					String xtFuQiZodiacs = jsonObject.getString("xtFuQiZodiacs");
					String dyFuQiMainStars = jsonObject.getString("dyFuQiMainStars");
					String xtMingZodiacs = jsonObject.getString("xtMingZodiacs");
					
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
					params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
					params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
					params.add(new BasicNameValuePair("xtMingMainStars",xtMingMainStars));
					params.add(new BasicNameValuePair("xtFuQiMainStars",xtFuQiMainStars));
					params.add(new BasicNameValuePair("xtZiNvMainStars",xtZiNvMainStars));
					params.add(new BasicNameValuePair("xtZiNvSFSZMainStars",xtZiNvSFSZMainStars));
					params.add(new BasicNameValuePair("xtZodiac",xtZodiac));
					params.add(new BasicNameValuePair("xtMingZodiacs",xtMingZodiacs));
					params.add(new BasicNameValuePair("xtFuQiZodiacs",xtFuQiZodiacs));
					params.add(new BasicNameValuePair("dyFuQiMainStars",dyFuQiMainStars));
					new HttpHandler().httpPost(Constants.URL_SUPEI + "/savePersonalMingPanInfo.action",
								params, mMingPangHttpHandler);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case JS_CALLBACK_CODE_SubInfo:
				try {
					jsonObject = new JSONObject(result);
					JSONObject male = jsonObject.getJSONObject("male");
					JSONObject female = jsonObject.getJSONObject("female");
					// Missing scores default to "1". Unlike in the chart step, only the male and
					// female objects are required.
					String career = male.optString("career", "1");
					String wealth = male.optString("wealth", "1");
					String charm = male.optString("charm", "1");
					String vanves = female.optString("vanves", "1");
					String keepHouse = female.optString("keepHouse", "1");
					
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
					params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
					params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
					params.add(new BasicNameValuePair("career",career));
					params.add(new BasicNameValuePair("wealth",wealth));
					params.add(new BasicNameValuePair("charm",charm));
					params.add(new BasicNameValuePair("vanves",vanves));
					params.add(new BasicNameValuePair("keepHouse",keepHouse));
					
					new HttpHandler().httpPost(Constants.URL_BASE
							+ "/supei/saveSubscriberExtInfo.action",
								params, mSubInfoHandler);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};
	
	private Handler mMingPangHttpHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpHandler.HTTP_OK:

				// The response body is parsed into HttpResult. Only a success moves the chain on
				// to the extension step; otherwise the mapped error text is shown.
				HttpResult result = new HttpResult(msg.obj.toString());

				if (result.isOK) {
					getAndSendSubInfo();
				} else {
					Toast.makeText(MainApplication.getInstance(),
							ErrorCode.getString(result.aResultCode),
							Toast.LENGTH_LONG).show();
				}

				break;
			case HttpHandler.HTTP_ERROR:
				Toast.makeText(MainApplication.getInstance(), R.string.internet_fale, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private Handler mSubInfoHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpHandler.HTTP_OK:

				HttpResult result = new HttpResult(msg.obj.toString());

				if (result.isOK) {
					// The caller's handler is optional, and the year is recorded even when no
					// handler was given.
					if (mMingPangHandler != null) {
						mMingPangHandler.sendEmptyMessage(200);
					}
					AppData.setThisYear(MainApplication.getInstance());
				} else {
					Toast.makeText(MainApplication.getInstance(),
							ErrorCode.getString(result.aResultCode),
							Toast.LENGTH_LONG).show();
				}

				break;
			case HttpHandler.HTTP_ERROR:
				Toast.makeText(MainApplication.getInstance(), R.string.internet_fale, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Holds the application weakly so pending messages do not keep it reachable. An instance is
	 * also used by handlerRunJS and listener to post work onto the thread that created the
	 * application.
	 */
	private static class MainAppHander extends Handler {

		private WeakReference<MainApplication> mReference = null;

		public MainAppHander(MainApplication application) {
			mReference = new WeakReference<MainApplication>(application);
		}

		public void handleMessage(Message msg) {
			MainApplication application = mReference.get();

			if (null != application) {
				application.sendMessage(msg);
			}
			
			super.handleMessage(msg);
		}
	}
	
	private void sendMessage(Message msg) {
		
	}
	
	/*******************ZiWei****************************************************/
	private Handler handler = new MainAppHander(MainApplication.this);
	private ArrayList<JSFunData> allCallJsFunction = null;
	
	/**
	 * True while a queued call is in flight. It is package-visible and is also cleared by
	 * onPageFinished.
	 */
	boolean isRunJS = false;
	
	/**
	 * One queued script call: the callback code used to match its result, the script text, and the
	 * optional handler for the result.
	 */
	class JSFunData {
		public int mCallBackCode = 0;
		public String mFun = null;
		public JSInterface mJS = null;
		
		public JSFunData(int callBackCode, String funStr, JSInterface js) {
			mCallBackCode = callBackCode;
			mFun = funStr;
			mJS = js;
		}
		
		public void print() {
			TLog.e(TAG, "JSFunData :CallBackCode " + mCallBackCode + ", JS: " + mFun);
		}
	}

	/**
	 * Appends to the queue and tries to start it. Always returns true, and the call may run later
	 * if another one is in flight.
	 */
	public boolean runJsFunction(int callBackCode, String funStr, JSInterface js) {
		JSFunData funData = new JSFunData(callBackCode, funStr, js);
		allCallJsFunction.add(funData);
		runJs();
		return true;
	}
	
	private void runJs() {
		if (isRunJS) {
            TLog.e(TAG, "isRunJS == true : run: " + mFunData.mFun);
			return;
		}
		
		isRunJS = true;
		if (allCallJsFunction.size() == 0) {
			isRunJS = false;
            TLog.e(TAG, "allCallJsFunction.size() == 0" );
			return;
		}
		
		// The head stays in the queue while it runs. listener removes it when its result arrives.
		mFunData = allCallJsFunction.get(0);
        TLog.e(TAG, "Run JS Fun : " + mFunData.mCallBackCode + " , " + mFunData.mFun);
		
		handlerRunJS(mFunData);
	}
	private JSFunData mFunData = null;
	private void handlerRunJS(final JSFunData data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The bridge is told which code to report before the script runs, on the handler's
				// thread.
				JSData.getInstance().setBackCode(data.mCallBackCode);
				if (isNewAPI) {
					mZiWeiWeb.evaluateJavascript(data.mFun, null);
				} else {
					mZiWeiWeb.loadUrl(data.mFun);
				}
			}
		});
	}
	
    private JSData.JSDataCallBackListener listener = new JSData.JSDataCallBackListener() {
		@Override
		public void callback(final int backCode, final String result) {
            TLog.e(TAG, "JS Result : " + backCode + " , " + result);
			handler.post(new Runnable() {

				@Override
				public void run() {
					// A result of "undefined" is ignored, which leaves the entry queued and the
					// busy flag set.
					if (result.equals("undefined")) {
						return;
					}

					JSFunData tempFunData = null;
					int size = allCallJsFunction.size();
					// Matches the first queued entry with the same code, not necessarily the head,
					// so entries sharing a code complete in queue order.
					for (int i = 0; i < size; i++) {
						tempFunData = allCallJsFunction.get(i);
						if (tempFunData.mCallBackCode == backCode) {
							JSInterface jsInter = tempFunData.mJS;
                            TLog.e(TAG, "Remove JS Fun :" + tempFunData.mCallBackCode +" -> " +  tempFunData.mFun);
							if (null != jsInter) {
								jsInter.callback(tempFunData.mCallBackCode, result);
							}
							
							allCallJsFunction.remove(tempFunData);

							// Clearing the flag before runJs lets the next queued call start at
							// once.
							isRunJS = false;
							runJs();
							return;
						}
					}
				}
			});
		}
	};
}
