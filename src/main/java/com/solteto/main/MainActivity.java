/*
 * Hosts the main web page in a WebView and gives it a JavaScript bridge object named "contact",
 * through which the page opens the other screens, starts sharing and starts the credit exchange
 * flow. onCreate first sends the user back to MySplash when no login result is held, because
 * several bridge methods read uid and username from MySplash.userMap. Back presses are handled in
 * two stages. onKeyDown moves the page history back and sets webBack. dispatchKeyEvent then
 * swallows the matching key-up, clears a one-shot flag set by another screen, or asks before
 * finishing. Network failures and JSON errors are shown as short toasts.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.solteto.packetsdk.DianZGroup;
import com.solteto.packetsdk.DzDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class MainActivity extends Activity {
	
	public TextView tv;
	
	/**
	 * Loaded once in onCreate and again each time the page calls localRefresh.
	 */
	public static String HOSTPAGE = "http://portal.example";

	private WebView webView = null;
	private MyWebChromeClient webChromeClient = null;
	/**
	 * Filled by openPage from the server reply and passed on as intent extras; being static, they
	 * keep their values between calls and across activity instances.
	 */
	public static String shareContent,shareTitle,shareUrl;
	public static String uid,username,appid;
	/**
	 * Holds the last credit value read by openDui; it stays "" until a reply arrives with a
	 * non-empty result.
	 */
	public  static String diamend = "";
	private boolean webBack = false;// 按下返回键时网页已后退，抬起时不再弹退出框
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// backToLogin starts MySplash and finishes this activity when userMap is null; returning
		// here skips the layout so nothing below runs without login data.
		if (MySplash.backToLogin(this))
			return;
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// 设置活动标题
		tv = (TextView)findViewById(R.id.txtTitle);
		tv.setText(getString(R.string.app_title));
		TextView back=(TextView)findViewById(R.id.txtBack);
		back.setVisibility(View.INVISIBLE);	
		// 主WEBKIT
		this.webView = (WebView) findViewById(R.id.wv);
		webView.loadUrl(HOSTPAGE);
		
		WebSettings setttings=webView.getSettings();
		setttings.setJavaScriptEnabled(true);
		setttings.setDefaultTextEncodingName("GBK");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();
		// The page calls the public methods of the javascript inner class as contact.openList(),
		// contact.openDui(url) and so on.
		webView.addJavascriptInterface(new javascript(), "contact");
		webView.setWebViewClient(new BaseWebViewClient());
		webChromeClient=new MyWebChromeClient();		
		
	}
	@Override
	public boolean onKeyDown(int keyCoder,KeyEvent event){
		// Only a back press with page history is consumed: the page steps back and webBack records
		// that the coming key-up belongs to this press. Any other key returns false so the event
		// is not consumed here.
		boolean bol = false;
		if(webView.canGoBack()&&keyCoder==KeyEvent.KEYCODE_BACK){
			webView.goBack();
			webBack = true;
			bol=true;
		}
		return bol;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Each flag below is set elsewhere by its own screen. The first one found set is cleared
		// and the event is swallowed by returning true, so that event never reaches the exit
		// dialog; only one flag is cleared per event.
		if(DuiActivity.isDui){
			DuiActivity.isDui = false;
		}else if(RankActivity.isRank){
			RankActivity.isRank = false;
		}else if(CreditDuiActivity.isCredit){
			CreditDuiActivity.isCredit = false;
		}else if(GuideActivity.isGuide){
			GuideActivity.isGuide = false;
		}else if(PromActivity.isProm){
			PromActivity.isProm = false;
		}else if(webBack && event.getAction() == KeyEvent.ACTION_UP){
			webBack = false;
		}else{
			int keyCode = event.getKeyCode();
			if(keyCode == KeyEvent.KEYCODE_BACK){
				// The dialog is built on key-up only, so one press gives one dialog; both the down
				// and up events still go on to super.
				if(event.getAction() == KeyEvent.ACTION_UP){
					DzDialog.Builder customBuilder = new DzDialog.Builder(this);
					customBuilder
					.setTitle(getString(R.string.tips))
					.setMessage(getString(R.string.logout_notice))
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							finish();
						}

					});

			Dialog dialog = customBuilder.create(getApplication(), R.layout.dialog);
			dialog.show();
				}
			}
			
		 return super.dispatchKeyEvent(event);
		}
		return true;
	}
	
	
	public class javascript {
		public void localRefresh(){
			runOnUiThread(new Runnable() {// 桥接方法在 JavaBridge 线程调用，WebView 只能在主线程用
				public void run() {
					webView.loadUrl(HOSTPAGE);
				}
			});
		}
	    public void openList() {
			Intent intent=new Intent();
			intent.setClass(MainActivity.this,DuiActivity.class);
			MainActivity.this.startActivity(intent);
		}
	    public void openRank(){
	    	Intent intent=new Intent();
	    	intent.setClass(MainActivity.this,RankActivity.class);
	    	MainActivity.this.startActivity(intent);
	    }
	    public void openNewer(){
	    	Intent intent=new Intent();
	    	intent.setClass(MainActivity.this,GuideActivity.class);
	    	MainActivity.this.startActivity(intent);
	    }
	    public void openProm(){
	    	Intent intent=new Intent();
	    	intent.setClass(MainActivity.this,PromActivity.class);
	    	MainActivity.this.startActivity(intent);
	    }

	    //分享
	    @SuppressLint("CommitPrefEdits")
	    public void openPage(){
	    	
	    	// Share text is cached in the private "test" preferences after the first server reply;
	    	// whether shareContent is present decides if the network is skipped.
	    	final SharedPreferences mySharedPreferences = getSharedPreferences("test", Activity.MODE_PRIVATE); 
	    	
	    	
	    	final Intent pageIntent=new Intent();
	    	pageIntent.setClass(MainActivity.this,DianZGroup.class);
	    	// MySplash opens this screen only after finding both uid and username keys in userMap.
	    	pageIntent.putExtra("uid", MySplash.userMap.get("uid").toString());
	    	pageIntent.putExtra("username", MySplash.userMap.get("username").toString());
	    	pageIntent.putExtra("appid", "102");
	    	if(mySharedPreferences.contains("shareContent")){ //判断是否存在
	    		pageIntent.putExtra("shareContent", mySharedPreferences.getString("shareContent", ""));
	    		pageIntent.putExtra("shareTitle", mySharedPreferences.getString("shareTitle", ""));
	    		pageIntent.putExtra("shareUrl", mySharedPreferences.getString("shareUrl", ""));
		    	MainActivity.this.startActivity(pageIntent);
	    	}else{
	    		String url = "http://share.example/newapi.php?tp=control/share_config&op=list_by_appid&pt=1&appid=102";
				HttpUtils httpUtils=new HttpUtils();
		    	httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						exceptionHandler(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> resInfo) {
						try {
							JSONObject jo = new JSONObject(resInfo.result);
							// Only the first entry whose type is "1" is used: its three fields go
							// into the static fields and the preferences, and the loop stops. With
							// no such entry nothing is saved, and the extras carry whatever the
							// static fields already held.
							if(jo != null && jo.has("status")){
								SharedPreferences.Editor editor = mySharedPreferences.edit();
								JSONArray ja = jo.getJSONArray("data");
								for(int i=0; i<ja.length(); i++){
									JSONObject d = (JSONObject)ja.get(i);
									if(d.getString("type").equals("1")){ 
										shareTitle = d.getString("title");
										shareContent = d.getString("content");
										shareUrl = d.getString("url");
										editor.putString("shareTitle", shareTitle);
										editor.putString("shareContent", shareContent);
										editor.putString("shareUrl", shareUrl);
										editor.commit();
										break;
									}
								}
								pageIntent.putExtra("shareContent", shareContent);
								pageIntent.putExtra("shareTitle", shareTitle);
								pageIntent.putExtra("shareUrl", shareUrl);
						    	MainActivity.this.startActivity(pageIntent);
							}
						} catch (JSONException e) {
							exceptionHandler(e.getMessage());
						}
					}
	    		});
	    	}
	    }
	    
	    /**
	     * Works in two steps. First it fetches the user's profile to learn the credit count. Then
	     * it loads a signed exchange URL into the hwv WebView, and only when that page finishes
	     * does CreditDuiActivity open with duiUrl.
	     */
	    public void openDui(final String duiUrl) {
	    	List<TransactionParam> params=new ArrayList<TransactionParam>();
	    	params.add(new TransactionParam("uid", MySplash.userMap.get("uid").toString()));
	    	params.add(new TransactionParam("username", MySplash.userMap.get("username").toString()));
	    	params.add(new TransactionParam("stamps", com.solteto.packetsdk.Core.getPhpStamp()));
			String params_str= TransactionCore.finalParams("profile?", params);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET,
					"http://portal.example/task/"+params_str,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							exceptionHandler(msg);
						}

						@SuppressLint("NewApi")
						@Override
						public void onSuccess(ResponseInfo<String> resInfo) {
							try {
								JSONObject object=new JSONObject(resInfo.result);
								String resultOb = object.getString("result");
								String credits = "0";
								// An empty result keeps credits at "0" and leaves diamend
								// unchanged.
								if (!Core.isEmpty(resultOb)) {
									JSONObject object2=new JSONObject(resultOb);
									credits = object2.getString("credit");
									diamend = credits;
								}
								String uid=MySplash.userMap.get("uid").toString();
								String appId="102",signKey="SIGN_SECRET_PLACEHOLDER";
								// The sign is the MD5 of appid, uid, credits and the key joined in
								// that order; for example appid 102, uid 7 and credits 30 hash the
								// string "102" + "7" + "30" + key.
								String url="http://exchange.example/index.php?tp=duihuan/webview&appid="+appId+"&uid="+uid+"&credits="+credits+"&sign="+Core.getMD5Str(appId+uid+credits+signKey);
								
								WebView hwv = (WebView) findViewById(R.id.hwv);
								hwv.loadUrl(url);
								// onPageFinished runs for each finished page load in hwv, and each
								// run starts CreditDuiActivity with the duiUrl captured by this
								// call.
								hwv.setWebViewClient(new WebViewClient(){
									 @Override
									 public void onPageFinished(WebView view, String url) {	    	
											Intent intent=new Intent();
											intent.setClass(MainActivity.this,CreditDuiActivity.class);
											intent.putExtra("navColor", "#635088");
											intent.putExtra("titleColor", "#ffffff");
											intent.putExtra("url",duiUrl);
											MainActivity.this.startActivity(intent);										 
									       super.onPageFinished(view, url);
									 }
								});	
							} catch (JSONException e) {
								e.printStackTrace();
								exceptionHandler(e.getMessage());
							}
						}
					});

		}

	    /**
	     * mHandler was created on the main thread together with the activity, so posting to it
	     * makes the page's wave() function run on the main thread.
	     */
	    public void clickOnAndroid() { 
			mHandler.post(new Runnable() { 
			public void run() { 
			webView.loadUrl("javascript:wave()");
			} 

			}); 
		} 

	}
	
	//msg handler---------------
		private Handler mHandler=new Handler();
		
		/**
		 * Shows msg as a short toast; the callers pass the HTTP failure message or the JSON
		 * exception message.
		 */
		private void exceptionHandler(final String msg){
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
}
