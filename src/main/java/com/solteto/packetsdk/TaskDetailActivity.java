/*
 * Shows a task's detail page in a WebView and exposes a bridge object to the page's script under
 * the name contact. onCreate reads pt_id, type and title from the extras, builds the title suffix
 * from the type, and builds detailUrl from Core.getNewApi() plus task and user parameters before
 * loading it. onResume reloads the page each time the activity returns to the front. The bridge
 * lets page script reload the page, copy text, open a market listing, show a reward dialog, or
 * start DeliveryActivity or TaskComActivity with an image address and ids.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

public class TaskDetailActivity extends ShareActivity {
	private WebView webView;
	private String taskId, taskType;
	private String detailUrl;

	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout",
				"webview_with_nav"));
		Bundle b = this.getIntent().getExtras();

		// The pt_id extra becomes taskId. It is sent as taskid in detailUrl and as task_id by the
		// one-argument submit methods.
		taskId = b.getString("pt_id");
		taskType = b.getString("type");
		TextView pageTitleTextView = (TextView) findViewById(MResource
				.getIdByName(getApplication(), "id", "username"));
		// 设置页面标题
		if ("reg".equals(taskType)) {
			pageTitleTextView.setText(b.getString("title")
					+ getString(MResource.getIdByName(getApplication(),
							"string", "de_zhuche")));
		} else if ("comment".equals(taskType)) {
			pageTitleTextView.setText(b.getString("title")
					+ getString(MResource.getIdByName(getApplication(),
							"string", "de_pinlun")));
		} else if ("play".equals(taskType)) {
			pageTitleTextView.setText(b.getString("title")
					+ getString(MResource.getIdByName(getApplication(),
							"string", "de_shiwan")));
		} else if ("charge".equals(taskType)) {
			pageTitleTextView.setText(b.getString("title")
					+ getString(MResource.getIdByName(getApplication(),
							"string", "de_chongz")));
		}
		Core core = new Core(this);
		// The type goes out twice, as view and as ac. The appid pair is appended to the username
		// argument, so where it lands in the URL depends on Core.params.
		detailUrl = Core.getNewApi()+"?tp=danbao/taskdetail&view="
				+ taskType
				+ "&ac="+ taskType+"&taskid="
				+ taskId
				+ core.params(DianZGroup.uid, DianZGroup.username+"&appid="+Core.AppId);
		webView = (WebView) findViewById(MResource.getIdByName(
				getApplication(), "id", "webView"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Page script calls ContactPlugin's methods as contact.name(...).
		webView.addJavascriptInterface(new ContactPlugin(), "contact");

		webView.loadUrl(detailUrl);
		webView.setWebViewClient(new BaseWebViewClient());
		findViewById(MResource.getIdByName(getApplication(), "id", "back"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TaskDetailActivity.this.finish();
					}
				});
		findViewById(MResource.getIdByName(getApplication(), "id", "share"))
		.setVisibility(View.VISIBLE);
		findViewById(MResource.getIdByName(getApplication(), "id", "share"))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screenshot is taken before showShare, which is given the save.png path under
				// danbao on external storage.
				ScreenShot.shoot(TaskDetailActivity.this);
				showShare(false, "SinaWeibo", Environment.getExternalStorageDirectory()
						+ "/danbao/save.png");
			}
		});
	}

	@Override
	public void onResume() {
		// Reloading on each resume refreshes the task's state after the user returns from a
		// submission screen.
		webView.reload();
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	private final class ContactPlugin {
		/**
		 * 本地刷新
		 */
		public void localRefresh() {
			runOnUiThread(new Runnable() {// 桥接调用不在UI线程，WebView须在UI线程使用
				public void run() {
					webView.loadUrl(detailUrl);
				}
			});
		}

		/**
		 * 交稿
		 */
		public void jiaogao(String picUrl) {
			// The one-argument submit methods use this activity's taskId and send a type but no
			// pt_id. They differ from each other only in the type.
			Intent intent = new Intent();
			intent.putExtra("reg_pic", picUrl);// 传入图片原始地址
			intent.putExtra("task_id", taskId);
			intent.putExtra("uid", DianZGroup.uid);
			intent.putExtra("reg_cash", "");
			intent.putExtra("type", "reg");
			intent.setClass(TaskDetailActivity.this, DeliveryActivity.class);
			startActivity(intent);
		}

		/**
		 * 显示奖励对话框
		 */
		public void showToast(String msg) {
			ControlUtil.showRewardDialog(TaskDetailActivity.this, msg);
		}

		/**
		 * 复制评论到剪贴板
		 */
		public void showComment(String msg) {
			Core.copyToClipboard(TaskDetailActivity.this, msg);
			Toast.makeText(
					TaskDetailActivity.this,
					getString(MResource.getIdByName(getApplication(), "string",
							"pinlun_clip")), Toast.LENGTH_SHORT).show();
		}

		/**
		 * 去市场打开应用
		 */
		public void goMarket(String appPack, String marketPackage,
				String marketPackageName) {

			// When the market app is missing, the toast appends marketPackageName so the user
			// knows what to install.
			if (!Core.isAvilible(TaskDetailActivity.this, marketPackage)) {// 传入市场包名，列如com.tencent.android.qqdownloader
				Toast.makeText(
						TaskDetailActivity.this,
						getString(MResource.getIdByName(getApplication(),
								"string", "please_install"))
								+ ":" + marketPackageName, Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				// The intent is not bound to marketPackage, so any installed handler of market:
				// URIs may open it.
				String str = "market://details?id=" + appPack;// 目标应用的包名
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(str));
				startActivity(intent);
			}
		}

		/**
		 * 交稿评论
		 */
		public void jiaogao(String picUrl, String TaskId, String pt_id,
				String lang) {
			// This overload takes the task id and pt_id from the page and also forwards lang.
			// TaskComActivity encodes pt_id into its submit URL as ptname.
			Intent intent = new Intent();
			intent.putExtra("reg_pic", picUrl);// 传入图片原始地址
			intent.putExtra("task_id", TaskId);
			intent.putExtra("uid", DianZGroup.uid);
			intent.putExtra("reg_cash", "");
			intent.putExtra("pt_id", pt_id);
			intent.putExtra("lang", lang);
			intent.setClass(TaskDetailActivity.this, TaskComActivity.class);
			startActivity(intent);
		}

		public void jiaogao_play(String picUrl) {
			Intent intent = new Intent();
			intent.putExtra("reg_pic", picUrl);// 传入图片原始地址
			intent.putExtra("task_id", taskId);
			intent.putExtra("uid", DianZGroup.uid);
			intent.putExtra("reg_cash", "");
			intent.putExtra("type", "play");
			intent.setClass(TaskDetailActivity.this, DeliveryActivity.class);
			startActivity(intent);
		}

		public void jiaogao_charge(String picUrl) {
			Intent intent = new Intent();
			intent.putExtra("reg_pic", picUrl);// 传入图片原始地址
			intent.putExtra("task_id", taskId);
			intent.putExtra("uid", DianZGroup.uid);
			intent.putExtra("reg_cash", "");
			intent.putExtra("type", "charge");
			intent.setClass(TaskDetailActivity.this, DeliveryActivity.class);
			startActivity(intent);
		}
	}
}
