/*
 * Shows ranking pages in a WebView under three tabs, each loading its own path under
 * MainActivity.HOSTPAGE and marking itself with its own image. onCreate sets the layout and hides
 * the share button. It then calls initView to find the tab views by resource name and register
 * this activity as their click listener. After that it loads the first ranking page and registers
 * a "contact" bridge for the page's JavaScript. onClick matches the tapped view's id against the
 * same names, swaps the page and moves the marker. Pressing the back key sets the static isRank
 * flag before closing.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.Core.Core;
import com.solteto.android.R;
import com.solteto.packetsdk.BaseWebViewClient;
import com.solteto.packetsdk.MResource;

/**
 * 排行榜
 *
 */
@SuppressLint("JavascriptInterface")
public class RankActivity extends Activity implements OnClickListener {

	private WebView webView = null;
	private MyWebChromeClient webChromeClient = null;
	public TextView tv;
	public static boolean isRank = false;
	public static String diamend = "";
	public static String username;
	public static String uid;
	public static String appid;
	public static String shareTitle;
	public static String shareContent;
	public static String shareUrl;
	
	public ImageView aImageView;
	public TextView  aTextView;

	public ImageView bImageView;
	public TextView  bTextView;

	public ImageView cImageView;
	public TextView  cTextView;

	public LinearLayout commentlayout ; 
    public LinearLayout sharelayout ;
    public LinearLayout promlayout ;
	private Core core;
	private Handler mHandler;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.rankgroup);

		tv = (TextView) findViewById(R.id.username);
		tv.setText("排行榜");
		TextView txtBack = (TextView) findViewById(R.id.back);
		txtBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	   
	   
	   
        TextView	txtshare = (TextView) findViewById(R.id.share);
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        txtshare.setVisibility(View.INVISIBLE);
        
	   // initView does not touch webView; the tab listeners reach webView only when tapped, after
	   // onCreate has assigned it below.
	   initView();
	   
	   
	   
		webView = (WebView) findViewById(R.id.wv);
        // The first tab's page, which matches initView leaving only aImageView visible.
        webView.loadUrl(MainActivity.HOSTPAGE + "/home/ranking");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("GBK");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();		
		webView.addJavascriptInterface(new ContactPlugin(), "contact");// 供页面中的 JavaScript 调用
		webView.setWebViewClient(new BaseWebViewClient());// 同一WebView不弹出浏览器	
		
	
	}
	
	
	 /**
	  * Looks views up by resource name through MResource.getIdByName rather than by R constants.
	  * It must run after setContentView, because findViewById searches the current layout.
	  */
	 public void initView()
	    {

		 
		 
	    	commentlayout = (LinearLayout)findViewById( MResource.getIdByName(getApplication(),"id","rank_a"));
	    	sharelayout = (LinearLayout)findViewById( MResource.getIdByName(getApplication(),"id","rank_b"));
	    	promlayout = (LinearLayout)findViewById( MResource.getIdByName(getApplication(),"id","rank_c"));
	    	
	    	commentlayout.setOnClickListener(this);
	    	sharelayout.setOnClickListener(this);
	    	promlayout.setOnClickListener(this);
	    	
	    	aTextView  = (TextView)findViewById( MResource.getIdByName(getApplication(),"id","rank_a_text") );
	    	bTextView  = (TextView)findViewById( MResource.getIdByName(getApplication(),"id","rank_b_text") );
	    	cTextView  = (TextView)findViewById( MResource.getIdByName(getApplication(),"id","rank_c_text") );
	    	

	    	aImageView  = (ImageView)findViewById( MResource.getIdByName(getApplication(),"id","rank_img_a") );
	    	bImageView  = (ImageView)findViewById( MResource.getIdByName(getApplication(),"id","rank_img_b") );
	    	cImageView  = (ImageView)findViewById( MResource.getIdByName(getApplication(),"id","rank_img_c") );
	    	
	    	// The starting state marks the first tab, in step with the page loaded in onCreate.
	    	aImageView.setVisibility(View.VISIBLE);
	    	bImageView.setVisibility(View.INVISIBLE);
	    	cImageView.setVisibility(View.INVISIBLE);
	    	
	    	
	    }
		@Override
		public void onClick(View v) {
			 
			 // Ids are resolved by name on each click. A view whose id matches none of the three
			 // leaves the page and markers unchanged. For example, tapping rank_b loads
			 // "/home/ranking/childs" and shows only bImageView.
			 int id = v.getId();
		        if (id == MResource.getIdByName(getApplication(),"id","rank_a"))
		        {
		        	 // Each branch loads its tab's page and makes exactly one of the three markers
		        	 // visible.
		        	 webView.loadUrl(MainActivity.HOSTPAGE + "/home/ranking");
		        	 aImageView.setVisibility(View.VISIBLE);
		        	 bImageView.setVisibility(View.INVISIBLE);
		        	 cImageView.setVisibility(View.INVISIBLE);
		        	 
		        }
		        else if(id == MResource.getIdByName(getApplication(),"id","rank_b"))
		        {
		        	 webView.loadUrl(MainActivity.HOSTPAGE + "/home/ranking/childs");
		        	 aImageView.setVisibility(View.INVISIBLE);
		        	 bImageView.setVisibility(View.VISIBLE);
		        	 cImageView.setVisibility(View.INVISIBLE);
		        }
		        else if(id == MResource.getIdByName(getApplication(),"id","rank_c"))
		        {
		        	 webView.loadUrl(MainActivity.HOSTPAGE + "/home/ranking/tasks");
		        	 aImageView.setVisibility(View.INVISIBLE);
		        	 bImageView.setVisibility(View.INVISIBLE);
		        	 cImageView.setVisibility(View.VISIBLE);
		        	
		        }
			
		}
		/**
		 * The page reaches this object as contact, and localRefresh is the one method it offers.
		 */
		private final class ContactPlugin {
			
			/**
			 * Reloads the page shown, so the selected tab and its marker stay as they are.
			 */
			public void localRefresh() {
				webView.reload();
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
				// isRank is static, so it stays set after this activity is gone.
				isRank = true;
				finish();
				// Returning true marks the key as handled, so the default back handling does not
				// run.
				return true;
			}

			return false;
		}

		private void exceptionHandler(String exception) {
			// Shows the given text as a short toast on this activity.
			Toast.makeText(RankActivity.this, exception, Toast.LENGTH_SHORT).show();
		}


}
