/*
 * Shows the sign-in task page in a WebView, either with a navigation bar offering share and back,
 * or bare, depending on whether the launching intent has extras. setWebView builds the URL from
 * Core.getNewApi() and DianZGroup.uid, keeps it in todaySignUrl for refreshes, and exposes
 * ContactPlugin to the page as contact. The page is reloaded on every resume.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class TodaySign extends ShareActivity {
	private WebView webView;
	private String todaySignUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Any extras, whatever they hold, select the navigation layout. Both layouts must contain
		// the webView id used by setWebView, which runs after either branch.
		if (bundle != null) {
			setContentView(MResource.getIdByName(getApplication(), "layout",
					"webview_with_nav"));
			TextView pageTitleTextView = (TextView) findViewById(MResource
					.getIdByName(getApplication(), "id", "username"));
			pageTitleTextView.setText(getString(MResource.getIdByName(
					getApplication(), "string", "today_cansign")));
			shareButton = (Button) findViewById(MResource.getIdByName(
					getApplication(), "id", "share"));
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// shoot is called before showShare, which is given the external-storage path
					// /danbao/save.png as the image to share.
					ScreenShot.shoot(TodaySign.this);
					showShare(false, "SinaWeibo",
							Environment.getExternalStorageDirectory()
									+ "/danbao/save.png");
				}
			});
			findViewById(
					MResource.getIdByName(getApplication(), "id", "back"))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TodaySign.this.finish();
						}
					});
		} else {
			setContentView(MResource.getIdByName(getApplication(), "layout",
					"webview_with_none"));
		}
		setWebView();
	}

	/**
	 * 设置webView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setWebView() {
		todaySignUrl = Core.getNewApi() + "?tp=danbao/taskcenter&view=list&type=sign&uid=" + DianZGroup.uid;
		webView = (WebView) findViewById(MResource.getIdByName(getApplication(), "id", "webView"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ContactPlugin(), "contact");
		webView.setWebViewClient(new BaseWebViewClient());
		webView.setWillNotCacheDrawing(true);
		webView.loadUrl(todaySignUrl);
	}

	@Override
	public void onResume() {
		webView.reload();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Page-script bridge: html5 and active both open ExTaskActivity with the same title and url
	 * extras, and showList passes its first argument as task_id to TaskinfoHtml.
	 */
	private final class ContactPlugin {

		/**
		 * 刷新
		 */
		public void localRefresh() {
			runOnUiThread(new Runnable() {// 桥接调用不在UI线程，WebView须在UI线程使用
				public void run() {
					// Loads todaySignUrl instead of calling reload, so it also leaves any page the
					// user navigated to.
					webView.loadUrl(todaySignUrl);
				}
			});
		}

		/**
		 * 弹出html5页面
		 */
		public void html5(String title, String url) {
			Intent intent = new Intent();
			intent.setClass(TodaySign.this, ExTaskActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title",  title);
			TodaySign.this.startActivity(intent);
		}

		public void showList(String typeString, String title) {
			Intent intent = new Intent();
			intent.setClass(TodaySign.this, TaskinfoHtml.class);
			intent.putExtra("task_id", typeString);
			intent.putExtra("title", title);
			TodaySign.this.startActivity(intent);
		}

		public void active(String title , String url) {
			Intent intent = new Intent();
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			intent.setClass(TodaySign.this, ExTaskActivity.class);
			TodaySign.this.startActivity(intent);
		}
	}

}
