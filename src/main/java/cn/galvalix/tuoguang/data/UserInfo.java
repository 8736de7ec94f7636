/*
 * Holds the logged-in user's profile as one shared instance, filled from a server JSON reply by
 * initUserInfo (or partly by initLoginInfo) and read through getters that combine the role flags
 * into access checks. The same fields feed builders of javascript: call strings and of
 * SpannableStringBuilder texts whose marker characters are covered by drawable ImageSpans. Login
 * type, share and comment flags, the stored phone login and the open id live in the
 * SharedPreferences_TuoGaung file rather than in fields, so clearData leaves them in place. A
 * temporary avatar JPEG is written to and read from AppData.imageFolderPath under tempHeadName.
 */
package cn.galvalix.tuoguang.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.RegisterActivity;
import cn.galvalix.tuoguang.setting.PictureDialog;
import cn.galvalix.tuoguang.util.LunarCalendar;
import cn.galvalix.tuoguang.util.TLog;
import cn.galvalix.tuoguang.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UserInfo {
	/**
	 * Role codes matched against each roleCode in initUserInfo and against the argument of
	 * setVIPLevel; FDV and MDV both drive the same isDaminVIP flag.
	 */
	public static final String FDV  = "FDV";
	public static final String MDV  = "MDV";
	public static final String PLV  = "PLV";
	public static final String DPL  = "DPL";
	public static final String MPG  = "MPG";


	/**
	 * File name of the temporary avatar inside AppData.imageFolderPath, used by saveTempUserIcon,
	 * getTempUserIcon and getTempFileUserIcon.
	 */
	public final static String tempHeadName = "temphead.jpg"; 
	private static final String TAG = "UserInfo";
	/**
	 * Created lazily by getInstance and set back to null by clearData.
	 */
	private static UserInfo mUserInfo = null;
	private String mUserName = null;
	private String mGenderName = null;
	public String mShowID = null;
	private String userToken = null;
	/**
	 * Role flags start false; initUserInfo sets them to each role's status (true or false), while
	 * setVIPLevel only ever sets them true. The is, get and can methods below combine several
	 * flags rather than returning one each.
	 */
	private boolean isPtVIP = false;
	private boolean isDaminVIP = false;
	private boolean isZunGuiVIP = false;
	private boolean isDaShi = false;

    /**
     * Read by getDayMarriagePower: -1 yields no text, 3 the positive sentences, and any other
     * value, including this default of 1, the negative ones.
     */
    public int _MarriagePower_Year = 1;
    public int _MarriagePower_Month = 1;
    public int _MarriagePower_Day = 1;

	private boolean reverseGeocodingIsLegal = false;
    private boolean hasMainStarInfo = false;
    private boolean hasSubExtInfo = false;
	
	/**
	 * Expected as yyyyMMddHHmmss, the pattern every birth-date method below passes to
	 * Tools.StringToDate.
	 */
	private String mBirthdate = null;
	private String mLunarBirthdate = null;
	/**
	 * Server gender code; initUserInfo treats "0" as male and any other value as female.
	 */
	private String mGender= null;
	private String mAvatar= null;
    private String mLivePlace= null;
	private int mGreetNum= 0;
    private int mAge = 0;
	private int mPhotoCount = 0;
	/**
	 * Defaults to true, so before initUserInfo runs the gender-based getters treat the user as
	 * male.
	 */
	private boolean isMale = true;
    /**
     * 0 stands for unknown height: getUserInfo then shows a default and getUserInfoIsComplete
     * reports false.
     */
    private int mHeight = 0;

	private String mAcctCode = null;
	private String mSubCode = null;
	private String mLoginToken = null;
	/**
	 * Keys in the SharedPreferences_TuoGaung file; the Login key holds type_mobile or type_wechat,
	 * and reads as 0 when never saved.
	 */
	private static final String SHARE = "Share";
    private static final String COMMENT = "comment";
    private static final String DASHI_TA = "dashi_ta";
    private static final String Login = "Login";
    private static final String MOBILE_NO = "mobile_number";
    private static final String MOBILE_PAWWORD = "mobile_password";
    private static final String WECHAT_OPEN_ID = "wechat_openid";
    private static final String SHOW_ZIWEI = "show_ziwei";
    private static final int type_mobile = 1;
    private static final int type_wechat = 2;


	/**
	 * Once set, its size takes the place of mPhotoCount in getPhototCount.
	 */
	private ArrayList<PictureDialog.PictureItemData> allPictureItemDatas = null;

    /**
     * Held only in memory on this instance; the open id that survives restarts is the one written
     * by saveOpenId.
     */
    public String wxAccessToken = null;
    public String wxOpenId = null;
    public String wxName = null;

    public void setWXAccessToken(String token){wxAccessToken = token; }
    public String getWXAccessToken(){ return wxAccessToken; }

    public void setWXOpenId(String id){wxOpenId = id;}
    public String getWXOpenId(){ return wxOpenId; }

    public void setWXName(String name){wxName = name;}
    public String getWXName(){ return wxName; }
    public void saveWXData(Context context){

    }

	/**
	 * Private, so instances come only from getInstance.
	 */
	private UserInfo() {
		super();
	}

	public String getUserName() {
		return mUserName;
	}

	public String getBirthday() {
		return mBirthdate;
	}

    public int getHeight() {
        return mHeight;
    }

    public String getLivePlace() {
        return mLivePlace;
    }
	
	public String getGenderName() {
		return mGenderName;
	}
	
	public String getGenderSimple() {
		return isMale?"M":"F";
	}

	/**
	 * Returns the opposite letter to getGenderSimple: "F" for a male user and "M" for a female
	 * one.
	 */
	public String getTAGenderSimple() {
		return !isMale() ?"M":"F";
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String av) {
		mAvatar = av;
	}
	
	/**
	 * True only when both top-level flags of the initUserInfo reply were true; either one defaults
	 * to false when absent.
	 */
	public boolean getHasMainStarInfoAndSubInfo(){
		return hasMainStarInfo && hasSubExtInfo;
	}

	public boolean getLoctionIsOK() {
		return reverseGeocodingIsLegal;
	}

	/**
	 * Counts isDaminVIP or isPtVIP only; isZunGuiVIP alone does not count here, though it does in
	 * isZunGuiEmail and isPtVIP().
	 */
	public boolean getIsVIP() {
		return isDaminVIP || isPtVIP;
	}

    public boolean isZunGuiEmail() {
        return isDaminVIP || isPtVIP || isZunGuiVIP;
    }

    public boolean isPtVIP() {
        return isPtVIP || isZunGuiVIP;
    }

    public boolean isDaminVIP() {
        return isDaminVIP;
    }

    /**
     * False for every male user; for a female user it mirrors isDaShi.
     */
    public boolean isDaShiZhiDian() {
       return isMale()? false : isDaShi;
    }

    /**
     * A female user passes with isDaShi, isDaminVIP or isPtVIP, a male user only with isDaminVIP.
     * For example, a male user with isPtVIP and isDaShi both true gets false.
     */
    public boolean canSeeTaSiMi() {
        return (isDaShi && !isMale())
                || (!isMale() && isDaminVIP)
                || (!isMale() && isPtVIP)
                || (isMale() && isDaminVIP)
                ;    }

    /**
     * Reformats the parsed birth date with literal Chinese text around the fields; a date parsed
     * as 1990-05-12 08:30 gives 公历1990年05月12日08时.
     */
    public String getBirthdatSolarChineseString() {
        Date birth = Tools.StringToDate(mBirthdate, "yyyyMMddHHmmss");
        SimpleDateFormat sdf = new SimpleDateFormat("公历yyyy年MM月dd日HH时");
        return sdf.format(birth);
    }

    /**
     * Drops minutes and seconds: 19900512083000 becomes 1990051208.
     */
    public String getBirthdatSolar() {
        Date birth = Tools.StringToDate(mBirthdate, "yyyyMMddHHmmss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        return sdf.format(birth);
    }

    public String getBaZi() { return mLunarBirthdate; }

	/**
	 * A loaded picture list takes priority over the count received from the server.
	 */
	public int getPhototCount() {
		if(allPictureItemDatas != null){
			return allPictureItemDatas.size();
		}
		return mPhotoCount;
	}
	
	public void setPhototCount(int count) {mPhotoCount = count;}

	/**
	 * Fills the profile from a reply holding acctInfo, logInfo and subInfo objects plus a roleInfo
	 * array. A missing required key throws a JSONException, which is only printed: fields assigned
	 * before that key keep their new values, later ones keep their old values, and gender and
	 * roles are not updated. The height arrives as a string for Integer.parseInt, whose
	 * NumberFormatException falls outside this catch and reaches the caller.
	 */
	public void initUserInfo(JSONObject jsonobject) {
		try {
			
			JSONObject acctInfo = jsonobject.getJSONObject("acctInfo");
			JSONObject logInfo = jsonobject.getJSONObject("logInfo");
			JSONArray roleInfo = jsonobject.getJSONArray("roleInfo");
			JSONObject subInfo = jsonobject.getJSONObject("subInfo");

			
			mUserName = subInfo.getString("subName");
			mBirthdate = subInfo.getString("birthday");
            mLunarBirthdate = subInfo.getString("lunarBirthday");
			mGender = subInfo.getString("gender");
            // The server sends a relative path, which is prefixed with Constants.URL_BASE and a
            // slash.
            mAvatar = Constants.URL_BASE + "/" +  subInfo.getString("avatar");
            mLivePlace = subInfo.getString("livePlace");
            mHeight = Integer.parseInt(subInfo.getString("height"));
            mPhotoCount = subInfo.getInt("photoNum");
            mAge = subInfo.getInt("age");
            mGreetNum = subInfo.getInt("greetNum");
            mShowID = subInfo.getString("showId");
            mAcctCode = acctInfo.getString("acctCode");
            mSubCode = subInfo.getString("subCode");
            mLoginToken = logInfo.getString("loginToken");
            reverseGeocodingIsLegal = logInfo.getBoolean("reverseGeocodingIsLegal");
            // optBoolean lets these two be absent; every other value above is read with get and is
            // required.
            hasMainStarInfo = jsonobject.optBoolean("hasMainStarInfo", false);
            hasSubExtInfo = jsonobject.optBoolean("hasSubExtInfo", false);
			



			
			if (mGender.equals("0")) {
				mGenderName = "男";
				isMale = true;
			} else {
				mGenderName = "女";
				isMale = false;				
			}
			

			// Each roleInfo entry sets its flag to its status, so a false status clears the flag,
			// while flags whose codes are absent keep their previous value. When both FDV and MDV
			// appear, the later entry decides isDaminVIP; unknown codes are ignored.
			int count = roleInfo.length();
			
	        for (int i = 0; i < count; i++) {  
                JSONObject jsonObject = roleInfo.getJSONObject(i);  
                String roleCode = jsonObject.getString("roleCode");  
                boolean status = jsonObject.getBoolean("status");  
                if(roleCode.equals(UserInfo.DPL)){
                	isZunGuiVIP = status; 
                }else if(roleCode.equals(UserInfo.PLV)){
                	isPtVIP = status; 
                }else if(roleCode.equals(UserInfo.MDV)){
                	isDaminVIP = status; 
                }else if(roleCode.equals(UserInfo.MPG)){
                	isDaShi = status; 
                }else if(roleCode.equals(UserInfo.FDV)){
                    isDaminVIP = status;
                }
            }  

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes only the three login identifiers; a missing key stops at that key and leaves the
	 * ones after it unchanged.
	 */
	public void initLoginInfo(JSONObject logininfo) {
		try {
			mAcctCode = logininfo.getString("acctCode");
			mSubCode = logininfo.getString("subCode");
			mLoginToken = logininfo.getString("loginToken");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike initUserInfo, this can only turn a flag on; an unknown code changes nothing.
	 */
	public void setVIPLevel(String role) {
		if(role.equals(UserInfo.DPL)){
			isZunGuiVIP = true; 
		}else if(role.equals(UserInfo.PLV)){
			isPtVIP = true; 
		}else if(role.equals(UserInfo.MDV)){
			isDaminVIP = true; 
		}else if(role.equals(UserInfo.MPG)){
			isDaShi = true; 
		} else if(role.equals(UserInfo.FDV)){
            isDaminVIP = true; 
        }
	}

	public boolean getHasDaShiZhiDian() {
		return isDaShi;
	}

	/**
	 * True when isDaShi, isDaminVIP or isPtVIP is set, with no gender check, unlike
	 * isDaShiZhiDian.
	 */
	public boolean getMaleHasDaShiZhiDian() {
		return isDaShi || isDaminVIP || isPtVIP;
	}

	/**
	 * Builds a javascript: URL calling saveUserBasicInfo with one quoted, comma-separated
	 * argument: 0, the escaped name, the gender name, the LunarCalendar day string, the Chinese
	 * hour name from Tools.getChineseTime, and true. The final replace turns every "-0" in the
	 * whole string into "-", so a part such as "-05" becomes "-5".
	 */
	public String getJS_SaveUserBasicInfo() {
		String jsfunction = "javascript:saveUserBasicInfo(\"";
		jsfunction += "0,";  
		jsfunction += escapeJsString(mUserName) + ",";				
		jsfunction += mGenderName + ",";
		Date birth = Tools.StringToDate(mBirthdate, "yyyyMMddHHmmss");
        // getHours on the parsed Date gives the hour from 0 to 23 in the default time zone.
        int h = birth.getHours();
        LunarCalendar lc = new LunarCalendar(birth);
        String timeday = lc.toDayString();
		jsfunction += timeday + ",";
		String strh = Tools.getChineseTime(h);
		jsfunction +=  strh + ","; 
		jsfunction += "true";  
		jsfunction += "\")";
		jsfunction = jsfunction.replace("-0", "-");
		return jsfunction;
	}


	/**
	 * Builds a javascript: call to saveUserInfo whose double-quoted argument holds a single-quoted
	 * object literal. The birthday becomes yyyy-M-d followed by "-" and a Chinese hour name:
	 * 1990-05-12 at hour 8 gives 1990-5-12- plus Tools.getChineseTime(8), and 1990-10-01 gives
	 * 1990-10-1.
	 */
	public String getJS_SaveUserInfo() {
		Date birth = Tools.StringToDate(mBirthdate, "yyyyMMddHHmmss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String jsfunction = "javascript:saveUserInfo(\"{'sysFont':'0',";
		String quotedName = String.valueOf(mUserName).replace("\\", "\\\\").replace("'", "\\'");
		jsfunction += "'name':'" + escapeJsString(quotedName) + "','gender':'"
				+ mGenderName + "','birthday':'";
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(birth); 
		int h = cal.get(Calendar.HOUR_OF_DAY);
		jsfunction += (sdf.format(birth)).replace("-0", "-");
		String strh = Tools.getChineseTime(h);
		jsfunction += "-" + strh;
		jsfunction += "', 'isLunarDate' :'false'";
		
		jsfunction += "}\")";

		return jsfunction;
	}

	private static String escapeJsString(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| (ch >= 0x80 && ch != 0x2028 && ch != 0x2029)) {
				sb.append(ch);
			} else {
				String hex = Integer.toHexString(ch);
				sb.append("\\u");
				// toHexString drops leading zeros, and a char never needs more than four hex
				// digits, so padding to four always fits.
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	public String getAcctCode() {
		return mAcctCode;
	}

	public void setAcctCode(String mAcctCode) {
		this.mAcctCode = mAcctCode;
	}

	public String getSubCode() {
		return mSubCode;
	}

	public void setSubCode(String mSubCode) {
		this.mSubCode = mSubCode;
	}

	public String getLoginToken() {
		return mLoginToken;
	}

	public void setLoginToken(String mLoginToken) {
		this.mLoginToken = mLoginToken;
	}
	
	public void setAllPicture(ArrayList<PictureDialog.PictureItemData> allPic){
		allPictureItemDatas = allPic;
	}
	
	public ArrayList<PictureDialog.PictureItemData> getAllPic() {
		return allPictureItemDatas;
	}
	/**
	 * Creates the instance on the first call and returns that same object until clearData runs.
	 */
	public static UserInfo getInstance() {

		if (mUserInfo == null) {
			mUserInfo = new UserInfo();
		}
		return mUserInfo;

	}

	/**
	 * The next getInstance builds a fresh object with default values; values in SharedPreferences
	 * are untouched.
	 */
	public static void clearData() {
		mUserInfo = null;
	}

	public boolean isMale() {
		return isMale;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	/**
	 * Returns null when the day value is -1. Otherwise it picks at random one of three positive
	 * sentences (value 3) or three negative ones (any other value) and covers each marker sequence
	 * in it with an ImageSpan of marr_power_3 or marr_power_1, matching that choice.
	 */
	public SpannableStringBuilder getDayMarriagePower(Context c) {
		TLog.e(TAG, "Power Day : " + _MarriagePower_Day);
		if(_MarriagePower_Day  == -1) {
			return null;
		}
		String powerStr = null;
		if(_MarriagePower_Day  == 3) {
			String[] words = {
					"您今日婚恋指数：正能量\u2764\ufe0f今日搭讪成功的几率倍儿高", 
					"您今日婚恋指数：正能量\u2764\ufe0f 抓住机会搭讪，成功就在今天",
					"您今日婚恋指数：正能量\u2764\ufe0f卖萌打滚求搭讪，就在今天"
							};
			// nextInt(3) yields 0 to 2, exactly the indices of the three-element array.
			int index = new Random().nextInt(3);
			powerStr = words[index];
		} else {
			String[] words = {
					"您今日婚恋指数：负能量\u2764\ufe0f多打招呼多微笑好运自然来", 
					"您今日婚恋指数：负能量\u2764\ufe0f主动打招呼，缓解负能量",
					"您今日婚恋指数：负能量\u2764\ufe0f今天可能会受挫，别灰心哈"
							};
			int index = new Random().nextInt(3);
			powerStr = words[index];
		}
		
		int res = R.drawable.marr_power_1;
		if(_MarriagePower_Day  == 3) {
			res = R.drawable.marr_power_3;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(powerStr);
		Pattern imgPattern = Pattern.compile("\u2764\ufe0f");
		Matcher matcher = imgPattern.matcher(powerStr);  
		while(matcher.find()){
			ssb.setSpan(new ImageSpan(c, res), matcher.start(), matcher.end()  ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		 
		return ssb;
	}


	/**
	 * Builds the profile line of age, height, last live-place segment and greet count, led by
	 * badge markers. The male text carries four badge markers and the female text three. Each
	 * marker is then covered by an active or inactive drawable chosen from the role flags.
	 */
	public SpannableStringBuilder getUserInfo(Context c) {
		String info = null;
		
		// A height of 0 is shown as 170 for a male user and 160 for a female user.
		String heightStr = mHeight == 0 ? (isMale()?"170":"160") : ""+mHeight;
		// The live place is a dash-separated path and only its last part is shown: 广东-深圳 shows 深圳.
		// A null or empty place falls back to 直辖市-北京, which shows 北京, and a value without a dash
		// is shown whole.
		String livePlaceStr = mLivePlace == null || mLivePlace.length() < 1 ?  "直辖市-北京":mLivePlace;
		String[] livePlaces = livePlaceStr.split("-");
		livePlaceStr = livePlaces[livePlaces.length-1];
		// each emoji is replaced below by an icon showing the matching membership status
		String zgfre = " \ud83d\udc8e \u2709\ufe0f \u2b50\ufe0f\ufe0f   " + mAge +"岁" +" | " + heightStr  +"cm | " + livePlaceStr  + " |  \u2764\ufe0f " + mGreetNum;
		String daminfree = "\ud83d\udc8e \ud83d\udc8d \u2709\ufe0f \u2b50  " + mAge +"岁" +" | " + heightStr  +"cm | " + livePlaceStr  + " |  \u2764\ufe0f " + mGreetNum;
		info = isMale()?daminfree:zgfre;
		SpannableStringBuilder ssb = new SpannableStringBuilder(info);
		
		Pattern imgPattern = Pattern.compile("\u2764\ufe0f");
		Matcher matcher = imgPattern.matcher(info);  
		// The first pass uses com_love for every match, whatever the user's roles.
		int res = R.drawable.com_love;
		while(matcher.find()){
			ssb.setSpan(new ImageSpan(c, res), matcher.start(), matcher.end()  ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Each badge uses its _act drawable when any of the listed flags is set, so higher roles
		// also light lower badges; isDaminVIP alone lights all four.
		res = isDaminVIP ?  R.drawable.ic_di_act : R.drawable.ic_di_unact  ;
		imgPattern = Pattern.compile("\ud83d\udc8e");
		matcher = imgPattern.matcher(info);  
		while(matcher.find()){
			ssb.setSpan(new ImageSpan(c, res), matcher.start(), matcher.end()  ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		res = (isPtVIP || isDaminVIP ) ? R.drawable.ic_bojin_act   : R.drawable.ic_bojin_unact;
		imgPattern = Pattern.compile("\ud83d\udc8d");
		matcher = imgPattern.matcher(info);  
		while(matcher.find()){
			ssb.setSpan(new ImageSpan(c, res), matcher.start(), matcher.end()  ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		res = (isZunGuiVIP ||isDaminVIP || isPtVIP )? R.drawable.ic_zungui_act : R.drawable.ic_zungui_unact;
		imgPattern = Pattern.compile("\u2709\ufe0f");
		matcher = imgPattern.matcher(info);  
		while(matcher.find()){
			ssb.setSpan(new ImageSpan(c, res), matcher.start(), matcher.end()  ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		res = (isDaShi || isDaminVIP ) ? R.drawable.ic_dashi_act : R.drawable.ic_dashi_unact;
		imgPattern = Pattern.compile("\u2b50");
		matcher = imgPattern.matcher(info);  
		while(matcher.find()){
			ssb.setSpan(new ImageSpan(c, res), matcher.start(), matcher.end()  ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}


    /**
     * Stores type_wechat or type_mobile, which getLoginType reads back.
     * Any other type writes nothing, so the previously saved value stays.
     */
    public void saveLoginType(Context context, RegisterActivity.LoginType type) {
        // Mode 0 is Context.MODE_PRIVATE; every preference method in this class uses this same
        // file name.
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        switch (type) {
            case Login_WeChat:
            editor.putInt(Login, type_wechat);
                break;
            case Login_Mobile:
            editor.putInt(Login, type_mobile);
                break;
        }

        editor.apply();
    }

    /**
     * Maps the stored int back to a login type; 0 (never saved) or any unknown value gives
     * Login_None.
     */
    public RegisterActivity.LoginType getLoginType(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        int id = settings.getInt(Login, 0);
        switch (id) {
            case type_wechat:
                return RegisterActivity.LoginType.Login_WeChat;
            case type_mobile:
                return RegisterActivity.LoginType.Login_Mobile;
        }
        return RegisterActivity.LoginType.Login_None;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    public void setShare(Context context, boolean is) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHARE,is);
        editor.apply();
    }

    /**
     * False until setShare has stored a value.
     */
    public boolean getIsShare(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getBoolean(SHARE, false);
    }

    public void setComment(Context context, boolean is) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(COMMENT,is);
        editor.apply();
    }

    public boolean getIsComment(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getBoolean(COMMENT, false);
    }

    public void saveDashiTa(Context context, String ta) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DASHI_TA, ta);
        editor.apply();
    }
    /**
     * Null until saveDashiTa has stored a value.
     */
    public String getDaShiTa(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getString(DASHI_TA, null);
    }

    /**
     * Complete means a non-zero height and a non-empty live place, the same two fields getUserInfo
     * replaces with defaults.
     */
    public boolean getUserInfoIsComplete() {
        return  mHeight == 0 || mLivePlace == null || mLivePlace.length() < 1 ? false : true;
    }

    /**
     * Stored under MOBILE_NO in the shared file; getMobileNo returns null until this has run.
     */
    public void saveMobileNO(Context context, String  no) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MOBILE_NO, no);
        editor.apply();
    }

    public String getMobileNo(Context context){
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getString(MOBILE_NO, null);
    }

    public void saveMobilePassword(Context context, String psw){
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MOBILE_PAWWORD, psw);
        editor.apply();
    }

    public String getMobilePassword(Context context){
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getString(MOBILE_PAWWORD, null);
    }

    /**
     * This persisted open id is separate from the wxOpenId field, which lives only in memory.
     */
    public void saveOpenId(Context context , String openid){
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(WECHAT_OPEN_ID, openid);
        editor.apply();
    }

    public String getWeChatOpenId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getString(WECHAT_OPEN_ID, null);
    }

    /**
     * False until setShowZiWei has stored a value.
     */
    public boolean isShowZiWei(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        return settings.getBoolean(SHOW_ZIWEI, false);
    }

    public void setShowZiWei(Context context, boolean is) {
        SharedPreferences settings = context.getSharedPreferences("SharedPreferences_TuoGaung", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_ZIWEI,is);
        editor.apply();
    }

    public void saveUserData(Context c) {
    }
    /**
     * Writes the bitmap as a quality-100 JPEG to tempHeadName in AppData.imageFolderPath,
     * replacing any earlier file. Returns false when opening, compressing or closing throws.
     */
    public boolean saveTempUserIcon(Bitmap bitmap, Context c) {
        AppData.getInstance();
        String dir = AppData.imageFolderPath;
        File avatar = new File(dir, tempHeadName);
        boolean ret = true;

        try {
            FileOutputStream fos = new FileOutputStream(avatar);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns null when the file cannot be opened; otherwise it returns what
     * BitmapFactory.decodeStream yields, which is null for data that does not decode. The path is
     * joined with "/", naming the same file that File(dir, tempHeadName) names elsewhere.
     */
    public Bitmap getTempUserIcon(Context c) {
        FileInputStream fis;
        try {
            AppData.getInstance();
            String picpath = "";
            picpath += AppData.imageFolderPath;
            picpath += "/";
            picpath += tempHeadName;
            fis = new FileInputStream(picpath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the temporary avatar File only when fileIsExists finds it, and null otherwise.
     */
    public File getTempFileUserIcon(Context c) {
        if(fileIsExists(c, tempHeadName)) {
            AppData.getInstance();
            String dir = AppData.imageFolderPath;
            return new File(dir, tempHeadName);
        }
        return null;
    }


    /**
     * Looks only inside AppData.imageFolderPath; any exception raised during the check is reported
     * as false.
     */
    public boolean fileIsExists(Context c, String name) {
        boolean blnRtn;
        try {
            AppData.getInstance();
            File myFile = new File(AppData.imageFolderPath, name);
            blnRtn = myFile.exists();
        } catch (Exception e) {
            blnRtn = false;
        }
        return blnRtn;
    }

}
