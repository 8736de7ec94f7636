/*
 * Process-wide access point that forwards text, image and voice send requests to whichever
 * ChatSend implementation is registered. ChatService registers itself when created and clears the
 * registration when destroyed, so while no service runs, every send returns false instead of
 * failing.
 */
package cn.galvalix.tuoguang.sixin;

public class ChatMessage {
	private static ChatMessage mChatMessage = null;
	private ChatSend mChatSend = null;
	
	private ChatMessage(){
		
	}
	
	public void setChatSend(ChatSend chatSend) {
		mChatSend = chatSend;
	}
	/**
	 * Each method returns whether the message was handed to the connection, not whether the peer
	 * received it.
	 */
	public interface ChatSend{
		boolean sendText(String content,String toSubCode);
		boolean sendImage(String toSubCode,String file);
		boolean sendVoice(String toSubCode,String voiceFile);
	}
	
	/**
	 * Created lazily on first call; the one instance keeps the ChatSend registration for the life
	 * of the process.
	 */
	public static ChatMessage getInstance() {
		if(mChatMessage == null) {
			mChatMessage = new ChatMessage();
		}
		return mChatMessage;
	}
	
	public boolean sendText(String content,String toSubCode) {
		if(mChatSend != null) {
			return mChatSend.sendText(content, toSubCode);
		}else {
			return false;
		}
	}
	
	public boolean sendImage(String toSubCode,String imagePaht) {
		if(mChatSend != null) {
			return mChatSend.sendImage(toSubCode, imagePaht);
		}else {
			return false;
		}
	}
	
	public boolean sendVoice(String toSubCode,String voiceFile) {
		if(mChatSend != null) {
			return mChatSend.sendVoice(toSubCode, voiceFile);
		}else {
			return false;
		}
	}
}
