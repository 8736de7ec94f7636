/*
 * Holds one chat message row and converts it between three forms: a server JSON object, a database
 * cursor row, and ContentValues for writing back. Message kinds are encoded as strings ("T", "I",
 * "V") in JSON and as ints (1, 2, 3) in the database, and both are mapped onto ChatType.
 * getViewType turns the kind and the sending side into one of five list-row layouts.
 * getContentValues writes the same column names that initWithCurser reads, so a saved item reads
 * back on the same side of the conversation.
 */
package cn.galvalix.tuoguang.sixin;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cn.galvalix.tuoguang.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDataItem {
	/**
	 * ChatType_Time marks a timestamp separator row with no sender or content; only the long
	 * constructor sets it.
	 */
	public enum ChatType {
		ChatType_Image, ChatType_Text, ChatType_Voice, ChatType_Time,
	}
	
	/**
	 * Bundle keys and values that ChatService puts in its chat broadcast; MESSAGE_FIRST_SIXIN and
	 * MESSAGE_SIXIN_TYPE_NORMALE are the defaults it uses when the server omits them.
	 */
	public static final String MESSAGE_FIRST ="Message_First";
	public static final String MESSAGE_FIRST_SIXIN="M";
	public static final String MESSAGE_FIRST_ZHAOHU="G";
	public static final String MESSAGE_SIXIN_TYPE = "SiXinType";
	public static final String MESSAGE_SIXIN_TYPE_DIMAN="D";
	public static final String MESSAGE_SIXIN_TYPE_NORMALE="N";
	public static final String MESSAGE_TYPE = "MessageType";
	public static final String MESSAGE_SENDER_SUBCODE = "Sender_SubCode";
	/**
	 * Stored in the isSend column: getContentValues writes 1 or 2, and initWithCurser treats any
	 * value other than 1 as a received message.
	 */
	public static final int MESSAGE_Sender_Mine = 1;
	public static final int MESSAGE_Sender_OTHER = 2;

	/**
	 * Database encoding of the message kind; the JSON encoding of the same kinds is the string set
	 * below.
	 */
	public static final int MESSAGE_Text_Int = 1;
	public static final int MESSAGE_Image_Int = 2;
	public static final int MESSAGE_Voice_Int = 3;

	public static final String MESSAGE_Text_Str = "T";
	public static final String MESSAGE_Image_Str = "I";
	public static final String MESSAGE_Voice_Str = "V";

	/**
	 * JSON keys read by initWithJSON.
	 */
	public static final String _SenderSubCode = "senderSubCode";
	public static final String _ReceiverSubCode = "receiverSubCode";
	public static final String _SendTime = "sendTime";
	public static final String _MessageType = "messageType";
	public static final String _Content = "content";
	public static final String _FilePaht = "filePath";
	private int id;
	private String senderSubCode;
	private String receiverSubCode;
	public long sendTime;
	private String messageType;
	public String content;
	public String filePath = null;
	public boolean isMineSend = false;

	/**
	 * Layouts are numbered 0 to 4 with no gaps, which is why getViewTypeCount returns 5; a new
	 * layout has to update both.
	 */
	public final static int VIEW_Type_Time = 0;

	public final static int VIEW_Type_Left_Image = 1;
	public final static int VIEW_Type_Right_Image = 2;

	public final static int VIEW_Type_Left_Text = 3;
	public final static int VIEW_Type_Right_Text = 4;

	public ChatType mChatType;

	/**
	 * Defaults to 1 (text) and is only overwritten by initWithCurser.
	 */
	public int _Message_Type = 1;

	public ChatDataItem() {
	}
	
	public ChatDataItem(Cursor cursor) {
		initWithCurser(cursor);
	}

	public ChatDataItem(String senderSubCode, String receiverSubCode, int sendTime,
			String messageType, String content, String filePath, boolean isSend,ChatType chatType) {
		this.senderSubCode = senderSubCode;
		this.receiverSubCode = receiverSubCode;
		this.sendTime = sendTime;
		this.messageType = messageType;
		this.content = content;
		this.filePath = filePath;
		this.isMineSend = isSend;
		mChatType = chatType;
	}

	public ChatDataItem(JSONObject jObject) {
		initWithJSON(jObject);
	}

	public ChatDataItem(long time) {
		mChatType = ChatType.ChatType_Time;
		sendTime =  time;
	}

	/**
	 * optString with a null default leaves absent keys as null, but sendTime is required: if it is
	 * missing, getLong throws, and the exception is only printed, so the sender and receiver are
	 * set while everything after them is left unset.
	 */
	public void initWithJSON(JSONObject jsonObject) {
		try {
			this.senderSubCode = jsonObject.optString(_SenderSubCode, null);
			this.receiverSubCode = jsonObject.optString(_ReceiverSubCode, null);
			this.sendTime = jsonObject.getLong(_SendTime);
			this.messageType = jsonObject.optString(_MessageType, null);
			this.content = jsonObject.optString(_Content, null);
			this.filePath = jsonObject.optString(_FilePaht, null);

			// The side is decided by comparing the sender with the logged-in user's subCode.
			if (senderSubCode.equals(UserInfo.getInstance().getSubCode())) {
				this.isMineSend = true;
			} else {
				this.isMineSend = false;
			}

			// An unrecognised type string leaves mChatType unchanged, which is null on a fresh
			// item; getViewType then falls through to a text layout.
			if (messageType.equals(MESSAGE_Text_Str)) {
				mChatType = ChatType.ChatType_Text;
			} else if (messageType.equals(MESSAGE_Voice_Str)) {
				mChatType = ChatType.ChatType_Voice;
			} else if (messageType.equals(MESSAGE_Image_Str)) {
				mChatType = ChatType.ChatType_Image;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The table stores only the other party in "talker", so exactly one of senderSubCode and
	 * receiverSubCode is filled and the other stays null.
	 */
	public void initWithCurser(Cursor cursor) {
		int indexMessageType = cursor.getColumnIndex("messageType");
		int indexIsSend = cursor.getColumnIndex("isSend");
		int indexTalker = cursor.getColumnIndex("talker");
		int indexContent = cursor.getColumnIndex("content");
		int indexImaPath = cursor.getColumnIndex("imaPath");
		int indexSendTime = cursor.getColumnIndex("date");

		sendTime = cursor.getLong(indexSendTime);
		content = cursor.getString(indexContent);
		filePath = cursor.getString(indexImaPath);

		int isSend = cursor.getInt(indexIsSend);

		// The talker column holds the other party of the conversation
		if (isSend == MESSAGE_Sender_Mine) {
			this.isMineSend = true;
			receiverSubCode = cursor.getString(indexTalker);
		} else {
			this.isMineSend = false;
			this.senderSubCode = cursor.getString(indexTalker);
		}

		_Message_Type = cursor.getInt(indexMessageType);
		// Any other stored value, such as the 0 that getContentValues writes for Time or null
		// items, leaves mChatType unset.
		switch (_Message_Type) {
		case MESSAGE_Text_Int:
			mChatType = ChatType.ChatType_Text;
			break;
		case MESSAGE_Image_Int:
			mChatType = ChatType.ChatType_Image;
			break;
		case MESSAGE_Voice_Int:
			mChatType = ChatType.ChatType_Voice;
			break;

		}

	}

	/**
	 * Only images have their own layouts; voice, text and unset kinds all use the text layouts.
	 * For example, a received image returns 1 (Left_Image), while the user's own voice message
	 * returns 4 (Right_Text).
	 */
	public int getViewType() {

		if (mChatType == ChatType.ChatType_Time) {
			return VIEW_Type_Time;
		} else {
			if (isMineSend) {
				if (mChatType == ChatType.ChatType_Image) {
					return VIEW_Type_Right_Image;
				} else {
					return VIEW_Type_Right_Text;
				}

			} else {
				if (mChatType == ChatType.ChatType_Image) {
					return VIEW_Type_Left_Image;
				} else {
					return VIEW_Type_Left_Text;
				}

			}
		}

	}

	public static final int getViewTypeCount() {
		return 5;
	}

	public void print() {
		Log.e("ChatDateItem", "SenderSubCode : " + senderSubCode
				+ " , ReceiverSubCode : " + receiverSubCode + " , Time: "
				+ sendTime + " , Content: " + content + ", Image :" + filePath);
	}
	
	/**
	 * This is the inverse of initWithCurser. A null or Time kind is stored as messageType 0.
	 * talker is the receiver for the user's own messages and the sender otherwise, so reading the
	 * row back restores isMineSend and the same subCode field.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		
		int _messageType = 0;
		String talker;
		int _messageSender;
		
		if (mChatType != null)
		switch (mChatType) {
		case ChatType_Image:
			_messageType = MESSAGE_Image_Int;
			break;
		case ChatType_Text:
			_messageType = MESSAGE_Text_Int;
			break;

		case ChatType_Voice:
			_messageType = MESSAGE_Voice_Int;
			break;
		}
		
		if(isMineSend) {
			_messageSender = MESSAGE_Sender_Mine;
			talker =  receiverSubCode ;
		}else {
			_messageSender = MESSAGE_Sender_OTHER;
			talker =  senderSubCode;
		}
		
		cv.put("messageType", _messageType);
		cv.put("isSend", _messageSender);
		cv.put("talker", talker);
		cv.put("content", content);
		cv.put("imaPath", filePath);
		cv.put("date", sendTime);

		return cv;
		
	}
}
