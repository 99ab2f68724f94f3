// Stand-in for the xUtils HTTP API: only the members this app calls, handing on to android-async-http.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Receives the outcome of HttpUtils.send: exactly one of the two methods is called. */
public abstract class RequestCallBack<T> {
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** msg is a readable text of the failure, never null. */
	public abstract void onFailure(HttpException error, String msg);
}
