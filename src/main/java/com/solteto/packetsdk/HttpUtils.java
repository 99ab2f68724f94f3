package com.solteto.packetsdk;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/*
 * 名称，同步网络请求，返回应答文本
 * 类型，单例
 */
public class HttpUtils {
	private static HttpUtils instance;

	public static synchronized HttpUtils getInstance() {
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
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	private String execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			return EntityUtils.toString(client.execute(request).getEntity(),
					"UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
