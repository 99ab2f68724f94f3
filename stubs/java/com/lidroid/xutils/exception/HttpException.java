// Stand-in for the xUtils HTTP API: only the members this app calls, handing on to android-async-http.
package com.lidroid.xutils.exception;

/** A failed request; the cause is what android-async-http reported, if anything. */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
