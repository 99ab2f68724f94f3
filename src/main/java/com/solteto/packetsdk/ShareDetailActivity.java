/*
 * Shows a task's detail page in a WebView, with a URL built from the task id, uid, IMEI and app
 * id, and exposes a "contact" JavaScript object through which the page copies text, shows toasts
 * and starts shares. The nav share button takes a screenshot and opens the inherited share dialog
 * with save.png. The page reloads on each resume.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

public class ShareDetailActivity extends ShareNewActivity{
	
	private String taskType;
	private String taskId;
	private String title;
	private String detailUrl;
	private WebView webView;
	private Core core;
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "webview_with_nav"));

		// The launching intent must carry extras with taskId and title; without extras b is null
		// and onCreate throws.
		Bundle b = this.getIntent().getExtras();
		taskId = b.getString("taskId");
		title = b.getString("title");
		
		TextView pageTitleTextView = (TextView)findViewById(MResource.getIdByName(getApplication(), "id", "username"));
		pageTitleTextView.setText(title);
		
		core = new Core(this);
		// For example, taskId 42 gives
		// ...?tp=danbao/share&op=detail&taskid=42&uid=...&imei=...&appid=..., with values joined
		// in as plain strings.
		detailUrl = Core.getNewApi()+"?tp=danbao/share&op=detail&taskid="+taskId+"&uid="+DianZGroup.uid+"&imei="+core.getIMEI()+"&appid="+Core.AppId;
		
		webView = (WebView)findViewById(MResource.getIdByName(getApplication(), "id", "webView"));
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript is enabled first so the page can call the contact object's methods.
		webView.addJavascriptInterface(new ContactPlugin(), "contact");
		webView.loadUrl(detailUrl);
        webView.setWebViewClient(new BaseWebViewClient());
        
        findViewById(MResource.getIdByName(getApplication(), "id", "back")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareDetailActivity.this.finish();
			}
		});
        
    findViewById(MResource.getIdByName(getApplication(), "id", "share")).setVisibility(View.VISIBLE);
    findViewById(MResource.getIdByName(getApplication(), "id", "share")).setOnClickListener(new View.OnClickListener() {
	      	@Override
	      	public void onClick(View v) {
	      		// The screenshot step runs before showShare, which is handed the save.png path on
	      		// external storage.
	      		ScreenShot.shoot(ShareDetailActivity.this);
	      		showShare(false, "SinaWeibo", Environment.getExternalStorageDirectory()+"/danbao/save.png", taskId, "","",getString(MResource.getIdByName(getApplication(), "string", "title")));

	      	}
	    });
	}
	
	@Override
	public void onResume() {
		// Also runs on the first resume right after onCreate, and refreshes the page after
		// returning from a share app.
		webView.reload();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// Exposed to the page's JavaScript as "contact"
	private final class ContactPlugin {
        public void clipboard(String text) {
            Core.copyToClipboard(ShareDetailActivity.this, text);
			Toast.makeText(ShareDetailActivity.this, getString(MResource.getIdByName(getApplication(), "string", "copy_clip")), Toast.LENGTH_SHORT).show();
        }
        
        /**
         * pt_id picks the target: "1" Moments, "2" WeChat, "3" the Sina Weibo dialog with no local
         * image, "4" QZone, "5" QQ; any other value does nothing and a null pt_id throws
         * NullPointerException.
         */
        public void share(final String pt_id, final String pt_name, String text, String taskId, String url, String pic, String title) {
        	if(pt_id.equals("1")){
        		shareWechatMomentsWithText(text, taskId, url, pic, title);
        	}else if(pt_id.equals("2")){
        		shareWechatWithText(text, taskId, url, pic, title);
        	}else if(pt_id.equals("3")){
        		showShareWithText(false, "SinaWeibo", "", text, taskId, url, pic, title);
        	}else if(pt_id.equals("4")){
        		shareQzoneWithText(text, taskId, url, pic, title); 
        	}else if(pt_id.equals("5")){
        		shareQQWithText(text, taskId, url, pic, title);
        	}		
        }
        
        /**
         * Shown through ControlUtil's toast dialog rather than Toast.
         */
        public void toast(String msg) {
        	ControlUtil.showToastDialog(getApplication(), ShareDetailActivity.this, msg, null);
        }
    }

	

}
