// Stand-in for the xUtils HTTP API: only the members this app calls, handing on to android-async-http.
package com.lidroid.xutils.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Name/value parameters of a request; HttpUtils hands them to android-async-http. */
public class RequestParams {
	private final Map<String, String> bodyParameters = new LinkedHashMap<String, String>();

	public RequestParams() {
	}

	/** A later value for the same name replaces the earlier one. */
	public void addBodyParameter(String name, String value) {
		bodyParameters.put(name, value);
	}

	/** Read by HttpUtils. */
	public Map<String, String> getBodyParameters() {
		return Collections.unmodifiableMap(bodyParameters);
	}
}
