// Stand-in for the ShareSDK social sharing API: only the members this app calls; no network, no UI,
// and every share is reported to the listener as accepted.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public final class ShareSDK {
	private ShareSDK() {
	}

	/**
	 * A new platform of the given name: QQ, QZone, Wechat and WechatMoments have their own classes,
	 * any other name (such as "SinaWeibo") gets a plain Platform of that name; null gives null.
	 */
	public static Platform getPlatform(Context context, String name) {
		if (name == null) {
			return null;
		} else if (QQ.NAME.equals(name)) {
			return new QQ();
		} else if (QZone.NAME.equals(name)) {
			return new QZone();
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat();
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments();
		}
		return new Platform(name);
	}
}
