// Stand-in for the xUtils HTTP API: only the members this app calls, handing on to android-async-http.
package com.lidroid.xutils.http;

/** A successful answer: the HTTP status and the decoded body. */
public class ResponseInfo<T> {
	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}

	@Override
	public String toString() {
		return "ResponseInfo{statusCode=" + statusCode + ", result=" + result + "}";
	}
}
