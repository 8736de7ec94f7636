/*
 * Parses the same head/body reply as HttpResult, but reads body as a JSON array. A resultCode of 0
 * sets isOK, and a reply that cannot be parsed is given the code 9998.
 */
package cn.galvalix.tuoguang.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResultArray {
    private static final String TAG = "HttpResultArray";
    /**
	 * 回应码
	 */
	public int aResultCode = 0;
	
	/**
	 * 回应
	 */
	public JSONArray JsonBody = null;
	
	/**
	 * 是否正确
	 */
	public boolean isOK = false;
	
	public HttpResultArray(String str)
	{
		try {
			JSONObject JObject = new JSONObject(str);
			aResultCode = JObject.getJSONObject("head").getInt("resultCode");
			
			JsonBody = JObject.optJSONArray("body");
			isOK = (aResultCode==0)?true:false;
			// On success a missing body becomes an empty array, so callers can iterate without a
			// null check; on a non-zero code JsonBody may still be null.
			if(isOK)
			{
				if(JsonBody==null)
				{
					JsonBody = new JSONArray();
				}
			}
		} catch (JSONException e) {
			isOK = false;
			JsonBody = null;
			aResultCode=9998;
			e.printStackTrace();
		}
	}
	
	public void print(){
        if (JsonBody == null) {
            // This branch does not log the result code.
            TLog.e(TAG, "Result ==null");
            
        }else{
            TLog.e(TAG, "ResultCode:"+aResultCode+",Body:" + JsonBody);
            
        }
    }
}
