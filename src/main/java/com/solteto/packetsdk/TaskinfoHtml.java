/*
 * Shows one task's web page in a WebView and exposes a JavaScript bridge whose callbacks either
 * open other task screens or drive the app download, install and timed-launch flow. A download
 * runs on a worker thread through appDown, which reports to the main-thread handler with sendMsg
 * codes -1 to 4; code 2 leads to downEnd, which may report the download and then installs the APK.
 * The install result returns through onActivityResult, which calls installEnd and, for reInstall 1
 * or 3, starts a MyCount timer. The timer checks the foreground app on each tick and, on finish,
 * reports either trial end or a sign-in to the server. The string fields set by the bridge are the
 * shared state that all of these steps read.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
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

public class TaskinfoHtml extends ShareActivity {

	private WebView webView;
	/**
	 * Filled in by the bridge methods before a download, install or timer starts; appDown,
	 * installEnd and MyCount read them later, so a bridge call must set them first.
	 */
	public String firstStartTimeString, packagenameString, donwloadString,
			taskId, tiyantime, cashString, tiyanDay;
	public boolean refreshOnce = true;
	/**
	 * The current countdown, replaced whenever a flow starts a new one and cancelled by handler
	 * code 3.
	 */
	public MyCount mc;
	private Core core;
	/**
	 * Created by onCreateDialog; handler codes -1, 0, 1 and 2 dereference it, so those messages
	 * assume the progress dialog has already been shown.
	 */
	private ProgressDialog dialog = null;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public HttpUtils httpUtils = HttpUtils.getInstance();
	/**
	 * Selects the flow: 1 for a normal download and install, 3 for a trial of an installed app, 5
	 * from the five-argument sign. downEnd, onActivityResult and installEnd all branch on it.
	 */
	public int reInstall = 1;
	/**
	 * Chooses what MyCount.onFinish does: 1 reports trial end and closes the screen, while any
	 * other value sends the sign-in request.
	 */
	public int tipsType = 1;
	NotificationManager notificationManager;
	public String msgString;
	public TextView titleusername;
	/**
	 * The worker running appDown; the cancel button interrupts it, and the handler checks its
	 * interrupted flag.
	 */
	public Thread thread;
	/**
	 * Built once in onCreate so that localRefresh can reload the same page.
	 */
	private String taskInfoHtmlUrl;

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout",
				"webview_with_nav"));
		// The thread policy only logs main-thread disk and network access, but the VM policy kills
		// the process on any leaked SQLite or closable object, so every stream opened here has to
		// be closed.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
		core = new Core(this);
		Bundle taskBundle = getIntent().getExtras();
		final TextView pageTitleTextView = (TextView) findViewById(MResource
				.getIdByName(getApplication(), "id", "username"));
		// Static values are taken from the extras only while they are unset, so the first caller's
		// values stay in force for later screens in the same process.
		if (Core.AppId == null) {
			Core.AppId = taskBundle.getString("app_id");
		}
		if (DianZGroup.uid == null) {
			DianZGroup.uid = taskBundle.getString("uid");
		}
		// shareContent is compared with equals, so it must be non-null before this screen opens.
		if (DianZGroup.shareContent.equals("")) {
			DianZGroup.shareContent = taskBundle.getString("shareContent");
			DianZGroup.shareTitle = taskBundle.getString("shareTitle");
			DianZGroup.shareUrl = taskBundle.getString("shareUrl");
		}
		// For example, an extra of "a/b/123" gives the task id "123", and the APK path later
		// becomes danbao/123.apk.
		taskId = new File(taskBundle.getString("task_id")).getName();// 只取名称部分，apk 留在 danbao 目录内
		// The query carries the task, user, app id, IMEI and the installed package list from
		// Core.getAllApps.
		taskInfoHtmlUrl = Core.getNewApi() + "?tp=danbao/tasktype&taskid="
				+ taskId + "&uid=" + DianZGroup.uid + "&appid=" + Core.AppId
				+ "&imei=" + core.getIMEI() + Core.APP_ID_TYPE + "&appid="
				+ Core.AppId + "&package=" + Core.getAllApps(this);
		webView = (WebView) findViewById(MResource.getIdByName(
				getApplication(), "id", "webView"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Page script reaches the ContactPlugin methods under the name "contact".
		webView.addJavascriptInterface(new ContactPlugin(), "contact");
		webView.loadUrl(taskInfoHtmlUrl);
		webView.setWebViewClient(new BaseWebViewClient());
		// Copies each loaded page's title into the nav bar.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				pageTitleTextView.setText(title);
			}
		});

		findViewById(
				MResource.getIdByName(getApplication(), "id", "back"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(
				MResource.getIdByName(getApplication(), "id", "share"))
				.setVisibility(View.VISIBLE);
		findViewById(
				MResource.getIdByName(getApplication(), "id", "share"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The screenshot is taken first because showShare is handed the path of
						// the saved image, danbao/save.png on external storage.
						ScreenShot.shoot(TaskinfoHtml.this);
						showShare(false, "SinaWeibo", Environment
								.getExternalStorageDirectory()
								+ "/danbao/save.png");
					}
				});

	}

	/**
	 * Callbacks invoked by page JavaScript; the flow methods store their arguments in the
	 * activity's fields before starting anything.
	 */
	private final class ContactPlugin {

		public ContactPlugin() {

		}

		/**
		 * Reloads the original task URL, not whatever page is currently shown.
		 */
		public void localRefresh() {
			webView.loadUrl(taskInfoHtmlUrl);
		}
		
		/**
		 * Shows the reward dialog for the point value passed in by the page.
		 */
		public void showToast(String point) {
			ControlUtil.showRewardDialog(TaskinfoHtml.this, point);
		}
		
		/**
		 * charge, play, reg and comment all open TaskDetailActivity; the extra "type" comes from
		 * the method name, and the type argument is not used.
		 */
		public void charge(String pt_id, String ddl, String type) {
			Intent intent = new Intent();
			intent.putExtra("pt_id", pt_id);
			intent.putExtra("title", ddl);
			intent.putExtra("type", "charge");
			intent.setClass(TaskinfoHtml.this, TaskDetailActivity.class);
			startActivity(intent);
		}

		public void play(String pt_id, String ddl, String type) {
			Intent intent = new Intent();
			intent.putExtra("pt_id", pt_id);
			intent.putExtra("title", ddl);
			intent.putExtra("type", "play");
			intent.setClass(TaskinfoHtml.this, TaskDetailActivity.class);
			startActivity(intent);
		}

		public void reg(String pt_id, String ddl, String type) {
			Intent intent = new Intent();
			intent.putExtra("pt_id", pt_id);
			intent.putExtra("title", ddl);
			intent.putExtra("type", "reg");
			intent.setClass(TaskinfoHtml.this, TaskDetailActivity.class);
			startActivity(intent);
		}

		public void comment(String pt_id, String ddl) {
			Intent intent = new Intent();
			intent.putExtra("pt_id", pt_id);
			intent.putExtra("title", ddl);
			intent.putExtra("type", "comment");
			intent.setClass(TaskinfoHtml.this, TaskDetailActivity.class);
			startActivity(intent);
		}

		public void prom(String pt_id, String ddl, String type) {

		}

		/**
		 * Opens the record page for the current task; the title extra is the literal "title".
		 */
		public void record() {
			Intent intent = new Intent();
			intent.putExtra("task_id", taskId);
			intent.putExtra("title", "title");
			intent.setClass(TaskinfoHtml.this, TaskRecordHtml.class);
			startActivity(intent);
		}

		/**
		 * Passes the page's picture and reward values, with the task and user ids, to
		 * DeliveryActivity.
		 */
		public void jiaogao(String pic, String cash) {
			Intent intent = new Intent();
			intent.putExtra("reg_pic", pic);
			intent.putExtra("task_id", taskId);
			intent.putExtra("uid", DianZGroup.uid);
			intent.putExtra("reg_cash", cash);
			intent.setClass(TaskinfoHtml.this, DeliveryActivity.class);
			startActivity(intent);
		}

		/**
		 * The two-argument sign opens SignHtml; Java picks between the two sign overloads by
		 * argument count.
		 */
		public void sign(String pt_id, String title) {
			Intent intent = new Intent();
			intent.setClass(TaskinfoHtml.this, SignHtml.class);
			intent.putExtra("pt_id", pt_id);
			intent.putExtra("title", title);
			startActivity(intent);
		}

		/**
		 * Note that pt_id travels under the key "taskId" here.
		 */
		public void share(String pt_id, String title, String type) {
			Intent intent = new Intent();
			intent.putExtra("taskId", pt_id);
			intent.putExtra("title", title);
			intent.setClass(TaskinfoHtml.this, ShareDetailActivity.class);
			startActivity(intent);
		}

		/**
		 * Arguments are the timer seconds, package, download URL and day. If the package is
		 * installed and type is not "0", the app is launched and, for example, one = "30" gives a
		 * 30000 ms countdown ticking every 1000 ms, with tipsType 2. Otherwise a download is
		 * offered and tipsType stays 3; both values make onFinish send the sign-in. A non-numeric
		 * one throws NumberFormatException.
		 */
		public void sign(String one, String two, String three, String day,
				String type) {
			reInstall = 5;
			packagenameString = two;
			donwloadString = three;
			firstStartTimeString = one;
			tipsType = 3;
			tiyanDay = day;
			if (Core.checkInstall(TaskinfoHtml.this, two)
					&& !type.equals("0")) {
				Core.lanchApp(TaskinfoHtml.this, two, 3);
				tipsType = 2;
				mc = new MyCount(Integer.parseInt(one) * 1000, 1000);
				mc.start();
			} else {
				showNoticeDialog(
						getString(MResource.getIdByName(getApplication(),
								"string", "tips")),
						getString(MResource.getIdByName(getApplication(),
								"string", "down_tip1")));
			}
		}

		/**
		 * Starts the download straight away with reInstall 1, so downEnd reports the download
		 * before installing.
		 */
		public void down(String donwloadUrl, String packagename, String time,
				String cash) {
			reInstall = 1;
			donwloadString = donwloadUrl;
			firstStartTimeString = time;
			packagenameString = packagename;
			cashString = cash;
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			thread = new Thread(runnable);
			thread.start();
		}

		/**
		 * Installs the existing APK with request code 0 so that onActivityResult follows up; if
		 * the file is absent, a redownload is offered.
		 */
		public void install(String packagename, String time, String cash) {
			reInstall = 1;
			packagenameString = packagename;
			firstStartTimeString = time;
			cashString = cash;
			String path = Environment.getExternalStorageDirectory()
					+ "/danbao/" + taskId + ".apk";
			File file = new File(path);
			if (file.exists()) {
				Core.installApp(TaskinfoHtml.this, path, 0);
			} else {
				reInstall(getString(MResource.getIdByName(getApplication(),
						"string", "down_tip2")));
			}
		}

		/**
		 * When installed, sets reInstall 3, launches the app and times it for time seconds;
		 * tipsType is left unchanged, so unless an earlier sign set it, onFinish reports trial
		 * end. Otherwise reInstall also stays as it was.
		 */
		public void tiyan(String packname, String time, String cash, String url) {
			donwloadString = url;
			packagenameString = packname;
			firstStartTimeString = time;
			cashString = cash;
			if (Core.checkInstall(TaskinfoHtml.this, packname)) {
				reInstall = 3;// 试玩状态
				Core.lanchApp(TaskinfoHtml.this, packagenameString, 3);
				int tiyanTime = Integer.parseInt(time);
				mc = new MyCount(tiyanTime * 1000, 1000);
				mc.start();
			} else {
				showNoticeDialog(
						getString(MResource.getIdByName(getApplication(),
								"string", "tips")),
						getString(MResource.getIdByName(getApplication(),
								"string", "down_tip1")));
			}
		}

	}

	/**
	 * The confirm button starts the same download as down, using whatever donwloadString was
	 * stored last.
	 */
	private void showNoticeDialog(String title, String message) {
		DzDialog.Builder builder = new DzDialog.Builder(TaskinfoHtml.this);
		builder.setTitle(title)
				.setMessage(message)
				.setNegativeButton(
						getString(MResource.getIdByName(getApplication(),
								"string", "cancel")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						getString(MResource.getIdByName(getApplication(),
								"string", "confirm")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								showDialog(DIALOG_DOWNLOAD_PROGRESS);
								thread = new Thread(runnable);
								thread.start();
							}
						});
		Dialog dialogBuilder = builder.create(getApplication(),
				MResource.getIdByName(getApplication(), "layout", "dialog"));
		dialogBuilder.show();
	}

	/**
	 * Reached through showDialog; the activity keeps the dialog it returns and reuses it on later
	 * showDialog calls with the same id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // 进度条
			dialog = new ProgressDialog(TaskinfoHtml.this);
			dialog.setMessage(getString(MResource.getIdByName(getApplication(),
					"string", "downing_title")));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// It cannot be dismissed with back, so the only way out before completion is the
			// cancel button.
			dialog.setCancelable(false);
			dialog.setButton(
					getString(MResource.getIdByName(getApplication(), "string",
							"cancel_down")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						// Interrupting only sets the flag; appDown checks it between reads, and
						// handler codes 0 to 2 check it too.
						if (thread !=null && thread.isAlive()){
							thread.interrupt();	
						}
						}
					});
			dialog.show();
			return dialog;
		}
		return null;
	}

	/**
	 * One Runnable instance is shared by every download thread, so every download writes the path
	 * built from the current taskId.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			Log.v("showThread", "开始");
			long tid = Thread.currentThread().getId();
			Log.v("showThread", "当前下载进程号" + tid);
			appDown();
		}
	};

	public void appDown() {
		URL url = null;
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		String path = "/danbao/";
		String nullname = Environment.getExternalStorageDirectory()
				+ "/danbao/" + taskId + ".apk";
		File nullfile = new File(nullname);
		// An older or partial file for this task is deleted first, so a cancelled download never
		// leaves a stale APK behind to install.
		if (nullfile.exists()) {
			nullfile.delete();
		}
		try {
			url = new URL(donwloadString);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try {
			conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			inputStream = is;
			// The content length becomes the bar's maximum through code 0.
			sendMsg(0, conn.getContentLength());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (inputStream == null) {// 连接失败：不写文件，不算下载完成，关掉进度条提示重试
			if (conn != null)
				conn.disconnect();
			ControlUtil.sendRetryError(getApplication(), handler);
			return;
		}
		OutputStream outputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();
			fileUtils.createSDDir(path);
			File file = fileUtils.createSdFile(path + taskId + ".apk");
			if (file == null) {
				return;// 不能创建文件，finally 里发 4
			}
			outputStream = new FileOutputStream(file);
			// Chunks are written as they arrive, and the running total goes out as code 1; for
			// example, reads of 4096, 4096 and 1808 bytes report 4096, 8192 and 10000.
			byte[] buf = new byte[4096];
			int ch = -1;
			int count = 0;
			if (inputStream != null) {
				while ((ch = inputStream.read(buf)) != -1) {
					if (Thread.currentThread().isInterrupted()) {
						// The partial file is left in place until the next download deletes it.
						return;// 取消下载：不再读，也不发完成消息
					}
					count += ch;
					outputStream.write(buf, 0, ch);
					sendMsg(1, count);
				}
				outputStream.flush();
				sendMsg(2, 0);// 读完整个文件才算下载完成
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				} else {
					sendMsg(4, 0);
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	/**
	 * Created during construction on the main thread, so it runs on the main looper and can touch
	 * the dialog and show toasts.
	 */
	public Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code -1 carries an "error" string in its data bundle and ends the progress dialog.
			case -1:
				dialog.dismiss();
				String errorMsg = msg.getData().getString("error");
				Toast.makeText(TaskinfoHtml.this, errorMsg, Toast.LENGTH_LONG)
						.show();
				break;
			case 0:
				if (thread !=null && !thread.isInterrupted()){
					dialog.setMax(msg.arg1);
				}
				break;
			case 1:
				if (thread !=null && !thread.isInterrupted()){
					dialog.setProgress(msg.arg1);
				}
				break;
			// Code 2 arrives only after the whole body has been read, and it hands off to downEnd.
			case 2:
				if (thread !=null && !thread.isInterrupted()){
					dialog.dismiss();
					downEnd();
				}
				break;
			// Code 3 comes from onTick when the target app has left the foreground.
			case 3:
				if (mc != null) {
					mc.cancel();
					Toast.makeText(
							TaskinfoHtml.this,
							getString(MResource.getIdByName(getApplication(),
									"string", "time_isne")), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 4:
				Toast.makeText(TaskinfoHtml.this, R.string.downing_title,
						Toast.LENGTH_SHORT).show();
				break;
			default:

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Callable from any thread; arg1 carries either the length or the running byte count.
	 */
	public void sendMsg(int what, int arg1) {
		Message m = new Message();
		m.what = what;
		m.arg1 = arg1;
		handler.sendMessage(m);
	}

	/**
	 * With reInstall 1, the download is reported with device details and an MD5 signature before
	 * installing on status "1"; any other mode installs at once without reporting.
	 */
	public void downEnd() {
		if (reInstall == 1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String uid = DianZGroup.uid;// uid
			String imei = core.getIMEI();// imei
			String imsi = core.getIMSI();// imsi
			String mac = core.getMac();// mac
			params.add(new BasicNameValuePair("mac", mac));
			params.add(new BasicNameValuePair("imei", imei));
			params.add(new BasicNameValuePair("imsi", imsi));
			params.add(new BasicNameValuePair("cpu", core.getCPUinfo()));
			params.add(new BasicNameValuePair("system", core.getSysVer()));
			params.add(new BasicNameValuePair("ip", core.getIP()));
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("username", DianZGroup.username));
			// Spaces in the model are replaced, for example "Pixel 5" becomes "Pixel:5".
			params.add(new BasicNameValuePair("device_type", core.getMob()
					.replaceAll(" ", ":").trim()));
			params.add(new BasicNameValuePair("taskid", taskId));
			// The hash covers uid, imei, imsi, mac and taskId followed by Core.KEY, in that order;
			// reordering the parts changes the signature.
			params.add(new BasicNameValuePair("sign", Core.getMD5Str(uid + imei
					+ imsi + mac + taskId + Core.KEY)));
			params.add(new BasicNameValuePair("appid", Core.AppId));
			httpUtils.httpPostAsync(TaskinfoHtml.this, Core.getNewApi() + "?tp=danbao/taskoper&op=down", params, new HttpUtils.Answer() {// 上报不在主线程做；安装与提示回到主线程
				public void onAnswer(String resString) {
			try {
				JSONObject jsonObject = new JSONObject(resString);
				System.out.println(resString);
				if (jsonObject.has("status")
						&& jsonObject.getString("status").equals("1")) {
					String path = Environment.getExternalStorageDirectory()
							+ "/danbao/" + taskId + ".apk";
					Core.installApp(TaskinfoHtml.this, path, 0);
				} else {
					Toast.makeText(TaskinfoHtml.this,
							jsonObject.getString("msg"), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				}
			});
		} else {
			String path = Environment.getExternalStorageDirectory()
					+ "/danbao/" + taskId + ".apk";
			Core.installApp(TaskinfoHtml.this, path, 0);
		}
	}

	/**
	 * A countdown that ticks once per second and requires the target app to stay in front for the
	 * whole period.
	 */
	class MyCount extends CountDownTimer {
    public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
    }
    @Override
    public void onFinish() {         
    	if (tipsType==1){
    		tiyanEnd();
    		finish();
    	}else{
    		// The sign-in branch signs taskId, uid, day, imei, stamp and Core.KEY together, then
    		// sends a blocking GET request and shows the credited amount from "data" on status
    		// "1".
    		HttpUtils httpUtils = HttpUtils.getInstance();
        	try {
        		String uid = DianZGroup.uid;//uid
        		String name = DianZGroup.username;
        		String code = Core.getMD5Str(Core.getTaskCode("app_sign", uid)+ "YOUR_CODE_SALT");
        		String stamp = Core.getPhpStamp();
    	   	 	String imei = core.getIMEI();//imei
    	   	 	String imsi = core.getIMSI();//imsi
    	   	 	String mac = core.getMac();//mac
    	   	 	String signString = Core.getMD5Str(taskId+uid+tiyanDay+imei+stamp+Core.KEY);
    	   	 	// This string is only passed to Core.dump; the request actually sent on the next
    	   	 	// line is built separately and has no username.
    	   	 	String dzsign = Core.getNewApi()+"?tp=danbao/taskoper&op=sign&uid="+uid+"&taskid="+taskId+"&imei="+imei+"&stamp="+stamp+"&imsi="+imsi+"&mac="+mac+"&code="+code+"&day="+tiyanDay+"&tiyan="+firstStartTimeString+"&sign="+signString+"&username"+name+Core.APP_ID_TYPE+"&appid="+Core.AppId;
    	   	 	Core.dump(dzsign);
    	   	 	String resString = httpUtils.httpGet(Core.getNewApi()+"?tp=danbao/taskoper&op=sign&uid="+uid+"&taskid="+taskId+"&imei="+imei+"&stamp="+stamp+"&imsi="+imsi+"&mac="+mac+"&code="+code+"&day="+tiyanDay+"&tiyan="+firstStartTimeString+"&sign="+signString+Core.APP_ID_TYPE+"&appid="+Core.AppId);
    	   	 	JSONObject jsonObject = new JSONObject(resString);
    	   	 	if(jsonObject.getString("status").equals("1")){   	   	 		
    	   	 		Toast.makeText(TaskinfoHtml.this, getString(MResource.getIdByName(getApplication(),"string", "sign_success"))+jsonObject.getString("data")+getString(MResource.getIdByName(getApplication(),"string", "weibi")), Toast.LENGTH_LONG).show();
    	   	 	}else {
    	   	 	    Toast.makeText(TaskinfoHtml.this, getString(MResource.getIdByName(getApplication(),"string", "sign_fail")), Toast.LENGTH_LONG).show();
    	   	 	} 
        	} catch (Exception e) {
        		e.printStackTrace();
        	} 
    	}
    }   
    @Override
    public void onTick(long millisUntilFinished) {
    		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    	List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(100);		 	
	  	    String appName = rti.get(0).topActivity.getPackageName();
	  	    // The app still counts as in use when the top package is the target, a specific other
	  	    // package, or one containing "security" after index 0 with the target directly below
	  	    // it.
	  	    if (appName.equals(packagenameString) || appName.equals("com.qzone")
					|| (appName.indexOf("security") > 0 && rti.get(1).topActivity
							.getPackageName().equals(packagenameString))) {
	  	    	// The expression is true on even remaining seconds, so the reminder appears on
	  	    	// every other tick, for example at 30, 28 and 26 seconds.
	  	    	if ((millisUntilFinished / 1000) % 2 < 1 ) {
	  	    		Toast.makeText(TaskinfoHtml.this, getString(MResource.getIdByName(getApplication(),"string", "need_tiyan"))+TimeString.timeCountDown(millisUntilFinished),Toast.LENGTH_SHORT).show();
	    		}
	  	    }else{
	  	    	sendMsg(3,0);
	  	    	// The interval becomes 100*60*1000 = 6,000,000 ms, pushing any further tick far
	  	    	// away.
	  	    	mc.changeCountdownInterval(100*60*1000);
	  	    	}
    	}
    /**
     * Writes CountDownTimer's private mCountdownInterval through reflection; on failure it only
     * logs, and the interval stays as it was.
     */
    private void changeCountdownInterval(long time){
    	Class<?> cls;
    	try {
    		cls = Class.forName("android.os.CountDownTimer");
        	Field field = cls.getDeclaredField("mCountdownInterval");
        	field.setAccessible(true);
        	field.set(this, time);
    	} catch (Exception e) {
    		Log.e("Ye", "反射类android.os.CountDownTimer失败： "+e);
        	}}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Request code 0 is the install launched through Core.installApp; after installEnd,
			// modes 1 and 3 start a timer of firstStartTimeString seconds when that value is
			// non-empty, and mode 5 starts none.
			if (requestCode == 0) {
				installEnd();
				switch (reInstall) {
				case 1://正常下载安装
					Log.v("chan", "fff-->"+firstStartTimeString);
					if (!Core.isEmpty(firstStartTimeString)) {
						int lanchTime = Integer.parseInt(firstStartTimeString);
						mc = new MyCount(lanchTime * 1000, 1000);
						mc.start();
					}
					break;
				case 3://试玩直接跳过到启动
					if (!Core.isEmpty(firstStartTimeString)) {
						int lanchTime = Integer.parseInt(firstStartTimeString);
						mc = new MyCount(lanchTime * 1000, 1000);
						mc.start();
					}
					break;
				}
			} else if (requestCode != 1 && requestCode != 3) {
				Toast.makeText(
						TaskinfoHtml.this,
						getString(MResource.getIdByName(getApplication(),
								"string", "upload_img")), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			Toast.makeText(
					TaskinfoHtml.this,
					getString(MResource.getIdByName(getApplication(), "string",
							"upload_img")), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reports work status 3 for this task and, on status "1", shows the stored cashString as the
	 * reward.
	 */
	public void tiyanEnd() {
		try {
			String uid = DianZGroup.uid;// uid
			String imei = core.getIMEI();// imei
			String dzSecrectString = "YOUR_SIGN_KEY";
			String signBefore = core.params(DianZGroup.uid,
					DianZGroup.username);
			String signBefore1 = signBefore+"&taskid="
					+ taskId;
			String resString = Core.updateServiceWorkStatus(
					TaskinfoHtml.this, signBefore1, taskId, uid, imei, dzSecrectString, 3);
			JSONObject jsonObject = new JSONObject(resString);
			System.out.println(resString);
			if (jsonObject.has("status")
					&& jsonObject.getString("status").equals("1")) {
				Toast.makeText(
						TaskinfoHtml.this,
						getString(MResource.getIdByName(getApplication(),
								"string", "tiyan_success")) + cashString
								+ getString(MResource.getIdByName(getApplication(),
										"string", "weibi")), Toast.LENGTH_SHORT)
						.show();

			} else {
				Toast.makeText(TaskinfoHtml.this,
						jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The positive button starts a fresh download, and the negative button has no listener, so it
	 * only closes the dialog.
	 */
	public void reInstall(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(TaskinfoHtml.this);
		builder.setTitle(MResource.getIdByName(getApplication(), "string",
				"tips"));
		builder.setMessage(msg);
		builder.setPositiveButton(
				MResource.getIdByName(getApplication(), "string", "ok"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showDialog(DIALOG_DOWNLOAD_PROGRESS);
						thread = new Thread(runnable);
						thread.start();
					}
				});
		builder.setNegativeButton(
				MResource.getIdByName(getApplication(), "string", "cancle"),
				null);
		builder.show();
	}

	/**
	 * Acts only when the most recently installed package equals packagenameString. Mode 1 reports
	 * status 2 and launches on success; other modes launch directly. A map without "packageName"
	 * throws, and that exception is only printed.
	 */
	public void installEnd() {
		AllAppInfo allAppInfo = new AllAppInfo();
		Map<String, Object> appMap = allAppInfo.getLastInstall(this);
		try {
			if (appMap.get("packageName").toString()
					.equals(packagenameString)) {
				switch (reInstall) {
				case 1:// 正常
					String uid = DianZGroup.uid;// uid
					String imei = core.getIMEI();// imei
					String dzSecrectString = "YOUR_SIGN_KEY";
					String signBefore = core.params(DianZGroup.uid,
							DianZGroup.username);
					String allApps = Core.getAllApps(TaskinfoHtml.this);
					String newApps = "";
					// For example, "a,b" becomes "a,b,pkg", and an empty list becomes just "pkg".
					if (Core.isEmpty(allApps)) {
						newApps = packagenameString;
					} else {
						newApps = allApps + "," + packagenameString;
					}
					signBefore = signBefore + "&package=" + newApps;
					String signBefore1 = signBefore + "&taskid=" + taskId;
					String resString = Core.updateServiceWorkStatus(
							TaskinfoHtml.this, signBefore1, taskId, uid, imei, dzSecrectString, 2);
					JSONObject jsonObject = new JSONObject(resString);
					System.out.println(resString);
					if (jsonObject.has("status")
							&& jsonObject.getString("status").equals("1")) {
						Core.lanchApp(TaskinfoHtml.this, packagenameString, 1);
					} else {
						Toast.makeText(TaskinfoHtml.this,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					Core.lanchApp(TaskinfoHtml.this, appMap
							.get("packageName").toString(), 1);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// Reloads the page on every return so it shows the task's state after other screens or
		// installs.
		webView.reload();
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
