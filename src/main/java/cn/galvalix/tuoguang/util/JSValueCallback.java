/*
 * Receives the string result of a JavaScript evaluation and ignores it.
 */
package cn.galvalix.tuoguang.util;

import android.webkit.ValueCallback;

public class JSValueCallback implements ValueCallback<String> {

	@Override
	public void onReceiveValue(String value) {
		
	}

}
