/*
 * A WebViewClient that keeps every link in the same WebView and replaces a failed page with a
 * bundled error page.
 */
package com.solteto.packetsdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * 名称，网页客户端：链接在同一WebView中打开，加载失败显示本地错误页
 * 类型，被继承
 */
public class BaseWebViewClient extends WebViewClient {

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		view.loadUrl("file:///android_asset/network_error.html");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the WebView that this code handled the URL, after loading it in the
		// same view.
		view.loadUrl(url);
		return true;
	}
}
