/*
 * Task center screen that, after the base class has set up the WebView, builds the page address
 * from the launching intent's extras, stores it in realHtmlUrl and loads it. Its client keeps link
 * clicks inside the WebView and shows a bundled error page when loading fails.
 */
package com.solteto.packetsdk;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * 简介，担保任务中心页面
 * 类型，页面
 */
public class DanbaoActivity extends BaseHtmlProgressActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebView();
    }

    /*
     * 设置名称：setWebView
     * 设置用途：设置Webview
     * 参数介绍：无
     */

    public void setWebView() {
        // Stored in the shared field so the bridge's localRefresh reloads this same address.
        realHtmlUrl = taskHtmlUrl();
        htmlWebView.loadUrl(realHtmlUrl);

        htmlWebView.setWebViewClient(new MyWebViewClient());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with a local asset page in the same view.
            view.loadUrl("file:///android_asset/network_error.html");
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

    }

    ;

    /*
     * 设置名称：taskHtmlUrl
     * 设置用途：设置Webview路径
     * 参数介绍：无
     */

    private String taskHtmlUrl() {
        // Stays empty when the intent carries no extras, and that empty string is what gets
        // loaded.
        String url = "";
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt gives 0 for a missing key; for example type 3 with no subtype yields an
            // address ending in type=3 and the uid, with no subtype part, because 0 is skipped
            // below.
            int strType = bundle.getInt("type");
            url = "http://service.example/index.php?tp=danbao/taskcenter&appid=" + Core.AppId + "&type=" + strType
                    + "&uid=" + DianZGroup.uid;

            int strSubtype = bundle.getInt("subtype");

            if (strSubtype != 0)
                url += "&subtype=" + strSubtype;

        }
        return url;
    }

}
