/*
 * Shows the exchange screen. onCreate loads the exchange list page into a WebView and exposes
 * ContactPlugin to its JavaScript as "contact". When the page calls openDui, the plugin fetches
 * the user's credit with a token-signed request. It builds a signed exchange URL from the app id,
 * uid and credit and loads it in a second WebView, hwv. When that page finishes, it starts
 * CreditDuiActivity with the URL the page passed in. The user's identity comes from
 * MySplash.userMap, and the static diamend keeps the last credit read.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.Core.Core;
import com.solteto.Core.TransactionCore;
import com.solteto.android.R;
import com.solteto.entiy.TransactionParam;
import com.solteto.packetsdk.BaseWebViewClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class DuiActivity extends Activity {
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
	/**
	 * Static, so the last credit read survives across instances of this screen; it starts as "".
	 */
	public static String diamend = "";
	/**
	 * Set to true when the back key closes this screen; nothing here resets it.
	 */
	public static boolean isDui = false;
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
		// When MySplash.backToLogin(this) returns true, onCreate stops here, so none of the views
		// below are set up.
		if (MySplash.backToLogin(this))
			return;
		// Android requires window features to be requested before setContentView, or it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tv = (TextView) findViewById(R.id.txtTitle);
		tv.setText("兑换");
		TextView txtBack = (TextView) findViewById(R.id.txtBack);
		txtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wv);
		webView.loadUrl(MainActivity.HOSTPAGE + "/home/exchlist");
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
			runOnUiThread(new Runnable() {// 桥接方法在 JavaBridge 线程调用，WebView 只能在主线程用
				public void run() {
					webView.loadUrl(MainActivity.HOSTPAGE + "/home/exchlist");
				}
			});
		}
		
		
		
		//兑换
		public void openDui(final String duiUrl) {
			List<TransactionParam> transactionParamList;
			
			transactionParamList = new ArrayList<TransactionParam>();
			// MySplash.userMap must hold "uid" and "username", or toString throws
			// NullPointerException.
			transactionParamList.add(new TransactionParam("uid", MySplash.userMap
					.get("uid").toString()));
			transactionParamList.add(new TransactionParam("username",

			MySplash.userMap.get("username").toString()));

			// The order uid, username, stamps fixes the joined string that both the query and the
			// token use.
			transactionParamList.add(new TransactionParam("stamps",
					com.solteto.packetsdk.Core.getPhpStamp()));

			// Yields "profile?uid=..&username=..&stamps=..&token=<md5>", which is appended to the
			// task server path.
			String transactionUrl = TransactionCore.finalParams("profile?",
					transactionParamList);
			HttpUtils httpUtilsP = new HttpUtils();
			httpUtilsP.send(HttpRequest.HttpMethod.GET, "http://tasks.example/task/"
					+ transactionUrl,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							exceptionHandler(arg1);
						}

						@SuppressLint("NewApi")
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							try {
								JSONObject root = new JSONObject(
										responseInfo.result);
								// The response must carry a "result" string holding a JSON object
								// with "credit"; if result is empty, credits stays "0", and a
								// missing key throws JSONException, handled below.
								String resultOb = root.getString("result");
								String credits = "0";
								if (!Core.isEmpty(resultOb)) {

									JSONObject oj = new JSONObject(resultOb);
									diamend = oj.getString("credit");
									credits = diamend;

								}
								// These locals shadow the static uid and appid fields, which stay
								// unset.
								String uid = MySplash.userMap.get("uid")
										.toString();
								String appid = "YOUR_APP_ID";

								String key = "YOUR_SIGN_KEY";
								// The sign is the MD5 of appid, uid, credits and key joined with
								// no separators; uid "7" with credits "120" hashes appid + "7" +
								// "120" + key.
								String finalUrl = Core
										.getMD5Str(appid + uid + credits + key);

								String url = "http://exchange.example/index.php?tp=duihuan/webview&appid="
										+ appid
										+ "&uid="
										+ uid
										+ "&credits="
										+ credits + "&sign=" + finalUrl;

								WebView hwv = (WebView) findViewById(R.id.hwv);
								hwv.loadUrl(url);
								// Each finished page in hwv starts CreditDuiActivity with fixed
								// nav and title colors and the duiUrl from the page script, not
								// the signed URL.
								hwv.setWebViewClient(new WebViewClient() {
									public void onPageFinished(WebView view,
											String url) {
										Intent intent = new Intent();
										intent.setClass(DuiActivity.this,
												CreditDuiActivity.class);
										intent.putExtra("navColor", "#635088");
										intent.putExtra("titleColor", "#ffffff");
										intent.putExtra("url", duiUrl);
										startActivity(intent);

										super.onPageFinished(view, url);
									};
								});
							} catch (JSONException e) {

								e.printStackTrace();
								exceptionHandler(e.getMessage());
							}
						}
					});
		
		
		}
		
		
	}

	// 监听键盘点击事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// The back key sets isDui, finishes and returns true to consume the event; other keys
		// return false as unhandled.
		case KeyEvent.KEYCODE_BACK:
			isDui = true;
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
