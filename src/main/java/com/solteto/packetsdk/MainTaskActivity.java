/*
 * Shows a task list page in the inherited WebView, picking the list URL from the intent's "type"
 * extra. The URL is stored in realHtmlUrl and loaded. Load errors switch the view to a page
 * bundled in the app's assets.
 */
package com.solteto.packetsdk;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 * 类描述：任务列表
 * 
 */
public class MainTaskActivity extends BaseHtmlProgressActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWebView();
	}

	public void setWebView() {
		this.realHtmlUrl = this.taskHtmlUrl();
		this.htmlWebView.loadUrl(realHtmlUrl);
		this.htmlWebView.setWebViewClient(new MyWebViewClient());
	}
	
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Replaces the page that failed to load with the bundled network error page.
			view.loadUrl("file:///android_asset/network_error.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads links inside this WebView instead of passing them to another app.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private String taskHtmlUrl() {
		// Default list (itemid=1), used when there are no extras or when "type" matches none of
		// the cases below.
		String url = Core.getNewApi() + "?tp=danbao/taskcenter&view=list&itemid=1&uid=" + DianZGroup.uid;

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			String taskStr = bundle.getString("type");
			// Example: type "play" selects itemid=6; "tuiguang", "zhuanfa" and "share" switch to
			// other endpoints, and "zhuanfa" carries no uid.
			if ("reg".equals(taskStr)) {
				url = Core.getNewApi() + "?tp=danbao/taskcenter&view=list&itemid=3&uid=" + DianZGroup.uid;
			} else if ("comment".equals(taskStr)) {
				url = Core.getNewApi() + "?tp=danbao/taskcenter&view=list&itemid=5&uid=" + DianZGroup.uid;
			} else if ("play".equals(taskStr)) {
				url = Core.getNewApi() + "?tp=danbao/taskcenter&view=list&itemid=6&uid=" + DianZGroup.uid;
			} else if ("recharge".equals(taskStr)) {
				url = Core.getNewApi() + "?tp=danbao/taskcenter&view=list&itemid=7&uid=" + DianZGroup.uid;
			} else if ("tuiguang".equals(taskStr)) {
				url = Core.getNewApi() + "?tp=control/tglist&op=list&uid=" + DianZGroup.uid;
			} else if ("zhuanfa".equals(taskStr)) {
				url = "http://www.taskhost.example/danbao.php?do=task_center_dz_zf_list";
			} else if ("share".equals(taskStr)) {
				url = "http://www.taskhost.example/danbao.php?do=task_center_dz_fx_list&uid=" + DianZGroup.uid;
			}
		}
		return url;
	}
}
