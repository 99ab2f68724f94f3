/*
 * Shows one server-rendered task list in a WebView and lets the page's script open native screens.
 * onCreate builds the list URL from the type and subtype extras plus Core.AppId and
 * DianZGroup.uid, stores it in url and loads it. ContactPlugin is exposed to the page as contact
 * and reuses url when asked to refresh.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class TaskListActivity extends Activity {
	public WebView htmlWebView;
	private String url;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout",
				"comment_list"));
		htmlWebView = (WebView) findViewById(MResource.getIdByName(
				getApplication(), "id", "webView"));
		htmlWebView.getSettings().setJavaScriptEnabled(true);
		htmlWebView.setWebViewClient(new BaseWebViewClient());
		htmlWebView.addJavascriptInterface(new ContactPlugin(), "contact");
		// getExtras is used without a null check, so this activity needs an intent with extras, as
		// TaskGroupActivity supplies; a missing key reads as 0.
		Bundle bundle = getIntent().getExtras();
		int strType = bundle.getInt("type");
		int strSubtype = bundle.getInt("subtype");
		url = "http://tasks.example/index.php?tp=danbao/taskcenter&appid="
				+ Core.AppId + "&type=" + strType + "&uid=" + DianZGroup.uid
				+ "&subtype=" + strSubtype;
		htmlWebView.loadUrl(url);

	}

	/**
	 * Its methods are called by page script and start activities with the task data the page
	 * passes in.
	 */
	private final class ContactPlugin {

		public void showList(String task_id, String task_title) {
			Intent intent = new Intent();
			intent.setClass(TaskListActivity.this, TaskinfoHtml.class);
			intent.putExtra("task_id", task_id);
			intent.putExtra("title", task_title);
			startActivity(intent);
		}

		public void active(String title, String url) {
			Intent intent = new Intent();
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			intent.setClass(TaskListActivity.this, ExTaskActivity.class);
			startActivity(intent);
		}

		/**
		 * view selects the screen: comment and prom both open TaskDetailActivity and differ only
		 * in the type extra, while share opens ShareDetailActivity without one. taskid is sent
		 * under both pt_id and taskId.
		 */
		public void showListDetail(String taskid, String title, String pkg,
				String view) {
			Intent intent = new Intent();
			intent.putExtra("pt_id", taskid);
			intent.putExtra("title", title);
			intent.putExtra("taskId", taskid);

			if (view.equals("comment")) {
				intent.putExtra("type", "comment");
				intent.setClass(TaskListActivity.this, TaskDetailActivity.class);
			} else if (view.equals("share")) {
				intent.setClass(TaskListActivity.this, ShareDetailActivity.class);
			} else if (view.equals("prom")) {
				intent.putExtra("type", "prom");
				intent.setClass(TaskListActivity.this, TaskDetailActivity.class);
			}

			startActivity(intent);
		}

		/**
		 * 弹出toast
		 */
		public void showToast(String content) {
			ControlUtil.showRewardDialog(TaskListActivity.this, content);
		}

		/**
		 * 刷新页面
		 */
		public void localRefresh() {
			runOnUiThread(new Runnable() {// 桥接调用不在UI线程，WebView须在UI线程使用
				public void run() {
					// Reuses the URL built in onCreate, so the refresh keeps the same type,
					// subtype and user.
					htmlWebView.loadUrl(url);
				}
			});
		}

	}

}
