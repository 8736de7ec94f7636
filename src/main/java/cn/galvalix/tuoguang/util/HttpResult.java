/*
 * Parses a server reply of the form {"head":{"resultCode":n},"body":{...}} into public fields. A
 * resultCode of 0 means success, and a reply that cannot be parsed is given the code 9998.
 */
package cn.galvalix.tuoguang.util;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult {
    private static final String TAG = "HttpResult";
	/**
	 * 回应码
	 */
	public int aResultCode = 0;
	
	/**
	 * 回应
	 */
	public JSONObject JsonBody = null;
	
	/**
	 * 是否正确
	 */
	public boolean isOK = false;
	
	public HttpResult(String str)
	{
		try {
			JSONObject JObject = new JSONObject(str);
			// getJSONObject and getInt throw JSONException when head or resultCode is missing,
			// which sends the parse to the catch block.
			aResultCode = JObject.getJSONObject("head").getInt("resultCode");
			
			// optJSONObject yields null when body is missing or is not an object, so JsonBody can
			// be null even when isOK is true.
			JsonBody = JObject.optJSONObject("body");
			isOK = (aResultCode==0)?true:false;
		} catch (JSONException e) {
			isOK = false;
			JsonBody = null;
			aResultCode = 9998;
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs at error level whatever the outcome.
	 */
	public void print(){
        if (JsonBody == null) {
            TLog.e(TAG, "Result ==null , ResultCode : "+aResultCode );
            
        }else {
            TLog.e(TAG, "ResultCode:"+aResultCode+",Body:" + JsonBody);
            
        }
    }

}
