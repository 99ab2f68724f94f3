// Stand-in for the xUtils HTTP API: only the members this app calls, handing on to android-async-http.
package com.lidroid.xutils.http.client;

/** Holds the request methods HttpUtils.send takes. */
public final class HttpRequest {
	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST
	}
}
