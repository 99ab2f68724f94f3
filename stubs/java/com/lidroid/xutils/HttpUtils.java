// Stand-in for the xUtils HTTP API: only the members this app calls, handing on to android-async-http.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

/**
 * Sends GET and POST requests through an {@link AsyncHttpClient}. Answers are decoded with the
 * charset set by {@link #configResponseTextCharset(String)} (UTF-8 by default) and handed to the
 * callback as a String. Callbacks arrive on the Looper of the thread that called send, as
 * android-async-http delivers them.
 */
public class HttpUtils {
	private static final String DEFAULT_CHARSET = "UTF-8";
	/** android-async-http holds a handler only weakly while its answer waits for the Looper: kept here until finished. */
	private static final Set<ResponseHandler<?>> PENDING = Collections.synchronizedSet(new HashSet<ResponseHandler<?>>());

	private final AsyncHttpClient client = new AsyncHttpClient();
	private String responseTextCharset = DEFAULT_CHARSET;

	public HttpUtils() {
	}

	/** Charset used to decode the answers of later sends. */
	public HttpUtils configResponseTextCharset(String charsetName) {
		responseTextCharset = charsetName;
		return this;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * GET sends the parameters (if any) in the query string; POST sends them as a form body.
	 * T must be String: the decoded answer is what result holds.
	 */
	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		// Without parameters none are passed on, so a GET URL is sent as given (no bare "?" or "&").
		com.loopj.android.http.RequestParams asyncParams = null;
		if (params != null && !params.getBodyParameters().isEmpty()) {
			asyncParams = new com.loopj.android.http.RequestParams();
			for (Map.Entry<String, String> e : params.getBodyParameters().entrySet()) {
				asyncParams.put(e.getKey(), e.getValue());
			}
		}
		ResponseHandler<T> handler = new ResponseHandler<T>(callBack, responseTextCharset);
		PENDING.add(handler);
		if (method == HttpRequest.HttpMethod.POST) {
			client.post(url, asyncParams, handler);
		} else {
			client.get(url, asyncParams, handler);
		}
	}

	private static String messageOf(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	private static String decode(byte[] body, String charsetName) {
		if (body == null) {
			return null;
		}
		return new String(body, Charset.forName(charsetName));
	}

	private static final class ResponseHandler<T> extends AsyncHttpResponseHandler {
		private final RequestCallBack<T> callBack;
		private final String charsetName;

		ResponseHandler(RequestCallBack<T> callBack, String charsetName) {
			this.callBack = callBack;
			this.charsetName = charsetName;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = decode(responseBody, charsetName);
			callBack.onSuccess(new ResponseInfo<T>(statusCode, (T) text));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// An HTTP error status reads "HTTP 404 Not Found"; a failure without an answer gives
			// the cause's own text.
			String msg = messageOf(error);
			if (statusCode > 0) {
				msg = "HTTP " + statusCode
						+ (error.getMessage() != null ? " " + error.getMessage() : "");
			}
			callBack.onFailure(new HttpException(msg, error), msg);
		}

		@Override
		public void onFinish() {
			PENDING.remove(this);
		}
	}
}
