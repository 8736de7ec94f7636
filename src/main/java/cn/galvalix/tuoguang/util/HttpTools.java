/*
 * Shared helper that builds a GET query string or a POST form from parallel key and value arrays,
 * runs the request on a new thread and sends the result to the caller's Handler. The message
 * carries the caller's handlerWhat and the body string in obj, or a failure code with obj set to
 * "NULL". Before that, the request signals the internal httpHandler, which closes the
 * application's progress dialog and shows a network error toast on failure. getInstance must first
 * be called on a thread with a Looper, because httpHandler is bound to that thread.
 */
package cn.galvalix.tuoguang.util;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.galvalix.tuoguang.data.Constants;
import cn.galvalix.tuoguang.main.MainApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpTools {
	private static final String TAG = "HttpTools";

	/**
	 * what value httpGet sends to the caller when the server answers with a status other than 200.
	 */
	public static final int MES_FAILE = -10000;
	/**
	 * Default what and obj values; the caller receives them when the request throws before a 200
	 * status is seen.
	 */
	public static final int HandlerWhat_FAILE = -1;
	public static final String HandlerWhat_FAILE_MES = "NULL";
	/**
	 * Internal codes that go only to httpHandler, never to the caller's handler.
	 */
	private static final int HTTP_SUCCESS = 200;
	private static final int HTTP_FAILE = 1111;

	public static final int POST_BACK_SUCCESS = 1;
	public static final int POST_BACK_FALED = -1;

	public static final String HTTP_BACK_DATA = "DATA";

	private static HttpTools mHttpTools = null;

	private HttpTools() {
		super();
	}

	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static HttpTools getInstance() {
		if (mHttpTools == null) {
			mHttpTools = new HttpTools();
		}
		return mHttpTools;
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates
	 * HttpTools; it throws if that thread has none. Every message closes the progress dialog, and
	 * only HTTP_FAILE also shows the toast.
	 */
	Handler httpHandler = new Handler() {
		public void handleMessage(Message msg) {
			MainApplication.getInstance().dissmissProgressDialog();
			if (msg.what == HTTP_FAILE) {
                Toast.makeText(MainApplication.getInstance(), "网络异常，请检查网络设置后重试！",
                        Toast.LENGTH_LONG).show();
            } else {
				switch (msg.what) {
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Always ends by sending one message to handler, so handler must not be null.
	 */
	public void httpPost(final String url,
			final List<BasicNameValuePair> params, final Handler handler,
			final int handlerWhat) {
		TLog.i(TAG, "Post : " + url + " , " + params);
		// 创建线程
		Runnable run = new Runnable() {

			@Override
			public void run() {

				// 创建 返回体:消息
				Message mes = new Message();
				mes.what = HandlerWhat_FAILE;
				mes.obj = HandlerWhat_FAILE_MES;

				// 创建 HttpCient,httpost,httpresponse
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postMethod = new HttpPost(url);
				try {
					// 设置Http消息实体
					postMethod
							.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

					// 发送http请求
					HttpResponse response = httpClient.execute(postMethod);
					// Only status 200 counts as success; any other status, including other 2xx
					// codes, is reported as a failure.
					if (HTTP_SUCCESS == response.getStatusLine().getStatusCode()) {
						mes.what = handlerWhat;
						try {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent()));

							StringBuffer strBuffer = new StringBuffer("");
							String line = null;
							while ((line = reader.readLine()) != null) {
								strBuffer.append(line);
							}
							String result = strBuffer.toString();
							mes.obj = result;
							mes.what = handlerWhat;
							// Signals httpHandler first so the progress dialog is closed; the
							// caller's message follows at the end of run.
							httpHandler.sendEmptyMessage(HTTP_SUCCESS);

							TLog.i(TAG, "Post Back : " + result);
						} catch (Exception e) {
							TLog.i(TAG, "Http Post OK But Exception ");
							e.printStackTrace();
							httpHandler.sendEmptyMessage(HTTP_FAILE);
						}
					} else {
						TLog.i(TAG,
								"Http Post Faile : Code = "
										+ response.getStatusLine()
												.getStatusCode());
						httpHandler.sendEmptyMessage(HTTP_FAILE);
					}
				} catch (Exception e) {
					TLog.i(TAG, "Http Post  --> Exception ");
					e.printStackTrace();
					httpHandler.sendEmptyMessage(HTTP_FAILE);
				}

				// Sent on every path, after httpHandler has been signalled.
				handler.sendMessage(mes);
			}
		};

		new Thread(run).start();

	}

	/**
	 * Same contract as httpPost, except that a status other than 200 sets what to MES_FAILE
	 * (-10000), while an exception leaves HandlerWhat_FAILE (-1). This lets the caller tell an
	 * HTTP status failure apart from an exception.
	 */
	private void httpGet(final String url, final Handler handler,
			final int handlerWhat) {
		TLog.i(TAG, "Get : " + url);
		// 创建线程
		Runnable run = new Runnable() {

			@Override
			public void run() {

				// 创建 返回体:消息
				Message mes = new Message();
				mes.what = HandlerWhat_FAILE;
				mes.obj = HandlerWhat_FAILE_MES;

				// 创建 HttpCient,httpget,httpresponse
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet getMethod = new HttpGet(url);
				try {
					HttpResponse response = httpClient.execute(getMethod);
					// http 返回成功
					if (HTTP_SUCCESS == response.getStatusLine().getStatusCode()) {
						mes.what = handlerWhat;

						// 解析返回
						try {
							String result = EntityUtils.toString(
									response.getEntity(), "UTF-8");
							mes.obj = result;
							mes.what = handlerWhat;
							httpHandler.sendEmptyMessage(HTTP_SUCCESS);

							TLog.i(TAG, "Get Back : " + result);
						} catch (Exception e) {
							e.printStackTrace();
							httpHandler.sendEmptyMessage(HTTP_FAILE);

						}
						// http 返回错误码
					} else {
						// 获取错误码
						TLog.i(TAG,
								"Http Post Faile : Code = "
										+ response.getStatusLine()
												.getStatusCode());
						// 发送错误码
						mes.what = MES_FAILE;
						httpHandler.sendEmptyMessage(HTTP_FAILE);

					}
				} catch (Exception e) {
					TLog.i(TAG, "Http Get --> Exception");
					e.printStackTrace();
					httpHandler.sendEmptyMessage(HTTP_FAILE);

				}

				// 将消息发送给handler
				handler.sendMessage(mes);

			}
		};

		new Thread(run).start();
	}

	/**
	 * 
	 * @param keys
	 *            :请求的键
	 * @param values
	 *            ：请求的参数
	 * @param handler
	 *            :返回后的处理handler
	 * @param handlerWhat
	 *            ：返回后回多handlerthread 中的what
	 * @return
	 */
	public boolean HttpPost(String[] keys, String[] values, Handler handler,
			int handlerWhat) {
		
		// Posts to Constants.URL_BASE.
		return HttpPost(Constants.URL_BASE, keys, values, handler, handlerWhat);
	}

	/**
	 * 
	 * @param url
	 *            :url
	 * @param keys
	 *            :请求的键
	 * @param values
	 *            ：请求的参数
	 * @param handler
	 *            :返回后的处理handler
	 * @param handlerWhat
	 *            ：返回后回多handlerthread 中的what
	 * @return
	 */
	public boolean HttpPost(String url, String[] keys, String[] values,
			Handler handler, int handlerWhat) {
		// keys and values are parallel arrays: values needs at least keys.length entries, and any
		// extra values are ignored.
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		// 遍历传递的参数
		for (int i = 0; i < keys.length; i++) {
			try {
				// Encodes with the default charset and decodes as UTF-8; on Android the default is
				// UTF-8, so the value is unchanged.
				String val = new String(values[i].getBytes(), "utf-8");
				params.add(new BasicNameValuePair(keys[i], val));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// 上传vo请求
		httpPost(url, params, handler, handlerWhat);

		// Always returns true, because the request runs asynchronously and its outcome arrives
		// only through handler.
		return true;
	}

	/**
	 * 
	 * @param keys
	 *            :请求的键
	 * @param values
	 *            ：请求的参数
	 * @param handler
	 *            :返回后的处理handler
	 * @param handlerWhat
	 *            ：返回后回多handlerthread 中的what
	 * @return
	 */
	public boolean HttpGet(String[] keys, String[] values, Handler handler,
			int handlerWhat) {
		
		// Sends the query to Constants.URL_BASE.
		return HttpGet(Constants.URL_BASE, keys, values, handler, handlerWhat);
	}

	/**
	 * 
	 * @param url
	 *            :url
	 * @param keys
	 *            :请求的键
	 * @param values
	 *            ：请求的参数
	 * @param handler
	 *            :返回后的处理handler
	 * @param handlerWhat
	 *            ：返回后回多handlerthread 中的what
	 * @return
	 */
	public boolean HttpGet(String url, String[] keys, String[] values,
			Handler handler, int handlerWhat) {
		// Appends the values as given, with no percent-encoding, so callers must pass URL-safe
		// text. For example, keys {"a","b"} with values {"1","2"} produce url?a=1&b=2, and empty
		// arrays leave url unchanged.
		StringBuilder sb = new StringBuilder(url);
		// 遍历传递的参数
		if (keys.length > 0) {
			sb.append("?");
		}
		for (int i = 0; i < keys.length; i++) {
			sb.append(keys[i]);
			sb.append("=");
			sb.append(values[i]);
			// "&" goes only between pairs, so the query never ends with a separator.
			if (i != keys.length - 1) {
				sb.append("&");
			}
		}
		// 上传vo请求
		httpGet(sb.toString(), handler, handlerWhat);

		return true;
	}
}
