// Stand-in for the ShareSDK social sharing API: only the members this app calls; no network, no UI,
// and every share is reported to the listener as accepted.
package cn.sharesdk.framework;

import java.util.HashMap;

/** Told the outcome of an action (such as a share) on a platform. */
public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
