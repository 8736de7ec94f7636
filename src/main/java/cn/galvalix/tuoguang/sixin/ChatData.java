/*
 * Static entry points for chat storage: addChatDataToDB writes each item of a server reply through
 * MainApplication, and getAllMessage reads a talker's messages back the same way.
 */
package cn.galvalix.tuoguang.sixin;

import cn.galvalix.tuoguang.main.MainApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatData {
	
	/**
	 * Same column names as ChatDBOpenHelper.
	 */
	public static final String MESSAGE = "messageType";
	public static final String ISSEND = "isSend";
	public static final String TALKER = "talker";
	public static final String CONTENT = "content";
	public static final String IMAGEPATH = "imaPath";
	public static final String DATE = "date";
	
	public static ArrayList<ChatDataItem> getTalkeMessageFirst(String talker) {
		return new ArrayList<ChatDataItem>();
	}
	
	public static ArrayList<ChatDataItem> getMoreTalkMessage(String talker) {
		return null;
	}
	
	public static boolean addChatDataItem(ChatDataItem item) {
		return true;
	}
	
	/**
	 * Returns false when items is empty or cannot be read as an array, and true after each item
	 * has been passed to insertChatItem; subCode is not read. If a later entry fails to parse, the
	 * items inserted before it stay stored.
	 */
	public static boolean addChatDataToDB(JSONObject object, String subCode) {
		try {
			JSONArray items = object.getJSONArray("items");
			int count = items.length();
			if(count == 0){
				return false;
			}
			for(int i = 0; i < count; i++){
				JSONObject item = items.getJSONObject(i);				
				MainApplication.getInstance().insertChatItem(item);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static ArrayList<ChatDataItem> getAllMessage(String talker) {
		return MainApplication.getInstance().getChatArray(talker);
	}

}
