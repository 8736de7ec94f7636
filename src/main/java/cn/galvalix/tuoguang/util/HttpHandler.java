/*
 * Runs one HTTP POST or GET on a new thread for each call, using Apache HttpClient. The result is
 * handed back to an Android Handler as a Message: what is HTTP_OK with the response body string in
 * obj, or HTTP_ERROR. The call itself returns at once, and the message is handled on the Handler's
 * own thread.
 */
package cn.galvalix.tuoguang.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 处理HTTP请求的类
 */
public class HttpHandler {
	private static final String TAG = "HttpHandler";

	/**
	 * These are the message codes, not the server's status: any status other than 200, and any
	 * exception, is reported as HTTP_ERROR.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_ERROR = 404;

	/**
	 * Sends params as a UTF-8 form-encoded body; handler may be null, in which case the result is
	 * only logged.
	 */
	public void httpPost(final String url, final List<BasicNameValuePair> params,
			final Handler handler) {
		TLog.i(TAG, "Post : " + url + " -> " + params);

		// 创建线程
		Runnable run = new Runnable() {

			@Override
			public void run() {

				// 创建 返回体:消息
				Message mes = new Message();
				// Starts as an error, so every path that does not finish reading the body reports
				// HTTP_ERROR with a null obj.
				mes.what = HTTP_ERROR;
				mes.obj = null;

				// 创建 HttpCient,httpost,httpresponse
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postMethod = new HttpPost(url);
				try {
					// 设置Http消息实体
					postMethod
							.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

					// 发送http请求
					HttpResponse response = httpClient.execute(postMethod);
					if (HTTP_OK == response.getStatusLine().getStatusCode()) {
						try {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent()));

							StringBuffer strBuffer = new StringBuffer("");
							String line = null;
							// readLine drops line breaks, so a body of several lines reaches the
							// handler joined into one line.
							while ((line = reader.readLine()) != null) {
								strBuffer.append(line);
							}
							String result = strBuffer.toString();
							mes.obj = result;
							// Success is marked only after the whole body has been read.
							mes.what = HTTP_OK;
							
							TLog.i(TAG, "Post Back : " + result);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						TLog.i(TAG, "Http Post Faile : Code = "
								+  response.getStatusLine()
										.getStatusCode());
					}
				} catch (Exception e) {
					e.printStackTrace();
					mes.what = HTTP_ERROR;
					TLog.i(TAG, "Http Post  --> Exception ");
				}
				
				// 发送消息给handler
				if (handler != null) {
					// Exactly one message is sent per request, whether it succeeded or failed.
					handler.sendMessage(mes);
				}
			}
		};

		new Thread(run).start();

	}

	/**
	 * Unlike httpPost, each branch sends its own message, and handler is used without a null
	 * check, so it must not be null. A failure arrives as an empty HTTP_ERROR message with a null
	 * obj.
	 */
	public void HttpGet(final String url, final Handler handler) {
		// 创建线程
		Runnable run = new Runnable() {

			@Override
			public void run() {

				// 创建 返回体:消息
				Message mes = new Message();
				mes.what = HTTP_ERROR;
				mes.obj = null;

				// 创建HttpCient
				HttpClient httpClient = new DefaultHttpClient();

				// 配置请求头
				HttpGet getMethod = new HttpGet(url);

				try {
					HttpResponse response = httpClient.execute(getMethod);
					// http 返回成功
					if (HTTP_OK == response.getStatusLine().getStatusCode()) {
						mes.what = HTTP_OK;

						// 解析返回
						try {
							// Decodes the whole entity as UTF-8 and keeps its line breaks, unlike
							// the line-by-line read in httpPost.
							String result = EntityUtils.toString(
									response.getEntity(), "UTF-8");
							mes.obj = result;
							mes.what = HTTP_OK;
							TLog.i(TAG, "Get Back : " + result);

							// 发送消息给handler
							handler.sendMessage(mes);

						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(HTTP_ERROR);
						}
						
						// http 返回错误码
					} else {
						// 获取错误码
						TLog.i(TAG, "Http Post Faile : Code = "
								+ response.getStatusLine()
										.getStatusCode());
						// 发送错误码
						mes.what = HTTP_ERROR;
						handler.sendEmptyMessage(HTTP_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(HTTP_ERROR);
				}

			}
		};

		new Thread(run).start();
	}

}
