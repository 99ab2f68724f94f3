/*
 * Base screen for hosting a web page. On creation it picks one of two layouts from hasNav, finds
 * the WebView, turns on JavaScript and exposes a bridge object to page scripts under the name
 * contact. Subclasses load the page and put its address in realHtmlUrl, and the bridge's refresh
 * reloads that address. The two message helpers hand off to ControlUtil, and one of them reloads
 * the page once its dialog closes.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/*
 * 名称，自定义通知
 * 类型，被继承
 */



@SuppressLint("JavascriptInterface")
public class BaseHtmlProgressActivity extends Activity {
    public WebView htmlWebView;
    public TextView titleView;
    /**
     * Read only inside onCreate, so a subclass must set it before super.onCreate runs, such as in
     * a field initializer; true picks the layout with a title bar and is the only case that fills
     * titleView.
     */
    public boolean hasNav = false;
    /**
     * Left null here; a subclass sets it to the loaded address so localRefresh can load that
     * address again.
     */
    public String realHtmlUrl;
    public Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasNav) {
            setContentView(MResource.getIdByName(getApplication(), "layout",
                    "webview_with_nav"));
            titleView = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "username"));
        } else {
            setContentView(MResource.getIdByName(getApplication(), "layout",
                    "comment_list"));

        }
        // Both layouts must contain a view with id webView, or findViewById returns null and the
        // settings call below fails.
        htmlWebView = (WebView) findViewById(MResource.getIdByName(
                getApplication(), "id", "webView"));

        htmlWebView.getSettings().setJavaScriptEnabled(true);

        // Page scripts call the ContactPlugin methods through the global object named contact.
        htmlWebView.addJavascriptInterface(new ContactPlugin(), "contact");

    }

    /*
     * 设置名称：showToast
     * 设置用途：弹出，简单的弹出提示框
     * 参数介绍：String msg
     */
    public void showToast(String msg) {
        ControlUtil.showRewardDialog(this, msg);
    }

    /*
     * 设置名称：showDialogToast
     * 设置用途：弹出提示框，关闭后重新加载页面
     * 参数介绍：String s
     */

    public void showDialogToast(String s) {
        ControlUtil.showToastDialog(getApplication(), this, s,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // Reloads the current page, not realHtmlUrl, so a page reached by a link
                        // inside the WebView is the one refreshed.
                        htmlWebView.reload();
                    }
                });
    }

    /*
     * 设置名称：ContactPlugin
     * 设置用途：供页面脚本调用，打开任务详情或活动页面
     * 参数介绍：无
     */

    private final class ContactPlugin {
        /**
         * Opens TaskinfoHtml, passing the task id and title as the extras task_id and title.
         */
        public void showList(String task_id, String task_title) {
            Intent intent = new Intent();
            intent.setClass(BaseHtmlProgressActivity.this,
                    TaskinfoHtml.class);
            intent.putExtra("task_id", task_id);
            intent.putExtra("title", task_title);
            startActivity(intent);
        }

        public void active(String title, String url) {
            Intent intent = new Intent();
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.setClass(BaseHtmlProgressActivity.this,
                    ExTaskActivity.class);
            startActivity(intent);
        }

        //局部刷新，重新加载realHtmlUrl
        public void localRefresh() {
            runOnUiThread(new Runnable() {// 桥接调用不在UI线程，WebView须在UI线程使用
                public void run() {
                    htmlWebView.loadUrl(realHtmlUrl);
                }
            });

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
