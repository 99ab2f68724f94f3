/*
 * Shares a fixed title, link, text and image, read from static fields of DianZGroup, to QQ, QZone,
 * WeChat, WeChat Moments or through a ShareSDK one-key dialog. Each share registers a
 * PlatformActionListener whose callbacks post a message to the handler, which shows the toasts. On
 * success the message carries the platform name. On failure or cancel, errorShare first stores a
 * localized text in shareErrText and then posts "error", so the handler reads the text set just
 * before.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareActivity extends Activity {
	public Button shareButton;
	public String shareErrText;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String str = (String) msg.obj;

			// A message equal to "sign" only logs a fixed text through sign().
			if ("sign".equals(str)) {
				sign("分享到QQ空间");
			} else if ("QZone".equals(str)) {
				// QZone results show no toast
			} else if ("error".equals(str)) {
				// Nothing is shown when Core.isEmpty reports shareErrText as empty.
				if (!Core.isEmpty(shareErrText)) {
					Toast.makeText(ShareActivity.this, shareErrText,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// MResource resolves resource ids by name at runtime, so a string named
				// share_success must exist in the app's resources.
				Toast.makeText(
						ShareActivity.this,
						getString(MResource.getIdByName(getApplication(),
								"string", "share_success")), Toast.LENGTH_SHORT)
						.show();

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds and shows a one-key share dialog. An empty filePath skips the local image; the remote
	 * image URL is set in every case.
	 */
	public void showShare(boolean silent, String platform, String filePath) {
		OnekeyShare oks = new OnekeyShare();

		oks.setNotification(
				MResource.getIdByName(getApplication(), "drawable", "logo"),
				DianZGroup.shareTitle);

		oks.setTitle(DianZGroup.shareTitle);
		oks.setTitleUrl(DianZGroup.shareUrl);
		oks.setText(DianZGroup.shareContent);
		if (!"".equals(filePath)) {
			oks.setImagePath(filePath);
		}

		oks.setImageUrl("http://tp4.sinaimg.cn/1407168463/180/40036731206/1");
		oks.setUrl(DianZGroup.shareUrl);
		oks.setSiteUrl(DianZGroup.shareUrl);
		oks.setVenueName(DianZGroup.shareTitle);
		oks.setVenueDescription(DianZGroup.shareTitle);

		oks.setSilent(silent);
		// A null platform leaves the platform choice to the dialog.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();


		oks.disableSSOWhenAuthorize();

		// Routes dialog results through the same handler and errorShare path as the direct share
		// methods.
		oks.setCallback(new OneKeyShareCallback());



		oks.show(this);
	}

	public void showShareWithText(boolean silent, String platform,
			String filePath, String text) {
		this.showShare(silent, platform, filePath);
	}

	/**
	 * onComplete posts the platform name; onError and onCancel both go through errorShare, with
	 * cancel passing null so it maps to the cancel text.
	 */
	public class OneKeyShareCallback implements PlatformActionListener {
		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			Message msg = Message.obtain();
			msg.obj = plat.getName();
			handler.sendMessage(msg);
		}

		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
			errorShare(platform, action, t);
		}

		public void onCancel(Platform platform, int action) {
			errorShare(platform, action, null);
		}

	}

	/**
	 * SHARE_WEBPAGE makes url, title, text and imageUrl form a link card in a WeChat chat.
	 */
	public void shareWechat_sign() {
		Wechat.ShareParams wechatsp = new Wechat.ShareParams();
		wechatsp.title = DianZGroup.shareTitle;
		wechatsp.shareType = Platform.SHARE_WEBPAGE;
		wechatsp.url = DianZGroup.shareUrl;
		wechatsp.text = DianZGroup.shareContent;
		wechatsp.imageUrl = "http://tp4.sinaimg.cn/1407168463/180/40036731206/1";
		Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
		wechat.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
				errorShare(plat, action, t);
			}

			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				Message msg = Message.obtain();
				msg.obj = plat.getName();
				handler.sendMessage(msg);
			}

			public void onCancel(Platform platform, int action) {
				errorShare(platform, action, null);
			}
		});

		// The listener is registered on the platform object before share(), so the result reaches
		// it.
		wechat.share(wechatsp);
	}

	public void shareWechatWithText(String text) {
		this.shareWechat_sign();
	}

	/**
	 * Same link card as shareWechat_sign but posted to Moments; a
	 * WechatTimelineNotSupportedException maps to the client-unavailable text in errorShare.
	 */
	public void shareWechatMoments_sign() {

		WechatMoments.ShareParams wechatmsp = new WechatMoments.ShareParams();
		wechatmsp.title = DianZGroup.shareTitle;
		wechatmsp.shareType = Platform.SHARE_WEBPAGE;
		wechatmsp.url = DianZGroup.shareUrl;
		wechatmsp.text = DianZGroup.shareContent;
		wechatmsp.imageUrl = "http://tp4.sinaimg.cn/1407168463/180/40036731206/1";
		Platform wechatMoments = ShareSDK.getPlatform(this,
				WechatMoments.NAME);
		wechatMoments.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
				errorShare(plat, action, t);
			}

			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Message msg = Message.obtain();
				msg.obj = platform.getName();
				handler.sendMessage(msg);
			}

			public void onCancel(Platform platform, int action) {
				errorShare(platform, action, null);
			}
		});
		wechatMoments.share(wechatmsp);
	}

	public void shareWechatMomentsWithText(String text) {
		shareWechatMoments_sign();
	}

	/**
	 * Unlike the other direct shares, the QQ body uses the caller's text; titleUrl makes the title
	 * link to shareUrl.
	 */
	public void shareQQWithText(String text) {

		Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
		
		QQ.ShareParams sp = new QQ.ShareParams();
		sp.title = DianZGroup.shareTitle;
		sp.titleUrl = DianZGroup.shareUrl;
		sp.text = text;
		sp.imageUrl = "http://tp4.sinaimg.cn/1407168463/180/40036731206/1";
		qq.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform plat, int action, Throwable t) {
				errorShare(plat, action, t);
			}

			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Message msg = Message.obtain();
				msg.obj = platform.getName();
				handler.sendMessage(msg);
			}

			public void onCancel(Platform platform, int action) {
				errorShare(platform, action, null);
			}
		});
		qq.share(sp);
	}

	/**
	 * QZone also takes comment, site and siteUrl; if the platform reports the name "QZone", the
	 * handler shows no success toast.
	 */
	public void shareQzone() {

		Platform qzone = ShareSDK.getPlatform(this, QZone.NAME);
		
		QZone.ShareParams sp = new QZone.ShareParams();
		sp.title = DianZGroup.shareTitle;
		sp.titleUrl = DianZGroup.shareUrl;
		sp.text = DianZGroup.shareContent;
		sp.imageUrl = "http://tp4.sinaimg.cn/1407168463/180/40036731206/1";
		sp.comment = DianZGroup.shareTitle;
		sp.site = DianZGroup.shareTitle;
		sp.siteUrl = DianZGroup.shareUrl;
		qzone.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform plat, int action, Throwable t) {
				errorShare(plat, action, t);
			}

			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Message msg = Message.obtain();
				msg.obj = platform.getName();
				handler.sendMessage(msg);
			}

			public void onCancel(Platform platform, int action) {
				errorShare(platform, action, null);
			}
		});
		qzone.share(sp);
	}

	public void shareQzoneWithText(String text) {
		shareQzone();
	}

	/**
	 * Only writes pt to the verbose log under the tag "ShareActivity:sign()".
	 */
	public void sign(String pt) {
		Log.v("ShareActivity:sign()", pt);
	}

	/**
	 * Chooses the failure text: a null throwable means cancel (share_cancel), the two WeChat
	 * exceptions both give wechat_client_inavailable, and anything else gives share_failed.
	 * Matching is by simple class name, so only exceptions with exactly those names take the
	 * WeChat branches.
	 */
	private void errorShare(Platform plat, int action, Throwable t) {

		if (t == null) {
			shareErrText = getString(MResource.getIdByName(getApplication(),
					"string", "share_cancel"));
		} else if ("WechatClientNotExistException".equals(t.getClass()
				.getSimpleName())) {
			shareErrText = getString(MResource.getIdByName(getApplication(),
					"string", "wechat_client_inavailable"));
		} else if ("WechatTimelineNotSupportedException".equals(t.getClass()
				.getSimpleName())) {
			shareErrText = getString(MResource.getIdByName(getApplication(),
					"string", "wechat_client_inavailable"));
		} else {
			shareErrText = getString(MResource.getIdByName(getApplication(),
					"string", "share_failed"));
		}

		// Posted only after shareErrText is assigned; being one field, a later error overwrites an
		// earlier one that the handler has not yet shown.
		Message msg = Message.obtain();
		msg.obj = "error";
		handler.sendMessage(msg);
	}

}
