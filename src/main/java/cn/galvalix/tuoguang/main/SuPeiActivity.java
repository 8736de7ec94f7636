package cn.galvalix.tuoguang.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.AppData;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.ErrorCode;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.recharge.ChargeActivity;
import cn.galvalix.tuoguang.supei.SupeiFind;
import cn.galvalix.tuoguang.supei.SupeiItemDetail;
import cn.galvalix.tuoguang.ui.DialogView;
import cn.galvalix.tuoguang.ui.SelectDialog;
import cn.galvalix.tuoguang.ui.ViewPageAdapter;
import cn.galvalix.tuoguang.util.HttpHandler;
import cn.galvalix.tuoguang.util.HttpResult;
import cn.galvalix.tuoguang.util.HttpResultArray;
import cn.galvalix.tuoguang.util.HttpTools;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SuPeiActivity extends Activity {
	private final static String TAG = SuPeiActivity.class.getSimpleName();
	private PullToRefreshGridView mPullToRefreshGridView = null;
	private GridView mSupeiGridView = null;
	private TextView mTitleNear = null;
	private SuPeiAdapter mSuPeiAdapter = null;
	private MainApplication mMainApplication = null;
	private ArrayList<SuPeiPerson> mAllSupeItemPersons = new ArrayList<SuPeiPerson>();
	private String mPlace = null;
	private ViewPager mNewsPageView = null;
	private View.OnClickListener titleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Page 0 is always the marriage-power text, so a tap only reacts while a message or
			// visitor page is showing. It broadcasts, then rebuilds the pages from the current
			// counts.
			if (mNewsPageView != null && mNewsPageView.getCurrentItem() != 0) {
				sendBroadcast(new Intent("com.tian.main.sixin"));
				resetNews();
			}
		}
	};

	private int mPuTongSiXinNumber = 0;
	private int mZunGuiSiXinNumber = 0;
	private int mLookNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_supei_layout);
		mMainApplication = MainApplication.getInstance();
		initView();
		initJS();
		getSiXinNumber();
	}

	/**
	 * Looks up all views and wires the listeners. onCreate calls it before initJS and
	 * getSiXinNumber, whose callbacks use these views.
	 */
	private void initView() {
		mNewsPageView = (ViewPager) findViewById(R.id.supei_news);
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.supei_gridview);
		mSupeiGridView = mPullToRefreshGridView.getRefreshableView();
		mSupeiGridView.setOnItemClickListener(onItemClickListener);
		mTitleNear = (TextView) findViewById(R.id.title_near);
		mTitleNear.setOnClickListener(clickListener);
		mSuPeiAdapter = new SuPeiAdapter();
		mSupeiGridView.setAdapter(mSuPeiAdapter);
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				getFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				getNextPage();
			}
		});
		// Only the news strip's container gets titleClick. The place title gets clickListener
		// instead.
		findViewById(R.id.click).setOnClickListener(titleClick);
	}
	
	
	/* 获取未处理消息数 */
	private void getSiXinNumber(){
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
		HttpHandler httpHandler = new HttpHandler();
		// Only what == 200 is handled. Any other code is dropped without a message, and the
		// counters keep their old values.
		httpHandler.httpPost(Constants.URL_BASE + "/message/queryUncheckedMsgNum.action", params, new Handler(){
			public void handleMessage(Message msg) {
				HttpResult httpResult = null;
				switch (msg.what) {
				case HttpHandler.HTTP_OK:
					httpResult = new HttpResult(msg.obj.toString());
					if (httpResult.isOK) {
						initSiXin(httpResult.JsonBody);
					} else {
						Toast.makeText(SuPeiActivity.this,
								ErrorCode.getString(httpResult.aResultCode),
								Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			};
		});
	}
	
	/* 解析消息数 */
	private void initSiXin(JSONObject jsonObject){
		// If any of the three keys is missing, getInt throws. The fields set before it keep their
		// new values, and neither the banner nor the broadcast is updated.
		try {
			mPuTongSiXinNumber = jsonObject.getInt("uncheckedNormalMsgNum");
			mZunGuiSiXinNumber = jsonObject.getInt("uncheckedDistinguishedMsgNum");
			mLookNumber = jsonObject.getInt("uncheckedVisitLogNum");
			resetNews();
			// This activity's receiver listens for the same action, so while it is registered it
			// gets this broadcast too and rebuilds the banner a second time.
			sendSiXinNumber();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the rotating news strip. Page 0 always exists, so the pager count is never 0 and
	 * the modulo in runPageView cannot divide by zero.
	 */
	private void resetNews(){
		// A day value of exactly 3 picks the red background; every other value, including the
		// default 1, picks the green one.
		if (UserInfo.getInstance()._MarriagePower_Day == 3) {
			findViewById(R.id.view).setBackgroundColor(Color.parseColor("#ec5863"));
		} else {
			findViewById(R.id.view).setBackgroundColor(Color.parseColor("#b6e1d4"));
		}
		ArrayList<View> mPageViews = new ArrayList<View>();
		TextView textView = new TextView(this);
		textView.setTextColor(Constants.COLOR_SUPEI_INDEX);
		textView.setText(UserInfo.getInstance().getDayMarriagePower(this));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 0, 0, 0);
		mPageViews.add(textView);
		
		if (mPuTongSiXinNumber + mZunGuiSiXinNumber > 0) {
			textView = new TextView(this);
			textView.setTextColor(Constants.COLOR_SUPEI_INDEX);
			textView.setText(getSiXinText(mPuTongSiXinNumber + mZunGuiSiXinNumber));
			textView.setGravity(Gravity.CENTER);
			mPageViews.add(textView);
		}
		
		if (mLookNumber > 0) {
			textView = new TextView(this);
			textView.setTextColor(Constants.COLOR_SUPEI_INDEX);
			textView.setGravity(Gravity.CENTER);
			textView.setText(getLookText(mLookNumber));
			mPageViews.add(textView);
		}
		
		ViewPageAdapter pageAdapter = new ViewPageAdapter(mPageViews);
		mNewsPageView.setAdapter(pageAdapter);
		
		// Removing the pending rotation first keeps a single rotation chain. Without it, every
		// rebuild would start another loop and the pages would turn faster each time.
		handPageView.removeCallbacks(runPageView);
		handPageView.postDelayed(runPageView, 3000);
	}
	
	/**
	 * Counts above 99 are shown as 99, so the number never has more than two digits.
	 */
	private SpannableStringBuilder getLookText(int Lookcount) {
		if (Lookcount > 99) {
			Lookcount = 99;
		}
		String text = "❤️有"+Lookcount+"位MM刚刚查看了你的资料！点击查看！";
		if (!UserInfo.getInstance().isMale()) {
			text = "❤️有"+Lookcount+"位GG刚刚查看了你的资料！点击查看！";
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		String regEx = "❤️";
		Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
		while (m.find()) {
			ssb.setSpan(new ImageSpan(this, R.drawable.com_love), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		int index = text.indexOf("刚");
		// The emoji is two chars and 有 sits at index 2, so the red span runs from the number up to
		// 刚. For a count of 5 it colours "5位MM".
		ssb.setSpan(new ForegroundColorSpan(Constants.COLOR_RED_TEXT), 3, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int lenght = text.length();
		// The last five chars are "点击查看！", which the span colours red.
		ssb.setSpan(new ForegroundColorSpan(Constants.COLOR_RED_TEXT), lenght-5, lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
	
	private SpannableStringBuilder getSiXinText(int SiXincount) {
			if (SiXincount > 99) {
				SiXincount = 99;
			}
			String text = "✉️  你有"+SiXincount+"条私信！点击查看！";
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			String regEx = "✉️";
			Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(text);
			while (m.find()) {
				ssb.setSpan(new ImageSpan(this, R.drawable.supei_sixin_icon), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			}
			int indexYou = text.indexOf("有");
			int indexTiao = text.indexOf("条");
			// Colours from the char after 有 through 条. For a count of 12 it colours "12条".
			ssb.setSpan(new ForegroundColorSpan(Constants.COLOR_RED_TEXT), indexYou + 1, indexTiao + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int lenght = text.length();
			ssb.setSpan(new ForegroundColorSpan(Constants.COLOR_RED_TEXT), lenght-5, lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;
	}

	private void initJS() {
		// Posting delays the work until onCreate has returned and the views are set up.
		handlerMsg.post(runnable);
	}

	Handler handlerMsg = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		};
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			saveMingPanDaYun();
			handlerMsg.removeCallbacks(runnable);
		}
	};
	
	private Handler handPageView = new Handler();
	
	private Runnable runPageView = new Runnable() {
		@Override
		public void run() {
			int index = mNewsPageView.getCurrentItem();
			int count = mNewsPageView.getAdapter().getCount();
		    // Wraps around: with 3 pages it shows 1, 2, 0, 1… and reposts itself every 3000 ms.
		    index = (index+1)%count;
		    mNewsPageView.setCurrentItem(index);
		    handPageView.postDelayed(runPageView, 3000);
		}
	};

	/**
	 * Chart data is refreshed first when it is missing or the year has changed. The handler calls
	 * getMarriagePower whatever message comes back.
	 */
	private void saveMingPanDaYun() {
		AppData data = AppData.getInstance();
		if (UserInfo.getInstance().getHasMainStarInfoAndSubInfo()
				&& !data.isOtherYear(this)) {
			getMarriagePower();
		} else {
			MainApplication.getInstance().updateMingPangAndZhuXin(
					new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							getMarriagePower();
							super.handleMessage(msg);
						};
					});
		}
	}

	private void getMarriagePower() {
		mMainApplication.runJsFunction(10023, "javascript:getMarriageEneryForecast()", jsInterface);
	}

	private JSInterface jsInterface = new JSInterface() {
		@Override
		public void callback(int callbackCode, String jsonString) {
			try {
				JSONObject userInfos = new JSONObject(jsonString);
				// Missing keys default to 1.
				UserInfo.getInstance()._MarriagePower_Year = userInfos.optInt(
						"year", 1);
				UserInfo.getInstance()._MarriagePower_Month = userInfos.optInt(
						"month", 1);
				UserInfo.getInstance()._MarriagePower_Day = userInfos.optInt(
						"day", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// The follow-up runs in finally, so the banner and list still load when the JSON
				// fails to parse. It is posted to handlerMsg, which was created on the main
				// thread, so the views are touched on that thread.
				handlerMsg.post(new Runnable() {

					@Override
					public void run() {
						resetNews();
						getSupeiPerson();
					}
				});
			}
		}
	};

	private List<BasicNameValuePair> mParams = null;

	/**
	 * Searches nearby when a location is available. Otherwise the user must first pick a province.
	 */
	private void getSupeiPerson() {
		if (UserInfo.getInstance().getLoctionIsOK()) {
			getSupeiByPlace("NEAR");
		} else {
			selectPostion();
		}
	}

	private void selectPostion() {
		SelectDialog selectDialog = new SelectDialog();
		selectDialog.create(SuPeiActivity.this, "打开定位，精准找到TA.",
				getResources().getStringArray(R.array.province),
				new SelectDialog.SelectDialogListener() {
					@Override
					public void select(int position, String place) {
						mPlace = place;
						getSupeiByPlace(place);
					}
				});
	}

	private void getSupeiItemPersiong(final String place, final int pageIndex,
			String ageFrom, String ageTo, String heightFrom, String heightTo,
			String status, String wealth, String career, String charm,
			String vanves, String keepHouse, String hamornic) {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance()
				.getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance()
				.getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance()
				.getLoginToken()));

		params.add(new BasicNameValuePair("region", place));
		params.add(new BasicNameValuePair("ageFrom", ageFrom));
		params.add(new BasicNameValuePair("ageTo", ageTo));
		params.add(new BasicNameValuePair("heightFrom", heightFrom));
		params.add(new BasicNameValuePair("heightTo", heightTo));
		params.add(new BasicNameValuePair("status", status));
		params.add(new BasicNameValuePair("wealth", wealth));
		params.add(new BasicNameValuePair("career", career));
		params.add(new BasicNameValuePair("charm", charm));
		params.add(new BasicNameValuePair("vanves", vanves));
		params.add(new BasicNameValuePair("keepHouse", keepHouse));
		params.add(new BasicNameValuePair("hamornic", hamornic));
		params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
		// The last full query is kept so a pull-down can replay it unchanged.
		mParams = params;
		getSupeiPerson(params);
		// Only the label "附近" makes the grid show distances, so the title must be set to exactly
		// that for nearby searches.
		if (place.equals("NEAR")) {
			setPlace("附近");
		} else {
			handlerMsg.post(new Runnable() {
				@Override
				public void run() {
					setPlace(place);
				}
			});
		}
	}

	/**
	 * Results are appended, never replaced. Callers that want a fresh list must clear
	 * mAllSupeItemPersons first. An entry that fails to parse is skipped alone.
	 */
	private Handler allPersonHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			HttpResultArray httpResultArray = null;
			switch (msg.what) {
			case HANDLER_ALL_Person:
				httpResultArray = new HttpResultArray(msg.obj.toString());
				if (httpResultArray.isOK && httpResultArray.JsonBody != null) {
					int conut = httpResultArray.JsonBody.length();
					if (conut != 0) {
						for (int i = 0; i < conut; i++) {
							try {
								mAllSupeItemPersons
										.add(new SuPeiPerson(
												httpResultArray.JsonBody
														.getJSONObject(i)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mSuPeiAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SuPeiActivity.this, "没有找到新用户", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(
							SuPeiActivity.this,
							ErrorCode.getString(httpResultArray.aResultCode),
							Toast.LENGTH_LONG).show();
				}

				// Reached on success, empty result and error alike, so the pull indicator always
				// stops.
				mPullToRefreshGridView.onRefreshComplete();
				break;
			case HttpTools.HandlerWhat_FAILE:
				// no response at all: the indicator stops too
				mPullToRefreshGridView.onRefreshComplete();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private final static int HANDLER_ALL_Person = 1;

	private void getSupeiPerson(List<BasicNameValuePair> params) {
		HttpTools
				.getInstance()
				.httpPost(Constants.URL_SUPEI + "/supei.action", params,
						allPersonHandler, HANDLER_ALL_Person);
	}

	private void getFirstPage() {
		if (mParams != null) {
			mAllSupeItemPersons.clear();
			mSuPeiAdapter.notifyDataSetChanged();
			getSupeiPerson(mParams);
		} else {
			// No search yet, so no response will arrive to stop the indicator.
			mPullToRefreshGridView.onRefreshComplete();
		}
	}

	private void getNextPage() {
		// Fewer than 18 loaded entries means no more pages are requested. The indicator is stopped
		// here because no response will arrive to stop it.
		if (mAllSupeItemPersons == null || mAllSupeItemPersons.size() < 18) {
			mPullToRefreshGridView.onRefreshComplete();
			return;
		}
		// The request carries only credentials, with no filters or page index.
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance()
				.getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance()
				.getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance()
				.getLoginToken()));
		HttpTools
				.getInstance()
				.httpPost(
						Constants.URL_SUPEI + "/nextPage4SuPei.action",
						params, allPersonHandler,
						HANDLER_ALL_Person);
	}

	private void getSupeiByPlace(String place) {
		// Every filter is sent as "0"; pageIndex is 0 here but 1 from the filter dialog.
		String ageFrom = 0 + "";
		String ageTo = 0 + "";
		String heightFrom = 0 + "";
		String heightTo = 0 + "";
		String status = 0 + "";
		String wealth = 0 + "";
		String career = 0 + "";
		String charm = 0 + "";
		String vanves = 0 + "";
		String keepHouse = 0 + "";
		String hamornic = 0 + "";
		getSupeiItemPersiong(place, 0, ageFrom, ageTo, heightFrom, heightTo,
				status, wealth, career, charm, vanves, keepHouse, hamornic);
	}

	private void setPlace(String place) {
		mTitleNear.setText(place);
	}

	private String getPlace() {
		return mTitleNear.getText().toString();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_near:
				SupeiFind find = new SupeiFind(SuPeiActivity.this);
				find.setSupeiFindListener(supeiFindListener);
				find.show();
				break;
			default:
				break;
			}
		}
	};

	private SupeiFind.SupeiFindListener supeiFindListener = new SupeiFind.SupeiFindListener() {
		@Override
		public void setString(String find) {
			// The grid is emptied at once so old results don't stay visible while the new request
			// runs.
			mAllSupeItemPersons.clear();
			mSuPeiAdapter.notifyDataSetChanged();
			// At least 12 '-' separated fields are expected. split drops trailing empty fields, so
			// a string ending in empty values yields fewer, and indexing past the end throws.
			String[] values = find.split("-");
			String place = values[0];
			String ageFrom = values[1];
			String ageTo = values[2];
			String heightFrom = values[3];
			String heightTo = values[4];
			String status = values[5];
			String wealth = values[6];
			String career = values[7];
			String charm = values[8];
			String vanves = values[9];
			String keepHouse = values[10];
			String hamornic = values[11];
			getSupeiItemPersiong(place, 1, ageFrom, ageTo, heightFrom,
					heightTo, status, wealth, career, charm, vanves, keepHouse,
					hamornic);
		}
	};

	private SupeiItemDetail itemDetail = null;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SuPeiPerson itemPerson = mAllSupeItemPersons.get(position);
			// A masked entry stops a non-VIP user here: they get a dialog leading to
			// ChargeActivity, and no visit is recorded.
			if (itemPerson.showMask) {
				if (!UserInfo.getInstance().getIsVIP()) {
					DialogView dialog = DialogView.createSureAndCancelDialog(
							SuPeiActivity.this, R.string.supei_to_seedashi);
					dialog.show();
					dialog.setSureListener(new DialogView.SureListener() {

						@Override
						public void sureClick() {
							Intent intent = new Intent(SuPeiActivity.this,
									ChargeActivity.class);
							startActivity(intent);
						}
					});
					return;
				}
			}
			setLookPass(itemPerson.subCode);
			itemDetail = new SupeiItemDetail(SuPeiActivity.this);
			itemDetail.initDetailView(itemPerson);
		}
	};

	private class SuPeiAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public SuPeiAdapter() {
			inflater = LayoutInflater.from(SuPeiActivity.this);
		}

		public int getCount() {
			return mAllSupeItemPersons.size();
		}

		/**
		 * Returns the position, not the person; callers read mAllSupeItemPersons directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHold {
			ImageView head;
			ImageView ziwei;
			TextView distance;
			TextView name;
			ImageView headDis;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHold viewHold;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.supei_item, null);
				viewHold = new ViewHold();
				viewHold.head = (ImageView) convertView.findViewById(R.id.icon);
				viewHold.name = (TextView) convertView.findViewById(R.id.name);
				viewHold.ziwei = (ImageView) convertView
						.findViewById(R.id.ziwei);
				viewHold.distance = (TextView) convertView
						.findViewById(R.id.place);

				viewHold.headDis = (ImageView) convertView
						.findViewById(R.id.icon_dis);
				convertView.setTag(viewHold);
			} else {
				viewHold = (ViewHold) convertView.getTag();
			}

			SuPeiPerson itemPerson = mAllSupeItemPersons.get(position);
			ImageLoader.getInstance().displayImage(itemPerson.avatar,
					viewHold.head, mMainApplication.options,
					animateFirstListener);

			// Both branches set visibility because recycled rows keep the previous item's state.
			if (itemPerson.isMasterRecommended) {
				viewHold.ziwei.setVisibility(View.VISIBLE);
			} else {
				viewHold.ziwei.setVisibility(View.GONE);
			}
			viewHold.name.setText(itemPerson.subName);
			// The text is cleared for other regions so a recycled row shows no stale distance.
			if (!getPlace().equals("附近")) {
				viewHold.distance.setText(null);
			} else {
				viewHold.distance.setText(itemPerson.distance);
			}
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private long mSystime = 0;

	@Override
	public void onBackPressed() {
		long systime = System.currentTimeMillis();

		// The first press, or any press 1000 ms or more after the last, only shows a hint. A
		// second press within 1000 ms exits.
		if (mSystime == 0 || systime - mSystime >= 1000) {
			Toast.makeText(this, "连续点击两次退出", Toast.LENGTH_LONG).show();
			mSystime = systime;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unmasks loaded entries if the user has become VIP, for example after returning from
		// ChargeActivity.
		updateDate();
		if (itemDetail != null) {
			itemDetail.resetAllInfo();
		}
		if (mSuPeiAdapter != null) {
			mSuPeiAdapter.notifyDataSetChanged();
		}
		
		IntentFilter intentFilterSiXinNumber = new IntentFilter();
		intentFilterSiXinNumber.addAction("com.tian.main.sixin.number");
		// Registered in onResume and unregistered in onPause.
		registerReceiver(mReceiverSiXinNumber, intentFilterSiXinNumber);
		MobclickAgent.onResume(SuPeiActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiverSiXinNumber);
		MobclickAgent.onPause(SuPeiActivity.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		handPageView.removeCallbacks(runPageView);
		super.onDestroy();
	}

	private void updateDate() {
		if (UserInfo.getInstance().getIsVIP()) {
			int icout = mAllSupeItemPersons.size();
			for (int i = 0; i < icout; i++) {
				SuPeiPerson itemPerson = mAllSupeItemPersons.get(i);
				itemPerson.showMask = false;
			}
			mSuPeiAdapter.notifyDataSetChanged();
		}
	}
	
	private void sendSiXinNumber(){
		Intent sixinNumberIntent = new Intent("com.tian.main.sixin.number");
		Bundle bundle = new Bundle();
		bundle.putInt("SiXin_PuTong", mPuTongSiXinNumber);
		bundle.putInt("SiXin_ZunGui", mZunGuiSiXinNumber);
		bundle.putInt("SiXin_Look", mLookNumber);
		sixinNumberIntent.putExtra("SiXin_Number", bundle);
		sendBroadcast(sixinNumberIntent);
	}

	private BroadcastReceiver mReceiverSiXinNumber = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getBundleExtra("SiXin_Number");
			mPuTongSiXinNumber = bundle.getInt("SiXin_PuTong", 0);
			mZunGuiSiXinNumber = bundle.getInt("SiXin_ZunGui", 0);
			mLookNumber = bundle.getInt("SiXin_Look", 0);
			resetNews();
		}
	};

	public void setLookPass(final String subCode){		
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("acctCode", UserInfo.getInstance().getAcctCode()));
		params.add(new BasicNameValuePair("subCode", UserInfo.getInstance().getSubCode()));
		params.add(new BasicNameValuePair("loginToken", UserInfo.getInstance().getLoginToken()));
		params.add(new BasicNameValuePair("anotherSubCode",subCode));
	    HttpHandler http = new HttpHandler();
	    // No handler is passed, so the response is never read here.
	    http.httpPost(Constants.URL_BASE+ "/personal/visitAnotherSubscriber.action",params, null);
	}
}
