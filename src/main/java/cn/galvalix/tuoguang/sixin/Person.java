/*
 * Builds a user profile from a server JSON object. Fields are read with optX, so missing keys
 * become "" or 0 rather than exceptions, except birthday, which becomes null. The roleInfo array
 * is then scanned into several VIP flags, and getIsVIP combines two of them.
 */
package cn.galvalix.tuoguang.sixin;

import cn.galvalix.tuoguang.data.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person {
	private String TAG = " Person ";
	public String subCode;
	public String subName;
	protected int age;
	protected String gender;
	protected int height;
	public String birthday;
	protected String livePlace;
	public String avatar;
	protected boolean isPtVIP = false;
	protected boolean isDaminVIP = false;
	protected boolean isZunGuiVIP = false;
	protected boolean isDaShi = false;
	protected boolean isMale = true;
	protected JSONArray roleInfo;

	public Person(JSONObject mJSONObject) {
		initWithJSONForPerson(mJSONObject);
	}

	public void initWithJSONForPerson(JSONObject jsonObject) {
		subCode = jsonObject.optString("subCode");
		subName = jsonObject.optString("subName");

		age = jsonObject.optInt("age");
		gender = jsonObject.optString("gender");
		height = jsonObject.optInt("height");
		livePlace = jsonObject.optString("livePlace","");
		// The prefix is always added, so a missing avatar still gives URL_BASE + "/".
		avatar = Constants.URL_BASE + "/" + jsonObject.optString("avatar");
		birthday = jsonObject.optString("birthday",null);
		roleInfo = jsonObject.optJSONArray("roleInfo");

		initVIPInfo();

		// Male when gender is "M" or "0"; any other value, including the "" from a missing key,
		// gives false.
		isMale = isMale();
	}

	public boolean isMale() {
		return gender.equals("M") || gender.equals("0");
	}

	/**
	 * Each entry is expected to be {roleCode, status}. A malformed entry is skipped, and a later
	 * entry for the same flag overrides an earlier one; MDV and FDV both set isDaminVIP, so the
	 * last of them wins.
	 */
	private void initVIPInfo() {
		if (roleInfo == null) {
			return;
		}

		int roleCount = roleInfo.length();

		for (int i = 0; i < roleCount; i++) {
			try {
				JSONObject jsonObject = roleInfo.getJSONObject(i);
				String roleCode = jsonObject.getString("roleCode");
				boolean status = jsonObject.getBoolean("status");

				if (roleCode.equals("DPL")) {
					isZunGuiVIP = status;
				} else if (roleCode.equals("PLV")) {
					isPtVIP = status;
				} else if (roleCode.equals("MDV")) {
					isDaminVIP = status;
				} else if (roleCode.equals("MPG")) {
					isDaShi = status;
				} else if(roleCode.equals("FDV")) {
					isDaminVIP = status;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only isDaminVIP and isPtVIP count; isZunGuiVIP and isDaShi do not make this return true.
	 */
	public boolean getIsVIP() {
		return isDaminVIP || isPtVIP;
	}
}
