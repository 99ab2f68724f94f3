// Stand-in for the ShareSDK social sharing API: only the members this app calls; no network, no UI,
// and every share is reported to the listener as accepted.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * A sharing target, known by its name. share() reports success at once to the listener set
 * with setPlatformActionListener, on the calling thread.
 */
public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	/** The action code passed to the listener for a share. */
	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/** What a share carries; the platforms' own ShareParams extend it. */
	public static class ShareParams {
		public String title;
		public String titleUrl;
		public String text;
		public String imageUrl;
		public String url;
		public int shareType;
		public String comment;
		public String site;
		public String siteUrl;
	}
}
