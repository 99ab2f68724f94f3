// Stand-in for the ShareSDK social sharing API: only the members this app calls; no network, no UI,
// and every share is reported to the listener as accepted.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
