/*
 * Shows the user's task-record web page in a WebView and carries out what its JavaScript asks
 * through the "contact" bridge: downloading a task's APK, installing it, launching it, and timing
 * how long it stays in front before reporting a trial or a sign-in to the server. A download runs
 * on a worker thread that reports size, progress, completion and failures as handler messages. The
 * handler runs on the main thread, drives the progress dialog and, on completion, calls downEnd.
 * Installation returns through onActivityResult, which calls installEnd and may start a MyCount
 * countdown that checks the foreground task every second. The bridge methods fill shared fields
 * (taskId, donwloadString, packagenameString, firstStartTimeString, cashString, tiyanDay,
 * reInstall, tipsType) before these later steps read them.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 任务记录网页，通过 JS 接口处理下载、安装、体验与签到
 */
@SuppressLint("JavascriptInterface")
public class TaskRecordHtml extends ShareActivity {

    public TextView titleusername;
    /**
     * Created by onCreateDialog and reused by the handler to set the maximum and the progress, and
     * to dismiss it; it stays null until the download dialog has been shown once.
     */
    private ProgressDialog dialog = null;
    /**
     * The current download worker. The dialog's cancel button interrupts it, and the handler
     * ignores progress messages once it is interrupted.
     */
    public Thread thread;
    public HttpUtils httpUtils = HttpUtils.getInstance();
    /**
     * Only the file-name part of the "task_id" extra; it names the APK saved as
     * /danbao/<taskId>.apk and is sent to the server in every report.
     */
    public String taskId;
    /**
     * Selects the flow: 1 comes from down/install and reports the download and install to the
     * server before acting; 3 is set by tiyan when the app is already installed; 5 is set by the
     * five-argument sign. Only 1 adds server reports and the post-install countdown.
     */
    public int reInstall = 1;
    /**
     * Read by appDown when it builds the URL; down, tiyan and the five-argument sign set it before
     * a download starts.
     */
    public String donwloadString;// 下载地址
    public String packagenameString;
    /**
     * Number of seconds, kept as text, that the launched app must stay in front; it is parsed with
     * Integer.parseInt when a countdown starts.
     */
    public String firstStartTimeString;
    /**
     * Reward amount shown in the success toast of tiyanEnd.
     */
    public String cashString;
    NotificationManager notificationManager;
    /**
     * Chooses what MyCount.onFinish does: 1 reports the end of a trial and closes the page; any
     * other value sends a sign-in request. The five-argument sign sets 3 and then 2 once the app
     * is launched.
     */
    public int tipsType = 1;// 1代表试用，2代表签到,3是游戏管理
    /**
     * The running countdown. The handler's message 3 cancels it, so it must be assigned before
     * that message arrives.
     */
    public MyCount mc;
    public String msgString;
    public String tiyantime;
    /**
     * Day value passed by the five-argument sign; it goes into the sign-in URL and its signature.
     */
    public String tiyanDay;
    public boolean refreshOnce = true;
    private WebView webView;
    /**
     * Record page URL for the current uid and app id; localRefresh and the first load use it.
     */
    private String taskInfoHtmlUrl;
    private Core core;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and view ids are looked up by name through MResource rather than through R
        // constants.
        setContentView(MResource.getIdByName(getApplication(), "layout", "webview_with_nav"));
        // Thread policy only logs disk and network use on the main thread. The VM policy below
        // ends the process (penaltyDeath) when a leaked SQLite or closable object is detected.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
                .penaltyLog().penaltyDeath().build());

        core = new Core(TaskRecordHtml.this);
        final Bundle b = getIntent().getExtras();
        final TextView pageTitleTextView = (TextView) findViewById(MResource.getIdByName(
                getApplication(), "id", "username"));
        // Precondition: the "task_id" extra must be present, because new File(null) throws.
        // getName keeps only the last path segment, so "a/b/123" becomes "123" and the APK path
        // cannot leave the danbao directory.
        taskId = new File(b.getString("task_id")).getName();// 只取名称部分，apk 留在 danbao 目录内
        // The uid comes from DianZGroup, so it must already be set when this page opens, or the
        // URL carries "null".
        taskInfoHtmlUrl = Core.getNewApi() + "?tp=danbao/record" +"&uid="
                +DianZGroup.uid +"&appid="+Core.AppId;

        // 初始化WebView
        webView = (WebView) findViewById(MResource.getIdByName(getApplication(), "id", "webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes ContactPlugin to page scripts as window.contact. Every public method below can
        // be called by the loaded page with string arguments.
        webView.addJavascriptInterface(new ContactPlugin(), "contact");
        webView.loadUrl(taskInfoHtmlUrl);
        webView.setWebViewClient(new BaseWebViewClient());
        // Copies each page title into the navigation bar's title view as soon as the WebView
        // receives it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                pageTitleTextView.setText(title);
            }
        });

        findViewById(MResource.getIdByName(getApplication(), "id", "back"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        finish();
                    }
                });
        findViewById(MResource.getIdByName(getApplication(), "id", "share")).setVisibility(View.VISIBLE);
        findViewById(MResource.getIdByName(getApplication(), "id", "share"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The screenshot is taken first, and the share call then points at
                        // /danbao/save.png on external storage, which is expected to hold the
                        // image just taken.
                        ScreenShot.shoot(TaskRecordHtml.this);
                        showShare(false, "SinaWeibo", Environment.getExternalStorageDirectory()+"/danbao/save.png");

                    }
                });

    }

    /**
     * 显示询问对话框
     *
     * @param title
     * @param msg
     */
    private void showNoticeDialog(String title, String msg) {
        // Asks whether to download. Only the positive button starts a download; cancel just
        // dismisses the dialog.
        DzDialog.Builder customBuilder = new DzDialog.Builder(this);
        customBuilder
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(
                        getString(MResource.getIdByName(getApplication(), "string", "cancel")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // 显示下载对话框
                                showDialog(DIALOG_DOWNLOAD_PROGRESS);
                                // 开启下载
                                thread = new Thread(runnable);
                                thread.start();

                            }
                        });
        Dialog dialog = customBuilder.create(getApplication(), MResource.getIdByName(getApplication(), "layout", "dialog"));
        dialog.show();
    }

    /**
     * Dialog id for showDialog/onCreateDialog; the activity creates this dialog once and reuses it
     * on later showDialog calls.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:// 下载对话框
                // Kept in the field so the handler can update this same dialog from download
                // messages.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(MResource.getIdByName(getApplication(), "string",
                        "downing_title")));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable by back or outside touch, so the explicit cancel button is the
                // only way to stop the download from the dialog.
                dialog.setCancelable(false);
                dialog.setButton(
                        getString(MResource.getIdByName(getApplication(), "string", "cancel_down")),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Interrupting only sets the flag; appDown checks it after each
                                // read, stops writing and sends no completion message.
                                if (thread.isAlive()) {
                                    thread.interrupt();
                                }

                            }
                        });
                dialog.show();
                result = dialog;
                break;
        }
        return result;
    }

    // 下载线程
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.v("showThread", "开始");
            Log.v("showThread", "当前下载进程号" + Thread.currentThread().getId());
            // 下载
            appDown();

        }
    };

    /**
     * 下载文件
     */
    public void appDown() {
        // Any earlier file for this task is deleted first, so a failed or cancelled download never
        // leaves an old copy to be installed.
        URL url = null;
        HttpURLConnection conn = null;
        String path = "/danbao/";
        File file = new File(Environment.getExternalStorageDirectory() + "/danbao/"
                + taskId + ".apk");
        if (file.exists()) {
            file.delete();
        }
        try {
            // A malformed or null URL leaves url null; openConnection then throws, the broad catch
            // below handles it, and the in == null branch reports a retry error.
            url = new URL(donwloadString);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        InputStream in = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();
            // Message 0 carries the content length as the progress maximum; HttpURLConnection
            // gives -1 when the length is unknown.
            sendMsg(0, conn.getContentLength());
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the stream could not be opened, it disconnects and hands the failure to
        // ControlUtil.sendRetryError with this activity's handler, then returns before any file is
        // made.
        if (in == null) {// 连接失败：不写文件，不算下载完成，关掉进度条提示重试
            if (conn != null)
                conn.disconnect();
            ControlUtil.sendRetryError(getApplication(), handler);
            return;
        }
        OutputStream output = null;

        try {
            FileUtils fileUtils = new FileUtils();
            fileUtils.createSDDir(path);
            // createSdFile returning null means no file can be written; the early return leaves
            // output null, and the finally block then sends message 4.
            File file1 = fileUtils.createSdFile(path + taskId + ".apk");
            if (file1 == null) {
                return;// 不能创建文件，finally 里发 4
            }
            output = new FileOutputStream(file1);

            // 读取大文件
            byte[] buffer = new byte[4 * 1024];
            int len = 0;
            int total = 0;
            if (in != null) {
                while ((len = in.read(buffer)) != -1) {
                    // Cancellation is checked once per chunk, so after the cancel button up to one
                    // more chunk is written before the loop returns.
                    if (Thread.currentThread().isInterrupted()) {
                        return;// 取消下载：不再读，也不发完成消息
                    }
                    total += len;
                    output.write(buffer, 0, len);
                    sendMsg(1, total);
                }
                output.flush();
                // Message 2 is sent only after the whole stream has reached end of stream and been
                // flushed; an IOException in the loop skips it.
                sendMsg(2, 0);// 读完整个文件才算下载完成
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the file before the input, then disconnects. Message 4 is sent whenever the
            // output stream was never opened, whether creation failed or FileOutputStream threw.
            try {
                if (output != null) {
                    output.close();
                } else {
                    sendMsg(4,0);
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // 下载结束
    public void downEnd() {

        // Runs on the main thread from handler message 2. With reInstall 1, the download is first
        // reported with device identifiers; any other value installs at once.
        if (reInstall == 1) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String strUid = DianZGroup.uid;
            String strImei = core.getIMEI();
            String strImsi = core.getIMSI();
            String strMac = core.getMac();
            params.add(new BasicNameValuePair("mac", strMac));
            params.add(new BasicNameValuePair("imei", strImei));
            params.add(new BasicNameValuePair("imsi", strImsi));
            params.add(new BasicNameValuePair("cpu", core.getCPUinfo()));
            params.add(new BasicNameValuePair("system", core.getSysVer()));
            params.add(new BasicNameValuePair("ip", core.getIP()));
            params.add(new BasicNameValuePair("uid", strUid));
            params.add(new BasicNameValuePair("username", DianZGroup.username));
            params.add(new BasicNameValuePair("device_type", core.getMob()
                    .replaceAll(" ", ":").trim()));
            params.add(new BasicNameValuePair("taskid", taskId));
            // The signature is the MD5 of uid + IMEI + IMSI + MAC + taskId + Core.KEY,
            // concatenated in exactly this order; changing the order or a value changes the
            // signature the server checks.
            String sign = Core.getMD5Str(strUid + strImei + strImsi + strMac + taskId + Core.KEY);
            params.add(new BasicNameValuePair("sign", sign));
            params.add(new BasicNameValuePair("appid",Core.AppId));
            // The report is posted asynchronously. Its answer decides between installing the saved
            // APK (status "1") and showing the server's "msg" text.
            httpUtils.httpPostAsync(TaskRecordHtml.this, Core.getNewApi()+"?tp=danbao/taskoper&op=down", params, new HttpUtils.Answer() {// 上报不在主线程做；安装与提示回到主线程
                public void onAnswer(String resString) {
            try {

                JSONObject jsonObject;
                jsonObject = new JSONObject(resString);
                System.out.println(resString);
                if (jsonObject.has("status")
                        && jsonObject.getString("status")
                        .equals("1")) {
                    // Installs /danbao/<taskId>.apk with 0, the request code that onActivityResult
                    // treats as the return from installation.
                    Core.installApp(TaskRecordHtml.this, Environment.getExternalStorageDirectory()
                            + "/danbao/" + taskId + ".apk", 0);
                } else {
                    Toast.makeText(TaskRecordHtml.this, jsonObject.getString("msg"),
                            Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
            });
        } else {
            // 安装
            Core.installApp(TaskRecordHtml.this, Environment.getExternalStorageDirectory()
                    + "/danbao/" + taskId + ".apk", 0);
        }
    }

    /**
     * 回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Request code 0 is the install return. It always calls installEnd and starts the
            // countdown only in the reInstall 1 flow with a non-empty start time, e.g. "60" gives
            // a 60,000 ms timer ticking each 1,000 ms.
            if (requestCode == 0) {
                // 安装回调
                installEnd();
                switch (reInstall) {
                    case 1:
                        // 启动倒计时
                        Log.v("chan", "fff-->"+firstStartTimeString);
                        if(!Core.isEmpty(firstStartTimeString)){

                            // A non-numeric value throws NumberFormatException here; the outer
                            // catch turns it into the "upload_img" toast.
                            int lanchTime = Integer.parseInt(firstStartTimeString);
                            mc = new MyCount(lanchTime * 1000, 1000);
                            mc.start();
                        }
                        break;
                }
            } else if (requestCode != 1 && requestCode != 3) {
                Toast.makeText(
                        TaskRecordHtml.this,
                        getString(MResource.getIdByName(getApplication(), "string", "upload_img")),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(TaskRecordHtml.this,
                    getString(MResource.getIdByName(getApplication(), "string", "upload_img")),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 体验结束
     */
    public void tiyanEnd() {
        // Reports status 3 (trial finished) for this task; the server answer decides between the
        // reward toast and the server's message.
        try {
            String strUid = DianZGroup.uid;
            String strImei = core.getIMEI();
            String key = "YOUR_SIGN_KEY";
            String params = core.params(
                    DianZGroup.uid, DianZGroup.username);

            // The call is synchronous, and its string result must be valid JSON, or the JSONObject
            // constructor throws and only a stack trace is printed.
            String resString = Core.updateServiceWorkStatus(TaskRecordHtml.this,params+"&taskid="+taskId,taskId,strUid,strImei,key,3);
            JSONObject jsonObject;
            jsonObject = new JSONObject(resString);
            System.out.println(resString);
            if (jsonObject.has("status") && jsonObject.getString("status")
                    .equals("1")) {
                // The success text is "tiyan_success" + cashString + "weibi", so a null cashString
                // shows as "null".
                Toast.makeText(
                        TaskRecordHtml.this,
                        getString(MResource.getIdByName(getApplication(), "string", "tiyan_success"))
                                + cashString
                                + getString(MResource.getIdByName(getApplication(), "string", "weibi")),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TaskRecordHtml.this,
                        jsonObject.getString("msg"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms a fresh download when the APK to install is no longer on disk; OK starts the same
     * dialog-and-thread download as down.
     */
    public void reInstall(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TaskRecordHtml.this);
        builder.setTitle(MResource.getIdByName(getApplication(), "string", "tips"));
        builder.setMessage(msg);
        builder.setPositiveButton(MResource.getIdByName(getApplication(), "string", "ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // 显示下载对话框
                        showDialog(DIALOG_DOWNLOAD_PROGRESS);
                        thread = new Thread(runnable);
                        thread.start();
                    }
                });
        // A null listener means the negative button only closes the dialog.
        builder.setNegativeButton(MResource.getIdByName(getApplication(), "string", "cancle"), null);
        builder.show();
    }

    /**
     * 点击立即任务，安装任务回调
     */
    public void installEnd() {
        // Checks that the most recently installed package is the one this task expects. Otherwise
        // nothing is reported or launched, which blocks reporting an unrelated install.
        AllAppInfo allAppInfo = new AllAppInfo();
        Map<String, Object> appMap = allAppInfo.getLastInstall(TaskRecordHtml.this);
        try {
            // A missing "packageName" entry or a null map throws here and is swallowed by the
            // catch, so nothing happens.
            if (appMap.get("packageName").toString().equals(packagenameString)) {
                if (reInstall == 1) {
                    String strUid = DianZGroup.uid;
                    String strImei = core.getIMEI();
                    String key = "YOUR_SIGN_KEY";
                    String params = core.params(
                            DianZGroup.uid, DianZGroup.username);

                    // Status 2 marks the install as done; only a "1" status launches the app, and
                    // any other status shows the server's message instead.
                    String resString = Core.updateServiceWorkStatus(TaskRecordHtml.this,params+"&taskid="+taskId,taskId,strUid,strImei,key,2);
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(resString);
                    System.out.println(resString);
                    if (jsonObject.has("status")
                            && jsonObject.getString("status")
                            .equals("1")) {


                        Core.lanchApp(TaskRecordHtml.this, packagenameString, 1);
                    } else {
                        Toast.makeText(TaskRecordHtml.this,
                                jsonObject.getString("msg"),
                                Toast.LENGTH_SHORT).show();

                    }
                } else {

                    // Outside the reInstall 1 flow, it launches the installed package without
                    // contacting the server.
                    Core.lanchApp(TaskRecordHtml.this, appMap.get("packageName")
                            .toString(), 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created during activity construction on the main thread, so every message, including those
     * sent by the download worker, is handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // 创建接受消息刷新ui事件
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 下载开始 接受返回包总大小
                    if (thread != null && !thread.isInterrupted()) {
                        dialog.setMax(msg.arg1);
                    }

                    break;

                case 1:
                    // 更新下载进度
                    if (thread != null && !thread.isInterrupted()) {
                        dialog.setProgress(msg.arg1);
                    }
                    break;
                case 2:
                    // 下载结束处理
                    if (thread != null && !thread.isInterrupted()) {
                        // Dismisses the dialog and then starts the report-or-install step; both
                        // run only when the download was not cancelled.
                        dialog.dismiss();
                        downEnd();
                    }
                    break;
                case 3:// 取消倒计时
                    // Sent from onTick when the wrong app is in front; cancelling here, after the
                    // tick returns, stops the timer so onFinish never runs.
                    mc.cancel();
                    break;
                case 4:
                    // Shown when appDown could not open the output file.
                    Toast.makeText(TaskRecordHtml.this, R.string.downing_title,
                            Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    // Expects the message data to hold an "error" string; it closes the progress
                    // dialog first, so the dialog must already exist.
                    dialog.dismiss();
                     // 取得messgeg中需要想用户展示的msg
                     String error = msg.getData().getString("error");
                     // 显示在toast中
                     Toast.makeText(TaskRecordHtml.this, error, Toast.LENGTH_LONG).show();
                     break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 启动倒计时
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            // 试用结束
            if (tipsType == 1) {
                // 体验回调
                tiyanEnd();
                finish();
            } else {

                HttpUtils httpUtils = HttpUtils.getInstance();
                try {
                    String strUid = DianZGroup.uid;
                    String strUname = DianZGroup.username;
                    // The code is the MD5 of the task code for "app_sign" and the uid plus a fixed
                    // salt. The sign is the MD5 of taskId + uid + tiyanDay + IMEI + stamp +
                    // Core.KEY in this order, and the server is expected to rebuild it the same
                    // way.
                    String strCode = Core.getMD5Str(Core.getTaskCode("app_sign", strUid)
                            + "YOUR_CODE_SALT");
                    String stamp = Core.getPhpStamp();
                    String strImei = core.getIMEI();
                    String strImsi = core.getIMSI();
                    String strMac = core.getMac();
                    String sign = Core.getMD5Str(taskId + strUid + tiyanDay + strImei + stamp
                            + Core.KEY);
                    Core.dump(Core.getNewApi()+"?tp=danbao/taskoper&op=sign&uid=" + strUid
                            + "&taskid=" + taskId + "&imei=" + strImei + "&stamp=" + stamp
                            + "&imsi=" + strImsi + "&mac=" + strMac + "&code=" + strCode
                            + "&day=" + tiyanDay + "&tiyan=" + firstStartTimeString + "&sign="
                            + sign  +"&username"+ strUname+Core.APP_ID_TYPE
                            +"&appid="+Core.AppId);
                    // Sends the sign-in as a synchronous GET. A missing "status" makes getString
                    // throw, and the catch then only prints the stack trace.
                    String resString = httpUtils.httpGet(Core.getNewApi()+"?tp=danbao/taskoper&op=sign&uid="
                            + strUid + "&taskid=" + taskId + "&imei=" + strImei + "&stamp="
                            + stamp + "&imsi=" + strImsi + "&mac=" + strMac + "&code=" + strCode
                            + "&day=" + tiyanDay + "&tiyan=" + firstStartTimeString + "&sign="
                            + sign +Core.APP_ID_TYPE + "&appid="+Core.AppId);
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(resString);
                    if (jsonObject.getString("status")
                            .equals("1")) {
                        Toast.makeText(
                                TaskRecordHtml.this,
                                getString(MResource.getIdByName(getApplication(), "string",
                                        "sign_success")) + jsonObject.getString("data")
                                        + getString(MResource.getIdByName(getApplication(), "string", "weibi")),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                TaskRecordHtml.this,
                                getString(MResource.getIdByName(getApplication(), "string",
                                        "sign_fail")), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /** 计时过程 */
        @Override
        public void onTick(long millisUntilFinished) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Takes the package of the top activity of the first running task as the app now in
            // front, and compares it with the task package.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(100);
            String topPackageString = runningTaskInfos.get(0).topActivity.getPackageName();// 栈顶的应用包名
            System.out.println("ttttt-->" + topPackageString);
            System.out.println("oooooo-->" + packagenameString);
            // Passes when the front app is the task app or the one other fixed package name in
            // this test.
            if (!topPackageString.equals(packagenameString)
                    && !topPackageString.equals("com.qzone")) {
                // 不是要打开的应用
                if (topPackageString.indexOf("security")>0) {
                    if (runningTaskInfos.get(1).topActivity.getPackageName().equals(
                            packagenameString)) {
                        // Integer seconds left, modulo 2, shows the toast only on even seconds:
                        // 58,800 ms gives 58 and a toast, 59,800 ms gives 59 and none, so a toast
                        // appears about every two seconds.
                        if (((millisUntilFinished / 1000) % 2) < 1) {
                            Toast.makeText(
                                    TaskRecordHtml.this,
                                    getString(MResource.getIdByName(getApplication(), "string",
                                            "need_tiyan"))
                                            + TimeString.timeCountDown(millisUntilFinished),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
                // The message differs by flow: a trial asks the user to open the app, and other
                // flows say the time is not enough.
                if (tipsType == 1) {
                    // 检测不通过，需要打开应用
                    Toast.makeText(
                            TaskRecordHtml.this,
                            getString(MResource.getIdByName(getApplication(), "string",
                                    "please_install")), Toast.LENGTH_SHORT).show();
                } else {
                    // 检测不通过，需要打开应用
                    Toast.makeText(
                            TaskRecordHtml.this,
                            getString(MResource.getIdByName(getApplication(), "string", "time_noten")),
                            Toast.LENGTH_SHORT).show();
                }
                // 关闭计时，提示检测不通过
                sendMsg(3, 0);
                mc.changeCountdownInterval(6000000);// 100分钟以后再关闭

            } else {
                // 是要打开的应用

                if (((millisUntilFinished / 1000) % 2) < 1) {
                    Toast.makeText(
                            TaskRecordHtml.this,
                            getString(MResource.getIdByName(getApplication(), "string",
                                    "need_tiyan"))
                                    + TimeString.timeCountDown(millisUntilFinished),
                            Toast.LENGTH_SHORT).show();
                }

            }
        }

        /** 反射，动态改变倒计时时间间隔参数值 */
        private void changeCountdownInterval(long interval) {
            // Writes CountDownTimer's private mCountdownInterval field by reflection; if the field
            // cannot be found or set, the error is only logged and the interval is unchanged.
            try {
                Class clazz = Class.forName("android.os.CountDownTimer");
                Field fieldMCountdownInterval = clazz.getDeclaredField("mCountdownInterval");
                fieldMCountdownInterval.setAccessible(true);
                fieldMCountdownInterval.set(this, interval);
            } catch (Exception e) {
                Log.e("Ye", ("反射类android.os.CountDownTimer失败： " + e));
            }
        }
    }

    /**
     * 传递消息
     *
     * @param what
     * @param arg1
     */
    public void sendMsg(int what, int arg1) {
        // Builds a message with only what and arg1; it can be called from the download thread
        // because the handler processes it on the main thread.
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    private final class ContactPlugin {
        /**
         * Reloads the record page from its original URL, dropping any navigation inside the
         * WebView.
         */
        public void localRefresh() {
            webView.loadUrl(taskInfoHtmlUrl);
        }
        public void showToast(String s) {
            ControlUtil.showRewardDialog(TaskRecordHtml.this,s);
        }
        public void prom(String taskid, String taskname, String packagename) {
        }

        // 签到
        public void sign(String taskid, String taskname) {
            Intent intent = new Intent();
            intent.setClass(TaskRecordHtml.this, SignHtml.class);
            intent.putExtra("pt_id", taskid);
            intent.putExtra("title", taskname);
            TaskRecordHtml.this.startActivity(intent);
        }

        /**
         * Sign-in flow: if the app is installed and status is not "0", it is launched and a
         * countdown of firstStartTime seconds starts with tipsType 2, so onFinish sends the
         * sign-in. Otherwise the user is asked to download, with reInstall 5, so downEnd installs
         * without reporting.
         */
        public void sign(String firstStartTime, String packagenameString,
                         String donwloadString, String day, String status) {
            reInstall = 5;
            TaskRecordHtml.this.packagenameString = packagenameString;
            TaskRecordHtml.this.donwloadString = donwloadString;
            TaskRecordHtml.this.firstStartTimeString = firstStartTime;
            tiyanDay = day;
            tipsType = 3;// 游戏管理
            if (Core.checkInstall(
                    TaskRecordHtml.this,
                    packagenameString) && !status.equals("0")) {
                Core.lanchApp(TaskRecordHtml.this,
                        packagenameString, 3);
                tipsType = 2;
                // A non-numeric firstStartTime throws NumberFormatException here, and that
                // exception goes back to the calling page script.
                mc = new MyCount(Integer.parseInt(firstStartTime) * 1000, 1000);
                mc.start();
            } else {
                showNoticeDialog(
                        getString(MResource.getIdByName(getApplication(), "string", "tips")),
                        getString(MResource.getIdByName(getApplication(), "string",
                                "down_tip1")));
            }
        }

        /**
         * comment, reg, play and charge each open TaskDetailActivity with the same task extras and
         * differ only in the "type" extra.
         */
        public void comment(String taskid, String taskname) {
            Intent intent = new Intent();
            intent.setClass(TaskRecordHtml.this, TaskDetailActivity.class);
            intent.putExtra("pt_id", taskid);
            intent.putExtra("title", taskname);
            intent.putExtra("type", "comment");
            TaskRecordHtml.this.startActivity(intent);
        }

        public void reg(String taskid, String taskname, String packagename) {
            Intent intent = new Intent();
            intent.setClass(TaskRecordHtml.this, TaskDetailActivity.class);
            intent.putExtra("pt_id", taskid);
            intent.putExtra("title", taskname);
            intent.putExtra("type", "reg");
            TaskRecordHtml.this.startActivity(intent);
        }

        public void play(String taskid, String taskname, String packagename) {
            Intent intent = new Intent();
            intent.setClass(TaskRecordHtml.this, TaskDetailActivity.class);
            intent.putExtra("pt_id", taskid);
            intent.putExtra("title", taskname);
            intent.putExtra("type", "play");
            TaskRecordHtml.this.startActivity(intent);
        }

        public void charge(String taskid, String taskname, String packagename) {
            Intent intent = new Intent();
            intent.setClass(TaskRecordHtml.this, TaskDetailActivity.class);
            intent.putExtra("pt_id", taskid);
            intent.putExtra("title", taskname);
            intent.putExtra("type", "charge");
            TaskRecordHtml.this.startActivity(intent);
        }

        /**
         * The share screen reads the task id under "taskId", not "pt_id" as the other detail
         * screens do.
         */
        public void share(String taskid, String taskname, String packagename) {
            Intent intent = new Intent();
            intent.putExtra("taskId", taskid);
            intent.putExtra("title", taskname);
            intent.setClass(TaskRecordHtml.this, ShareDetailActivity.class);
            TaskRecordHtml.this.startActivity(intent);
        }

        // 下载
        public void down(String donwloadString, String packagenameString,
                         String firstStartTimeString, String cashString) {
            // 点击立即体验的下载
            reInstall = 1;
            TaskRecordHtml.this.donwloadString = donwloadString;
            TaskRecordHtml.this.firstStartTimeString = firstStartTimeString;
            TaskRecordHtml.this.packagenameString = packagenameString;
            TaskRecordHtml.this.cashString = cashString;
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
            // 下载
            thread = new Thread(runnable);
            thread.start();
        }

        // 安装
        public void install(String packagenameString,
                            String firstStartTimeString, String cashString) {
            // 点击立即体验的安装
            reInstall = 1;
            TaskRecordHtml.this.packagenameString = packagenameString;
            TaskRecordHtml.this.firstStartTimeString = firstStartTimeString;
            TaskRecordHtml.this.cashString = cashString;
            // The file path must match the one appDown writes, /danbao/<taskId>.apk on external
            // storage.
            String file = Environment.getExternalStorageDirectory()
                    + "/danbao/" + taskId + ".apk";
            File apkFile = new File(file);
            if (apkFile.exists()) {
                Core.installApp(TaskRecordHtml.this,
                        file, 0);
            } else {
                // When the file is missing, the user is asked to download again through reInstall
                // with the "del_sign" message.
                reInstall(getString(MResource.getIdByName(getApplication(), "string", "del_sign")));
            }

        }

        // 试用
        public void tiyan(String packagenameString, String firstStartTime,
                          String cash, String downUrl) {
            // Trial flow: an installed app is launched and timed right away with reInstall 3;
            // otherwise the download URL is stored and the user is asked to download.
            TaskRecordHtml.this.packagenameString = packagenameString;
            TaskRecordHtml.this.firstStartTimeString = firstStartTime;
            TaskRecordHtml.this.cashString = cash;
            if (Core.checkInstall(
                    TaskRecordHtml.this,
                    packagenameString)) {
                // 已经安装
                reInstall = 3;
                Core.lanchApp(TaskRecordHtml.this, packagenameString,3);
                // 启动倒计时
                int lanchTime = Integer.parseInt(firstStartTime);
                mc = new MyCount(lanchTime * 1000, 1000);
                mc.start();
            } else {
                // 未安装
                donwloadString = downUrl;
                // 提示用户安装
                showNoticeDialog(getString(MResource.getIdByName(getApplication(), "string", "tips")),
                        getString(MResource.getIdByName(getApplication(), "string", "down_tip1")));
            }
        }

        // 交稿
        public void jiaogao(String regpic, String regcash) {
            // 点击立即任务后的截图
            Intent intent = new Intent();
            // Passes the page's picture and cash values together with this page's taskId and the
            // current uid to the delivery screen.
            intent.putExtra("reg_pic", regpic);
            intent.putExtra("task_id", taskId);
            intent.putExtra("uid", DianZGroup.uid);
            intent.putExtra("reg_cash", regcash);
            intent.setClass(TaskRecordHtml.this, DeliveryActivity.class);
            TaskRecordHtml.this.startActivity(intent);
        }

        /**
         * Opens the delivery screen without any extras.
         */
        public void record() {
            Intent intent = new Intent();
            intent.setClass(TaskRecordHtml.this, DeliveryActivity.class);
            TaskRecordHtml.this.startActivity(intent);
        }
    }
    @Override
    public void onResume() {
        // Reloads the page on every return to this activity, including the first start right after
        // onCreate's loadUrl, so the records show any change made on other screens.
        webView.reload();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
