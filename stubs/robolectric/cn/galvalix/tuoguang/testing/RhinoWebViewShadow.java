package cn.galvalix.tuoguang.testing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the WebView's JavaScript engine, which Robolectric lacks: a page loaded from
 * file:///android_asset/ has its inline and src scripts run in order in one Rhino scope (interpreter
 * mode), with the objects given to addJavascriptInterface as globals; then, as Android does,
 * onPageStarted and onPageFinished of the WebViewClient are posted to the main looper.
 * evaluateJavascript (the text as it is: a leading "javascript:" parses as a label, as in Chrome) runs
 * in that scope, at once, on the calling thread. Script errors are logged, not thrown, as a WebView
 * logs them to its console. Registered by shadows= in robolectric.properties.
 */
@Implements(WebView.class)
public class RhinoWebViewShadow extends ShadowWebView {
	private static final String TAG = "RhinoWebViewShadow";
	private static final String ASSET = "file:///android_asset/";
	private static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']+)[\"']");

	@RealObject
	private WebView real;
	private final Map<String, Object> bridges = new LinkedHashMap<String, Object>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private ScriptableObject scope;

	@Implementation
	@Override
	protected void addJavascriptInterface(Object obj, String name) {
		super.addJavascriptInterface(obj, name);
		bridges.put(name, obj);
		// The object reaches the current page at once, with all its public members. A WebView
		// shows it only after the next load, and only its @JavascriptInterface methods.
		if (scope != null) {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(obj, scope));
		}
	}

	@Implementation
	@Override
	protected void loadUrl(final String url, Map<String, String> headers) { // loadUrl(String) lands here too
		super.loadUrl(url, headers);
		// Other URLs run no script and get no onPageStarted or onPageFinished here, though a
		// WebView reports both for every load.
		if (!url.startsWith(ASSET)) {
			return;
		}
		String path = url.substring(ASSET.length()), dir = path.substring(0, path.lastIndexOf('/') + 1);
		scope = null; // a new page gets a new global scope
		String html = asset(path);
		if (html != null) {
			Matcher m = SCRIPT.matcher(html);
			while (m.find()) {
				Matcher src = SRC.matcher(m.group(1));
				String js = src.find() ? asset(dir + src.group(1)) : m.group(2);
				if (js != null) {
					eval(js);
				}
			}
		}
		// Both callbacks come after every script has run, while in a WebView onPageStarted comes
		// before the page's scripts.
		main.post(new Runnable() {
			@Override
			public void run() {
				WebViewClient client = getWebViewClient(); // read when it runs: the app may set the client after loadUrl
				if (client != null) {
					client.onPageStarted(real, url, null);
					client.onPageFinished(real, url);
				}
			}
		});
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		eval(script);
	}

	/** Runs js in the page scope. */
	private void eval(String js) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			if (scope == null) {
				scope = cx.initStandardObjects();
				for (Map.Entry<String, Object> b : bridges.entrySet()) {
					ScriptableObject.putProperty(scope, b.getKey(), Context.javaToJS(b.getValue(), scope));
				}
			}
			cx.evaluateString(scope, js, "webview", 1, null);
		} catch (RhinoException e) {
			Log.e(TAG, "script error: " + e.getMessage());
		} finally {
			Context.exit();
		}
	}

	private String asset(String path) {
		try (InputStream in = real.getContext().getAssets().open(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			Log.e(TAG, "no asset " + path);
			return null;
		}
	}
}
