// Stand-in for the ShareSDK social sharing API: only the members this app calls; no network, no UI,
// and every share is reported to the listener as accepted.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * One share built with setters, then done by show(): the platform named by setPlatform shares
 * the content and the callback hears onComplete. There is no chooser, so without a platform the
 * callback hears onCancel (with a null platform). Setters for the notification, the edit page
 * and authorization change nothing here.
 */
public class OnekeyShare {
	private final Platform.ShareParams params = new Platform.ShareParams();
	private String platformName;
	private PlatformActionListener callback;

	public void setNotification(int iconId, String title) {
	}

	public void setTitle(String title) {
		params.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		params.titleUrl = titleUrl;
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setImagePath(String imagePath) {
	}

	public void setImageUrl(String imageUrl) {
		params.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	public void setSiteUrl(String siteUrl) {
		params.siteUrl = siteUrl;
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		platformName = platform;
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		Platform platform = ShareSDK.getPlatform(context, platformName);
		if (platform == null) {
			if (callback != null) {
				callback.onCancel(null, Platform.ACTION_SHARE);
			}
			return;
		}
		platform.setPlatformActionListener(callback);
		platform.share(params);
	}
}
