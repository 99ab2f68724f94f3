/*
 * Sends blocking GET and form POST requests with a new DefaultHttpClient per call and returns the
 * reply body as UTF-8 text. httpPostAsync runs the POST on a new thread and passes the text, or
 * null on failure, to Answer on the activity's UI thread. getInstance hands out one shared
 * instance, which holds no state.
 */
package com.solteto.packetsdk;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.app.Activity;

import java.io.IOException;
import java.util.List;

/*
 * 名称，网络请求，返回应答文本（httpPostAsync 在新线程里做）
 * 类型，单例
 */
public class HttpUtils {
	private static HttpUtils instance;

	public static synchronized HttpUtils getInstance() {
		// synchronized, so two threads cannot create two instances.
		if (instance == null) {
			instance = new HttpUtils();
		}
		return instance;
	}

	public String httpGet(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	public String httpPost(String url, List<NameValuePair> params)
			throws IOException {
		HttpPost post = new HttpPost(url);
		// The params go URL-encoded in the body as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	/** 异步 post 的应答，失败时为 null */
	public interface Answer {
		void onAnswer(String answer);
	}

	/** 在新线程里 post，不占主线程；应答交回 activity 的界面线程 */
	public void httpPostAsync(final Activity activity, final String url,
			final List<NameValuePair> params, final Answer answer) {
		new Thread(new Runnable() {
			public void run() {
				String res = null;
				try {
					res = httpPost(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = res;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						answer.onAnswer(result);
					}
				});
			}
		}).start();
	}

	private String execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Non-2xx replies still return their body; only I/O errors throw.
			return EntityUtils.toString(client.execute(request).getEntity(),
					"UTF-8");
		} finally {
			// Runs after the body has been read, and frees the connections of this one-call
			// client.
			client.getConnectionManager().shutdown();
		}
	}
}
