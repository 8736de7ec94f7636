/*
 * Builds a match candidate from a server JSON object on top of the fields Person reads, adding
 * online state, distance, photo URLs, trait scores and greeting data, and formats them for
 * display. The constructor hands the object to Person first, then initWithJSONObject fills the
 * fields here, and the two getters later turn them into list text.
 */
package cn.galvalix.tuoguang.main;

import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.data.UserInfo;
import cn.galvalix.tuoguang.sixin.Person;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SuPeiPerson extends Person{

	protected int ordinal;
	protected boolean hasUncheckedMsg;
	
	private boolean online;
	
	public boolean showMask;
	
	public String distance;
	private String photos;
	public String[] allPhotos;
	public int career;
	public int wealth;
	public int charm;
	public int vanves;
	public int hamornic;
	public int keepHouse;
	
	public boolean isMasterRecommended;			//是否为大师推荐
	public boolean normalSiXinIsFull;			//普通私信剩余条数满了
	public boolean canGreet;					//是否能打招呼
	public int greetNum;						//打招呼数量
	
	public SuPeiPerson(JSONObject object) {
		super(object);
		initWithJSONObject(object);
	}

	public void initWithJSONObject(JSONObject jsonObject) {
		try {
			// online is the only required field here. If it is missing, the JSONException skips
			// every field below.
			online = jsonObject.getBoolean("online");
			// Distance arrives in metres and is shown in kilometres with two decimals, so 1234
			// becomes "1.23km".
			float dis = jsonObject.optInt("distance", 0) / 1000.0f;
			DecimalFormat df = new DecimalFormat("0.00");
			distance = df.format(dis) + "km";
			photos = jsonObject.optString("photos");
			career = jsonObject.optInt("career");
			wealth = jsonObject.optInt("wealth");
			charm = jsonObject.optInt("charm");
			vanves = jsonObject.optInt("vanves");
			hamornic = jsonObject.optInt("hamornic");
			keepHouse = jsonObject.optInt("keepHouse");
			
			isMasterRecommended = jsonObject.optBoolean("masterRecommended");
			normalSiXinIsFull = jsonObject.optBoolean("normalSiXinIsFull");
			canGreet = jsonObject.optBoolean("canGreet");
			greetNum = jsonObject.optInt("greetNum");
			
			// VIP viewers never get the mask, whatever the server sends.
			if (UserInfo.getInstance().getIsVIP()) {
				showMask = false;
			} else {
				showMask = jsonObject.optBoolean("showMask");
			}
			
			// Strips a JSON-like array down to comma-separated names and prefixes each with the
			// base URL. An empty string still yields one entry: URL_BASE plus a slash.
			allPhotos = photos.replace("[", "").replace("]", "").replace("\"", "").replace("\\", "").split(",");  
			for (int i = 0; i < allPhotos.length; i++) {
				allPhotos[i] = Constants.URL_BASE + "/" + allPhotos[i];
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public String getAgeLiveInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(age + "岁 | ");
		// A height of zero falls back to 170 cm for men and 160 cm for women.
		if (height == 0) {
			sb.append(isMale ? "170cm | " : "160cm | ");
		} else {
			sb.append(height + "cm | ");
		}
		
		String live;
		if (livePlace.length() < 2) {
			live = "直辖市-北京 | ";
		} else {
			live = livePlace + " | ";
		}
		// Only the part after the last dash is kept, so a province-city value shows just the city
		// followed by the separator.
		String[] str = live.split("-");

		sb.append(str[str.length - 1]);
		
		// Online state is shown only to VIP viewers.
		if (UserInfo.getInstance().getIsVIP()) {
			if (online) {
				 sb.append("在线状态");
			} else {
				sb.append("离线状态");
			}
		}
		
		return sb.toString();
	}
	
	public SpannableStringBuilder getName() {
		String info = subName + "  ❤️ " + greetNum;
		SpannableStringBuilder builder = new SpannableStringBuilder(info);
		
		final String regexStr = "❤️";
		Pattern p = Pattern.compile(regexStr);
		Matcher matcher = p.matcher(info);
		// Each heart character in the text is drawn as the love drawable instead.
		while (matcher.find()) {
			builder.setSpan(new ImageSpan(MainApplication.getInstance(), R.drawable.com_love),
					matcher.start(), matcher.end(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
	
	private static final String TAG = "SupeItemPerson";
	
}
