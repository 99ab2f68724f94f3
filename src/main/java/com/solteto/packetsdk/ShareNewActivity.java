/*
 * Shares a link with a title, image and text to social platforms through ShareSDK, either through
 * the OnekeyShare dialog or directly to Wechat, Wechat Moments, QQ or QZone, and reports each
 * outcome through one Handler. The share text lives in MyUrlString. onCreate loads it from the
 * share_content resource, and every *WithText method overwrites it before delegating, so the last
 * text set is reused by later plain calls. On success, each listener posts a Message whose obj is
 * the platform name, with the token under "taskId". Failure or cancel goes through errorShare,
 * which stores a text in shareErrText and posts "error". handler then turns the platform name into
 * a share code for Core.registerShare, or shows the stored error text.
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

public class ShareNewActivity extends Activity{

	
	/**
	 * Share body text, despite the name. It starts empty, is replaced in onCreate, and is
	 * overwritten by each *WithText call. Nothing resets it, so a plain shareWechat_sign or
	 * shareQzone after a WithText call sends that earlier text.
	 */
	public String MyUrlString="";
	public Button shareButton;
	
	/**
	 * Written only by errorShare just before it posts "error", and read when handler processes
	 * that message. It stays null until the first failure or cancel.
	 */
	public String shareErrText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The resource is resolved by type and name through MResource rather than through a
		// generated R constant.
		this.MyUrlString = this.getResources().getString(MResource.getIdByName(this.getApplication(),"string","share_content"));
		Log.v("default------1------",this.MyUrlString);
	}

	/**
	 * 分享功能
	 *
	 * @param silent          是否直接分享
	 * @param platform        平台名称
	 * @param imgPath         本地图片路径
	 * @param redPacketToken  任务id
	 * @param url             分享的链接url
	 * @param pic             分享的图片url
	 * @param title           分享的标题
	 */
	public void showShare(boolean silent,String platform,String imgPath,String redPacketToken,String url,String pic,String title) {
		Log.v("default------4------",this.MyUrlString);
		// One url feeds the title link, link and site url, and the title is reused for the
		// notification, venue name and venue description.
		OnekeyShare oks = new OnekeyShare();

		oks.setNotification(MResource.getIdByName(this.getApplication(),"drawable","ic_launcher"), title);
		oks.setTitle(title);
		oks.setTitleUrl(url);

		oks.setText(this.MyUrlString);

		//只是本地图片才走这。
		if (!"".equals(imgPath))
			oks.setImagePath(imgPath);

		// The image url is set even when a local path was set just above. An imgPath of "" skips
		// setImagePath, but a null imgPath is not equal to "" and is passed on.
		oks.setImageUrl(pic);
		oks.setUrl(url);

		oks.setSiteUrl(url);
		oks.setVenueName(title);
		oks.setVenueDescription(title);

		// 是否直接分享

		oks.setSilent(silent);

		// A null platform leaves the platform unset, so the choice is left to OnekeyShare.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		// 在自动授权时禁用SSO方式
		oks.disableSSOWhenAuthorize();
		// 通过回调捕获快捷分享的处理结果
		oks.setCallback(new PlatformActionListener() {
			// The registration is posted to handler rather than done here, so it runs on the
			// thread that handler is bound to.
			public void onComplete(Platform platform, int action,HashMap<String, Object> res) {
                Message message=Message.obtain();
                message.obj=platform.getName();
                Bundle bundle=new Bundle();
                bundle.putString("taskId",redPacketToken);
                message.setData(bundle);
                handler.sendMessage(message);
			}

			// The throwable is passed on because errorShare picks the message from its class name.
			public void onError(Platform platform, int action, Throwable t) {
                t.printStackTrace();
                errorShare(platform,action,t);
           			}

			public void onCancel(Platform platform, int action) {
                errorShare(platform,action,null);

			}
		});

		oks.show(this);
	}


    /**
     * Overwrites MyUrlString first, so the setText in showShare sends share_content. The new text
     * stays in place after this call.
     */
    public void showShareWithText(boolean silent,String platform,String imgPath,String share_content,String redPacketToken,String url,String pic,String title) {
        this.MyUrlString = share_content;
        showShare(silent, platform,imgPath,redPacketToken,url,pic,title);
    }

	//微信好友分享
	public void shareWechat_sign(String redPacketToken,String url,String pic,String title){
		// Of the shown share paths, only this Wechat one catches exceptions raised while building
		// or starting the share, and it shows the exception message in a toast.
		try {
				Wechat.ShareParams wechatsp = new Wechat.ShareParams();
				wechatsp.title = title;
				wechatsp.shareType=4;
				wechatsp.url = url;
				wechatsp.text = this.MyUrlString;
				wechatsp.imageUrl =pic;
				Platform wechat= ShareSDK.getPlatform(this,Wechat.NAME);
				wechat.setPlatformActionListener(new PlatformActionListener() {
					public void onError(Platform platform, int i, Throwable t) {
                        t.printStackTrace();
                        errorShare(platform,i,t);
					}
					public void onComplete(Platform platform, int i,HashMap<String, Object> stringObjectHashMap) {
                        Message message=Message.obtain();
                        message.obj=platform.getName();
                        Bundle bundle=new Bundle();
                        bundle.putString("taskId",redPacketToken);
                        message.setData(bundle);
                        handler.sendMessage(message);
					}


					public void onCancel(Platform platform, int i) {
                        errorShare(platform,i,null);
					}
				});
				wechat.share(wechatsp);
		}catch (Exception e){
			Toast.makeText(this, e.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}

    public void shareWechatWithText(String share_content,String redPacketToken,String url,String pic,String title) {
        this.MyUrlString = share_content;
        shareWechat_sign(redPacketToken,url,pic,title);
    }

	//微信朋友圈分享
	public void shareWechatMoments_sign(String redPacketToken,String url,String pic,String title){
        // Same fields as the Wechat path, but without a try block, so an exception thrown here
        // reaches the caller.
        WechatMoments.ShareParams wechatmsp = new WechatMoments.ShareParams();
		wechatmsp.title = title;
		wechatmsp.shareType=4;
		wechatmsp.url = url;
		wechatmsp.text = this.MyUrlString;
		wechatmsp.imageUrl =pic;
		Platform wechatMoments = ShareSDK.getPlatform(this,WechatMoments.NAME);
		wechatMoments.setPlatformActionListener(new PlatformActionListener() {
			public void onError(Platform platform, int i, Throwable t) {
                t.printStackTrace();
                errorShare(platform,i,t);
			}
			public void onComplete(Platform platform, int i,HashMap<String, Object> stringObjectHashMap) {
                Message message=Message.obtain();
                message.obj=platform.getName();
                Bundle bundle=new Bundle();
                bundle.putString("taskId",redPacketToken);
                message.setData(bundle);
                handler.sendMessage(message);
			}

			public void onCancel(Platform platform, int i) {
                errorShare(platform,i,null);
			}
		});
		wechatMoments.share(wechatmsp);
	}

    public void shareWechatMomentsWithText(String share_content,String redPacketToken,String url,String pic,String title) {
        this.MyUrlString = share_content;
        shareWechatMoments_sign(redPacketToken,url,pic,title);
    }

	//QQ
	public void shareQQWithText(String share_content,final String redPacketToken,String url,String pic,String title){
        // QQ has no variant without text, so the text is always set from share_content here.
        this.MyUrlString = share_content;
		Platform qq = ShareSDK.getPlatform(this,QQ.NAME);
		QQ.ShareParams sp =new QQ.ShareParams();
		sp.title = title;
		sp.titleUrl = url; // 标题的超链接
		sp.text = this.MyUrlString;
		sp.imageUrl =pic;
		qq.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
                errorShare(arg0,arg1,arg2);
			}

			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                Message message=Message.obtain();
                message.obj=arg0.getName();
                Bundle bundle=new Bundle();
                bundle.putString("taskId",redPacketToken);
                message.setData(bundle);
                handler.sendMessage(message);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
                errorShare(arg0,arg1,null);
			}
		});
		qq.share(sp);
	}

	//QZONE
	public void shareQzone(String redPacketToken,String url,String pic,String title){
		Platform qzone = ShareSDK.getPlatform(this,QZone.NAME);
		QZone.ShareParams sp =new QZone.ShareParams();
		sp.title = title;
		sp.titleUrl = url; // 标题的超链接
		// Uses whatever MyUrlString holds at call time. The comment and site fields both take the
		// title, and siteUrl takes the same url as titleUrl.
		sp.text = this.MyUrlString;
		sp.imageUrl = pic;
		sp.comment = title;
		sp.site = title;
		sp.siteUrl = url;
		qzone.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
                errorShare(arg0,arg1,arg2);
			}

			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                Message message=Message.obtain();
                message.obj=arg0.getName();
                Bundle bundle=new Bundle();
                bundle.putString("taskId",redPacketToken);
                message.setData(bundle);
                handler.sendMessage(message);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
                errorShare(arg0,arg1,null);
			}
		});
		qzone.share(sp);
	}

    public void shareQzoneWithText(String share_content,String redPacketToken,String url,String pic,String title) {
        this.MyUrlString = share_content;
        shareQzone(redPacketToken,url,pic,title);
    }


	public void sign(String ss){
		Log.v("ShareActivity:sign()", ss);
	}

    @SuppressLint("HandlerLeak")
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Names map to share codes: WechatMoments 1, Wechat 2, SinaWeibo 3, QZone 4, QQ 5. The
            // "error" posted by errorShare shows shareErrText. obj must be a String or the cast
            // throws.
            String platformName=(String)msg.obj;
            // Messages from errorShare carry no data. getData then returns an empty Bundle, so the
            // token is null, and only the "error" branch can match. A platform name not in the
            // list does nothing.
            String redPacketToken=msg.getData().getString("taskId");
            if("WechatMoments".equals(platformName)) {
                Core.registerShare(ShareNewActivity.this,redPacketToken, "1");
            } else if("Wechat".equals(platformName)) {
                Core.registerShare(ShareNewActivity.this,redPacketToken, "2");
            } else if("SinaWeibo".equals(platformName)) {
                Core.registerShare(ShareNewActivity.this,redPacketToken, "3");
            } else if("QZone".equals(platformName)) {
                Core.registerShare(ShareNewActivity.this,redPacketToken, "4");
            } else if("QQ".equals(platformName)) {
                Core.registerShare(ShareNewActivity.this,redPacketToken, "5");
            } else if("error".equals(platformName) && !Core.isEmpty(shareErrText)) {
                Toast.makeText(ShareNewActivity.this, shareErrText, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shared failure path. A null throwable means the user cancelled. The chosen text is stored
     * in shareErrText, and handler shows it on the "error" message.
     */
    private void errorShare(Platform platform,int i,Throwable t){
        if(null ==t){
            shareErrText=getString(MResource.getIdByName(this.getApplication(),"string","share_cancel"));
        }else{
            // Matching is on the simple class name, so both Wechat client exceptions map to the
            // same wechat_client_inavailable text. A throwable of any other class name, including
            // a differently named subclass, gets share_failed.
            if("WechatClientNotExistException".equals(t.getClass().getSimpleName())) {
                shareErrText=getString(MResource.getIdByName(this.getApplication(),"string","wechat_client_inavailable"));
            }else if("WechatTimelineNotSupportedException".equals(t.getClass().getSimpleName())){
                shareErrText=getString(MResource.getIdByName(this.getApplication(),"string","wechat_client_inavailable"));
            }else{
                shareErrText=getString(MResource.getIdByName(this.getApplication(),"string","share_failed"));
            }
        }
        // The message has no data bundle, and obj "error" selects the toast branch. If two
        // failures are posted before handling, both toasts show the later shareErrText.
        Message message=Message.obtain();
        message.obj="error";
        handler.sendMessage(message);
    }
}
