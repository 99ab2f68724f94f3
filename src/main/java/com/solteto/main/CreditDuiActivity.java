/*
 * Shows a web page under a custom title bar. onCreate reads the url, titleColor and navColor
 * extras from the starting intent, colors the bar with them, and loads the url in a WebView with
 * JavaScript on and a BaseWebViewClient, so links open in the same view. The hardware back key
 * closes the screen and sets the static isCredit flag, while the on-screen back view closes it
 * without setting the flag.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.solteto.android.R;
import com.solteto.packetsdk.BaseWebViewClient;

/**
 * 积分兑换页面
 *
 */
public class CreditDuiActivity extends Activity {
	/**
	 * Static, so it outlives this activity; only the hardware back key sets it, and nothing here
	 * resets it.
	 */
	public static boolean isCredit = false;
	private WebView webView = null;
	private MyWebChromeClient webChromeClient = null;
	public TextView tv;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since a window feature cannot be requested once content
		// is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Bundle bundle = getIntent().getExtras();
		tv = (TextView) findViewById(R.id.txtTitle);
		tv.setText("兑换");
		// The extras bundle must exist and hold colors Color.parseColor accepts, such as #RRGGBB;
		// otherwise this line throws.
		tv.setTextColor(Color.parseColor(bundle.getString("titleColor")));
		// 导航栏颜色
		((View) tv.getParent()).setBackgroundColor(Color.parseColor(bundle
				.getString("navColor")));
		findViewById(R.id.txtBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("GBK");
		webView.setWebViewClient(new BaseWebViewClient());
		webChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(webChromeClient);
		webView.loadUrl(bundle.getString("url"));
	}

	// 监听键盘点击事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isCredit = true;
			finish();
			return true;
		}
		return false;
	}
}
