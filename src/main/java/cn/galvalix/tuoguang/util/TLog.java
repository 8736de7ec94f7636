/*
 * Forwards error, warning and info messages to android Log only when the constant SHOWLOG is true;
 * it is false, so these calls log nothing.
 */
package cn.galvalix.tuoguang.util;

import android.util.Log;

public class TLog {
	private static final boolean SHOWLOG=false;
	public static void e(String tag,String msg){
		if(SHOWLOG){
			Log.e(tag, msg);
		}
	}
	public static void w(String tag,String msg){
		if(SHOWLOG){
			Log.w(tag, msg);
		}
	}
	public static void i(String tag,String msg){
		if(SHOWLOG){
			Log.i(tag, msg);
		}
	}
}
