/*
 * Extends SuPeiPerson with the fields of one private-message contact parsed from JSON, and turns
 * the inherited profile fields into display text for list rows. The constructor lets the parent
 * parse its fields first, then reads contact time, ordinal, unread and pin flags. getAgeLiveInfo
 * and getVIPInfo build a row's summary line and badge strip, and both return null for entries
 * flagged lianLianXiaoZhuShou. The static helpers turn a JSON array into either an ordinal-keyed
 * map or an ordered list, skipping elements whose getJSONObject call throws.
 */
package cn.galvalix.tuoguang.sixin;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.main.SuPeiPerson;
import cn.galvalix.tuoguang.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiXinPerson extends SuPeiPerson {

    public String contactTime;
    public boolean isMasterRecommended;
    private String TAG = " SiXinPerson ";
    public int ordinal;
    public boolean hasUncheckedMsg;
    public boolean setTop = false;
    public boolean lianLianXiaoZhuShou = false;

    public SiXinPerson(JSONObject json) {
	super(json);
	initWithJSON(json);
    }

    public void initWithJSON(JSONObject json) {
	try {
	    // Keys are read in order and the first missing required key throws, which leaves every
	    // later field at its default. For example, a missing ordinal leaves ordinal at 0 and
	    // hasUncheckedMsg, setTop and lianLianXiaoZhuShou false. The raw value is stored before
	    // formatting because formatTime reads the contactTime field.
	    contactTime = json.getString("contactTime");
	    contactTime = formatTime(contactTime);
	    isMasterRecommended = json.getBoolean("masterRecommended");
	    ordinal = json.getInt("ordinal");
	    hasUncheckedMsg = json.getBoolean("hasUncheckedMsg");
	    setTop = json.optBoolean("setTop", false);
	    lianLianXiaoZhuShou = json.optBoolean("lianLianXiaoZhuShou", false);
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    @Override
    public String getAgeLiveInfo() {
	// Joins age, height and city with " | "; for age 28, height 0, a female profile and livePlace
	// "广东-深圳" the result is "28岁 | 160cm | 深圳". A height of 0 falls back to 170cm for males and
	// 160cm for females, and a livePlace of at most one character falls back to 北京.
	String info = null;
	if (!lianLianXiaoZhuShou) {
	    StringBuilder builder = new StringBuilder("");
	    builder.append(age + "岁 | ");
	    if (height == 0) {
		if (isMale) {
		    builder.append("170cm");
		} else {
		    builder.append("160cm");
		}
	    } else {
		builder.append(height + "cm");
	    }
	    if (livePlace.length() <= 1) {
		builder.append(" | 北京");
	    } else {
		// Only the last hyphen-separated part is shown; text with no hyphen is shown whole.
		String[] l = livePlace.split("-");
		builder.append(" | " + l[l.length - 1]);
	    }
	    info = builder.toString();
	}
	return info;
    }

    public String getLivePlace() {
	return livePlace;
    }

    public SpannableStringBuilder getVIPInfo() {

	SpannableStringBuilder builder = null;
	if (!lianLianXiaoZhuShou) {
	    String male = "💎 💍 ✉️ ⭐  ";
	    String Femal = " 💎 ✉️ ⭐️\ufe0f   ";
	    String info;
	    if (isMale) {
		info = male;
	    } else {
		info = Femal;
	    }

	    // The matchers run over info while the spans go on the builder made from the same text, so
	    // match offsets map directly onto builder positions. Each emoji becomes an active or
	    // inactive drawable: 💎 follows isDaminVIP, 💍 follows isPtVIP or isDaminVIP, ✉️ follows
	    // isZunGuiVIP and ⭐ follows isDaShi. The female template has no 💍, so that badge is never
	    // drawn for female profiles.
	    builder = new SpannableStringBuilder(info);
	    Pattern pattern = Pattern.compile("❤️");
	    Matcher matcher = pattern.matcher(info);
	    while (matcher.find()) {
		builder.setSpan(new ImageSpan(MainApplication.getInstance(), R.drawable.com_love), matcher.start(),
		        matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }

	    int id;
	    if (isDaminVIP) {
		id = R.drawable.ic_di_act;
	    } else {
		id = R.drawable.ic_di_unact;
	    }
	    matcher = Pattern.compile("💎").matcher(info);
	    while (matcher.find()) {
		builder.setSpan(new ImageSpan(MainApplication.getInstance(), id), matcher.start(), matcher.end(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    if (isPtVIP || isDaminVIP) {
		id = R.drawable.ic_bojin_act;
	    } else {
		id = R.drawable.ic_bojin_unact;
	    }
	    matcher = Pattern.compile("💍").matcher(info);
	    while (matcher.find()) {
		builder.setSpan(new ImageSpan(MainApplication.getInstance(), id), matcher.start(), matcher.end(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    if (isZunGuiVIP) {
		id = R.drawable.ic_zungui_act;
	    } else {
		id = R.drawable.ic_zungui_unact;
	    }
	    matcher = Pattern.compile("✉️").matcher(info);
	    while (matcher.find()) {
		builder.setSpan(new ImageSpan(MainApplication.getInstance(), id), matcher.start(), matcher.end(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    if (isDaShi) {
		id = R.drawable.ic_dashi_act;
	    } else {
		id = R.drawable.ic_dashi_unact;
	    }
	    matcher = Pattern.compile("⭐").matcher(info);
	    while (matcher.find()) {
		builder.setSpan(new ImageSpan(MainApplication.getInstance(), id), matcher.start(), matcher.end(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}
	return builder;
    }

    private String formatTime(String time) {
	// Parses the stored contactTime with the pattern yyyyMMddHHmmss and re-emits it as MM-dd HH:mm
	// in the default locale.
	Date date = Tools.StringToDate(contactTime, "yyyyMMddHHmmss");
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	return dateFormat.format(date);
    }

    public static Map<Integer, SiXinPerson> getSiXinPerson(JSONArray jArray) {
	Map<Integer, SiXinPerson> allPerson = new HashMap<Integer, SiXinPerson>();
	int iCount = jArray.length();
	SiXinPerson person;
	for (int i = 0; i < iCount; i++) {
	    try {
		person = new SiXinPerson(jArray.getJSONObject(i));
		// Entries sharing an ordinal collapse to one key, and the later array element replaces the
		// earlier one.
		allPerson.put(person.ordinal, person);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}

	return allPerson;
    }

    public static ArrayList<SiXinPerson> getSiXinPersonByJSONArray(JSONArray jArray) {
	ArrayList<SiXinPerson> allPerson = new ArrayList<SiXinPerson>();
	int iCount = jArray.length();
	SiXinPerson person;
	for (int i = 0; i < iCount; i++) {
	    try {
		person = new SiXinPerson(jArray.getJSONObject(i));
		allPerson.add(person);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}

	return allPerson;
    }

    public static void addSiXinPerson(Map<Integer, SiXinPerson> sixinMap, JSONArray array) {
	if (null == sixinMap) {
	    sixinMap = new HashMap<Integer, SiXinPerson>();
	}
	sixinMap.putAll(getSiXinPerson(array));
    }

    public void print() {
    }

}
