/*
 * Shows the beginner tutorial page in a WebView with JavaScript enabled and exposes ContactPlugin
 * to it as "contact", so the page can reload itself through localRefresh. Unlike DuiActivity, it
 * builds its views without checking MySplash first. Closing works the same way: the back key sets
 * isGuide and finishes the activity.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.Core.Core;
import com.solteto.android.R;
import com.solteto.packetsdk.BaseWebViewClient;

@SuppressLint("JavascriptInterface")
public class GuideActivity extends Activity {
	private WebView webView = null;
	private MyWebChromeClient webChromeClient = null;

	private Core core;
	private Handler mHandler;

	public static String uid;
	public static String shareUrl;
	public static String shareTitle;
	public static String shareContent;
	public static String appid;
	public static String username;
	public static String diamend = "";
	/**
	 * Set to true when the back key closes this screen; nothing here resets it.
	 */
	public static boolean isGuide = false;
	public TextView tv;

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tv = (TextView) findViewById(R.id.txtTitle);
		tv.setText("新手教程");
		TextView txtBack = (TextView) findViewById(R.id.txtBack);
		txtBack.setOnClickListener(new View.OnClickListener() {
			// The title bar's back text closes the screen without setting isGuide.
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wv);
		webView.loadUrl(MainActivity.HOSTPAGE + "/home/newer");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.getSettings().setDefaultTextEncodingName("GBK");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();

		// JSInterface(联系plugin接口)
		webView.addJavascriptInterface(new ContactPlugin(), "contact");
		webView.setWebViewClient(new BaseWebViewClient());
		webChromeClient = new MyWebChromeClient();
	}

	// 获取JavasScript返回值 使用addJavascriptInterface注入指定对象
	private final class ContactPlugin {
		// 本地界面刷新
		public void localRefresh() {
			// Reloads the same tutorial URL that onCreate loads.
			webView.loadUrl(MainActivity.HOSTPAGE + "/home/newer");
		}
	}

	// 监听键盘点击事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Consumes the back key after setting isGuide; other keys return false as unhandled.
			isGuide = true;
			finish();

			break;

		default:
			return false;
		}

		return true;
	};

	private void exceptionHandler(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
