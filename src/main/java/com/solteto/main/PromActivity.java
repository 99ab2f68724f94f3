/*
 * Shows the signed-in user's invite page in a WebView and exposes a JavaScript bridge named
 * "contact" through which the page can copy a link or reload itself. onCreate first asks
 * MySplash.backToLogin whether to bail out, then reads uid and username from MySplash.userMap into
 * static fields. The bridge's reload builds the page URL again from those same static fields.
 * Pressing the back key sets the static isProm flag before closing.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.Core.Core;
import com.solteto.android.R;

/**
 * 推广链接
 *
 */
@SuppressLint("JavascriptInterface")
public class PromActivity extends Activity {

	private WebView webView = null;
	private MyWebChromeClient webChromeClient = null;
	public TextView tv;
	public static String diamend = "";
	public static boolean isProm = false;
	public static String username;
	public static String uid;
	public  static String appid;
	public  static String shareTitle;
	public  static String shareContent;
	public  static String shareUrl;
	
	private Core core;
	private Handler mHandler;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this returns true the method stops before setContentView, so none of the views
		// below are set up.
		if (MySplash.backToLogin(this))
			return;
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.main);

		tv = (TextView) findViewById(R.id.txtTitle);
		tv.setText("推广链接");
		TextView txtBack = (TextView) findViewById(R.id.txtBack);
		txtBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.wv);
		 // 需要参数uid，username
		uid = MySplash.userMap.get("uid").toString();
		username = MySplash.userMap.get("username").toString();
        // Only username is URL-encoded, since it may hold spaces or non-ASCII text; for example "a
        // b" becomes "a%20b", while uid goes in as is.
        webView.loadUrl(MainActivity.HOSTPAGE + "/home/invite?uid=" + uid + "&username=" + Uri.encode(username));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// GBK is used only when the page itself declares no charset.
		webSettings.setDefaultTextEncodingName("GBK");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();
		// The page calls contact.copypromurl(url) or contact.localRefresh() through this object.
		webView.addJavascriptInterface(new javascript(), "contact");
		webChromeClient = new MyWebChromeClient();
	}

	public class javascript {
		public void copypromurl(String url) {
			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Replaces whatever the clipboard held with the given url.
			cmb.setText(url);
			Toast.makeText(PromActivity.this, "复制到剪切板", Toast.LENGTH_SHORT).show();
		}
		public void localRefresh() {
			runOnUiThread(new Runnable() {// 桥接方法在 JavaBridge 线程调用，WebView 只能在主线程用
				public void run() {
					// Builds the same URL as onCreate, using the static uid and username.
					webView.loadUrl(MainActivity.HOSTPAGE + "/home/invite?uid=" + uid + "&username=" + Uri.encode(username));
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {

		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			// isProm is static, so it stays set after this activity is gone.
			isProm = true;
			finish();
			// Returning true marks the key as handled, so the default back handling does not run.
			return true;
		}

		return false;
	}

	private void exceptionHandler(String exception) {
		Toast.makeText(PromActivity.this, exception, Toast.LENGTH_SHORT).show();
	}
}
