/*
 * Shows a task's sign-in page in a WebView and lets that page drive an APK download, install,
 * timed trial and daily sign-in for the task named by the "pt_id" extra. Calls on the contact
 * object store the target package, timing and cash in fields, and set reInstall to pick the flow.
 * The download runs on worker thread t and reports through handler to the progress dialog. After
 * the download, downEnd installs the APK; with reInstall 1 it reports the download first.
 * onActivityResult with request code 0 then checks the install and starts a MyCount countdown,
 * which ends by reporting trial end or sign-in according to tipsType.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

@SuppressLint("JavascriptInterface")
public class SignHtml extends ShareActivity {
	/**
	 * Built once in onCreate and reloaded only by localRefresh; onResume reloads whatever page is
	 * current instead.
	 */
	private String signHtmlUrl;
	private WebView webView;
	/**
	 * Names the downloaded file, /danbao/<TaskId>.apk under external storage, and goes into every
	 * report and signature.
	 */
	public String TaskId;
	public TextView titleusername;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog dialog = null;
	/**
	 * A Thread can start only once, so callers make a new one from runnable before each start; the
	 * cancel button interrupts whichever one is current.
	 */
	public Thread t;

	public HttpUtils httpUtils = HttpUtils.getInstance();
	/**
	 * URL read by appDown, set by down and sign; a null or malformed value leaves url null, the
	 * resulting exception is caught, and the retry path runs.
	 */
	public String donwloadString;
	/**
	 * Countdown length in seconds as a decimal string, parsed with Integer.parseInt.
	 */
	public String firstStartTimeString;
	public String packagenameString;
	public String tiyantime;
	public String cashString;
	public MyCount mc;
	/**
	 * Flow selector: 1 is download or install with reporting, 3 is a trial of an app already
	 * present, and 5 is daily sign-in; downEnd, onActivityResult and installEnd branch on it.
	 */
	public int reInstall = 1;
	/**
	 * 1 makes MyCount.onFinish report trial end, and any other value (the sign paths set 2) makes
	 * it send the sign request; nothing here sets it back to 1.
	 */
	public int tipsType = 1;
	/**
	 * Day value from sign, used in both sign URLs and inside their MD5 signatures.
	 */
	public String dayString = "";
	Core core;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "webview_with_nav"));
		// The thread policy only logs disk and network access on this thread, while the VM policy
		// kills the process on a leaked SQLite object or an unclosed Closeable.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
		core = new Core(this);
		Bundle b = getIntent().getExtras();
		TextView pageTitleTextView = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "username"));
		pageTitleTextView.setText(b.getString("title") + getString(MResource.getIdByName(getApplication(), "string", "de_sign")));
		TaskId = new File(b.getString("pt_id")).getName();// 只取名称部分，apk 留在 danbao 目录内
		// Example: with TaskId "42" the query carries "&id=42" followed by the current uid and
		// AppId, asking for the sign view of that task.
		signHtmlUrl = Core.getNewApi() + "?tp=danbao/taskdetail&view=sign" + "&ac=sign" + "&id=" + TaskId
				+ "&uid=" + DianZGroup.uid + "&appid=" + Core.AppId;
		webView = (WebView) findViewById(MResource.getIdByName(getApplication(), "id", "webView"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Exposes ContactPlugin's methods to page script as the object contact; they read and
		// write this activity's fields.
		webView.addJavascriptInterface(new ContactPlugin(), "contact");
		webView.loadUrl(signHtmlUrl);
		webView.setWebViewClient(new BaseWebViewClient());
		// Created but not started, so the first isAlive check in down or showNoticeDialog sees
		// false and starts a fresh thread.
		t = new Thread(runnable);
		findViewById(MResource.getIdByName(getApplication(), "id", "back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(MResource.getIdByName(getApplication(), "id", "share")).setVisibility(View.VISIBLE);
		findViewById(MResource.getIdByName(getApplication(), "id", "share")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenShot.shoot(SignHtml.this);
				showShare(false, "SinaWeibo", Environment.getExternalStorageDirectory()+"/danbao/save.png");
			}
		});
	}

	/**
	 * Used by sign when the target app is absent or work_status is "0". The positive button shows
	 * the progress dialog and downloads donwloadString, but does not start a second thread while
	 * one is still running.
	 */
	private void showNoticeDialog(String title, String content) {
		// 构造对话框
		DzDialog.Builder customBuilder = new DzDialog.Builder(this);
		customBuilder.setTitle(title)
				.setMessage(content)
				.setNegativeButton(
						getString(MResource.getIdByName(getApplication(), "string", "cancel")),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						getString(MResource.getIdByName(getApplication(), "string", "down")),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								showDialog(DIALOG_DOWNLOAD_PROGRESS);
								if (!t.isAlive()) {
									t = new Thread(runnable);
									t.start();
								}
							}
						});
		customBuilder
				.create(getApplication(),
						MResource.getIdByName(getApplication(), "layout", "dialog"))
				.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage(this.getString(MResource.getIdByName(getApplication(), "string", "downing_title")));
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setCancelable(false);
			this.dialog.setButton(
					this.getString(MResource.getIdByName(getApplication(), "string", "cancel_down")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// appDown checks the flag after each read, so cancelling stops the
							// copy at the next chunk and message 2 is never sent.
							t.interrupt();
						}
					});
			this.dialog.show();
			dialog = this.dialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Runs on t and reaches the UI only through sendMsg: 0 sets the bar's max, 1 the bytes written
	 * so far, 2 marks completion, and 4 reports an output file that could not be opened.
	 */
	public void appDown() {
		URL url = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		String sdCard = "/danbao/";

		File file = new File(Environment.getExternalStorageDirectory()+sdCard+TaskId+".apk");
		if (file.exists()) {
			file.delete();
		}
		try {
			url = new URL(donwloadString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			
			// Content length is an int, and when the server sends none HttpURLConnection returns
			// -1, which becomes the bar's max.
			sendMsg(0, conn.getContentLength());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (is == null) {// 连接失败：不写文件，不算下载完成，关掉进度条提示重试
			if (conn != null)
				conn.disconnect();
			ControlUtil.sendRetryError(getApplication(), handler);
			return;
		}
		FileOutputStream os = null;
		try {
			FileUtils fileUtils = new FileUtils();
			fileUtils.createSDDir(sdCard);
			File fileApp = fileUtils.createSdFile(sdCard+TaskId+".apk");
			if(fileApp == null){
				return;// 不能创建文件，finally 里发 4（提示 SD卡不可用）
			}
			os = new FileOutputStream(fileApp);
			// Example: a 10,000-byte body read in full 4096-byte chunks sends progress 4096, 8192,
			// 10000; read may return fewer bytes, so the counts follow the actual reads.
			byte[] buffer = new byte[4096];
			int ch = 0;
			int length = 0;
			if (is != null) {
				while ((ch = is.read(buffer)) != -1) {
					// The partial file stays on disk after a cancel.
					if (Thread.currentThread().isInterrupted()) {
						return;// 取消下载：不再读，也不发完成消息
					}
					length = length+ch;
					os.write(buffer, 0, ch);
					sendMsg(1, length);
				}
				os.flush();
				sendMsg(2, 0);// 读完整个文件才算下载完成
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A failed read or write only toasts from the UI thread; message 2 is not sent, so
			// downEnd does not run.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SignHtml.this, R.string.downing_title, Toast.LENGTH_SHORT)
							.show();
				}
			});
			e.printStackTrace();
		} finally {
			try {
				// os is null only when the output file was never opened, because createSdFile
				// returned null or the stream could not be created, and that case is reported as
				// message 4.
				if (os != null) {
					os.close();
				}else{
					sendMsg(4, 0);
				}
				if (is != null) {
					is.close();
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
	 * Runs on the main thread from message 2. With reInstall 1 the download is reported first, and
	 * the install starts only when the reply's status is "1"; otherwise the reply's msg is
	 * toasted. Any other mode installs the saved file at once. The sign is the MD5 of TaskId
	 * followed by a fixed salt.
	 */
	public void downEnd() {
		if (reInstall == 1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("t_uid", DianZGroup.uid));
			params.add(new BasicNameValuePair("imei", core.getIMEI()));
			params.add(new BasicNameValuePair("task_id", TaskId));
			String sign = Core.getMD5Str(TaskId+"YOUR_DOWNLOAD_SALT");
			params.add(new BasicNameValuePair("sign", sign));
			httpUtils.httpPostAsync(SignHtml.this, Core.getNewApi() + "?tp=danbao/taskoper&op=down", params, new HttpUtils.Answer() {// 上报不在主线程做；安装与提示回到主线程
				public void onAnswer(String resString) {
			try {
				JSONObject jsonObject = new JSONObject(resString);
				if ("1".equals(jsonObject.optString("status"))) {
					Core.installApp(SignHtml.this, Environment.getExternalStorageDirectory()
							+ "/danbao/" + TaskId + ".apk", 0);
				} else {
					Toast.makeText(SignHtml.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				}
			});
		} else {
			Core.installApp(this, Environment.getExternalStorageDirectory()
					+ "/danbao/" + TaskId + ".apk",0);
		}
	}

	@Override
	@SuppressLint("ShowToast")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is treated as the return from an install started with Core.installApp.
		if (requestCode == 0) {
			installEnd();
			switch (reInstall) {
			case 1:
				// This case has no try, so the value must be a decimal integer, and seconds * 1000
				// is computed as an int before widening, so at most 2147483. Example: "30" gives
				// MyCount(30000, 1000), ticking about once a second.
				int lanchTime = Integer.parseInt(firstStartTimeString);
				mc = new MyCount((long) (lanchTime * 1000), 1000);
				mc.start();
				break;
			case 5:
				HttpUtils httpUtils = HttpUtils.getInstance();
				try {
					String uid = DianZGroup.uid;
					String username = DianZGroup.username;
					String imei = core.getIMEI();
					String key = "YOUR_SIGN_KEY";
					String timestamp = Core.getPhpStamp();
					String code = Core.getTaskCode(Core.APP_SIGN, uid);
					String signsign = Core.getMD5Str(code+"YOUR_CODE_SALT");
					// MD5 over TaskId, uid, dayString, imei, timestamp and key, joined in that
					// order with no separator; code is hashed separately with its own salt, and
					// both travel with the stamp in argus.
					String sign = Core.getMD5Str(TaskId+uid+dayString+imei+timestamp+key);
					
					String argus = "&code="+signsign+"&stamp="+timestamp+"&sign="+sign;
					
					String signaturlString = Core.getNewApi()+ "?tp=control/taskoper"
							+ "&appid="	+ Core.AppId + "&plate_type="+"1"+"&op=signday" 
							+ core.params(uid, username)
							+ "&taskid=" + TaskId
							+ "&day=" + dayString
							+ argus;
					// Runs on the main thread; any exception, including a reply that is not JSON,
					// is caught and only printed.
					String checkString = httpUtils.httpGet(signaturlString);
					JSONObject jsob = new JSONObject(checkString);
					if (jsob.getString("status").equals("1")) {
						Core.lanchApp(this, packagenameString,3);
						// The reply's data gives the sign-in countdown in seconds; tipsType 2
						// makes onFinish send the sign request instead of reporting trial end.
						int signTime = Integer.parseInt(jsob.getString("data"));
						tipsType = 2;
						mc = new MyCount((long) (signTime * 1000), 1000);
						mc.start();
					} else {
						Toast.makeText(
								this,
								getString(MResource.getIdByName(getApplication(), "string", "sign_noru")),
								1).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		} else if (requestCode == 1 || requestCode == 3) {
		} else {
			// Reached by any request code other than 0, 1 and 3.
			Toast.makeText(
					this,
					getString(MResource.getIdByName(getApplication(),"string", "upload_img")),
					0).show();
		}
	}

	/**
	 * Reports work status 3 through Core.updateServiceWorkStatus, then toasts cashString between
	 * the tiyan_success and weibi strings, or the reply's msg; a reply without status counts as
	 * failure.
	 */
	public void tiyanEnd() {
		try {
			String uid = DianZGroup.uid;
			String imei = core.getIMEI();
			String key = "YOUR_SIGN_KEY";

			String params = core.params(uid, DianZGroup.username)+ "&taskid=" + TaskId;
			
			String jsonString = Core.updateServiceWorkStatus(this, params,TaskId,uid,imei,key,3);
			JSONObject jsob = new JSONObject(jsonString);
			if (jsob.has("status") && jsob.getString("status").equals("1")) {
				Toast.makeText(
						this,
						getString(MResource.getIdByName(getApplication(), "string", "tiyan_success"))
								+ cashString
								+ getString(MResource.getIdByName(getApplication(), "string", "weibi")), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, jsob.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks before downloading again. OK always starts a new thread, without the isAlive check used
	 * elsewhere, and downloads whatever donwloadString holds.
	 */
	public void reInstall(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MResource.getIdByName(getApplication(), "string", "tips"));
		builder.setMessage(msg);
		builder.setPositiveButton(MResource.getIdByName(getApplication(), "string", "ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialog(DIALOG_DOWNLOAD_PROGRESS);
						t = new Thread(runnable);
						t.start();
					}
				});
		builder.setNegativeButton(MResource.getIdByName(getApplication(), "string", "cancle"), null);
		builder.show();
	}
	/**
	 * Acts only when the package AllAppInfo reports as last installed equals packagenameString. In
	 * mode 1 it appends the package to the installed list: "a.b,c.d" becomes "a.b,c.d,<pkg>", and
	 * an empty list becomes "<pkg>". It sends that list as work status 2, then launches the app;
	 * other modes only launch it.
	 */
	public void installEnd() {
		AllAppInfo app = new AllAppInfo();
		Map<String, Object> pm = app.getLastInstall(this);
		if (pm.get("packageName").toString().equals(packagenameString)) {
			if (reInstall == 1 ) {
				String params = core.params(DianZGroup.uid,
						DianZGroup.username);
				String apps = Core.getAllApps(this);
				if (Core.isEmpty(apps)) {
					apps = packagenameString;
				} else {
					apps = apps + "," + packagenameString;
				}
				params = params
						+ "&package="
						+ apps;
				String uid = DianZGroup.uid;
				String imei = core.getIMEI();
				String key = "YOUR_SIGN_KEY";
				Core.updateServiceWorkStatus(
						this,
						params + "&taskid=" + TaskId,
						TaskId,
						uid,
						imei,
						key,
						2);
				Core.lanchApp(this, packagenameString,1);
			} else {
				Core.lanchApp(this, pm.get("packageName").toString(),1);
			}
		}
	}
	
	/**
	 * Packs a code into what and a number into arg1 and queues them on handler, letting worker
	 * code drive the dialog; the codes are those in handleMessage.
	 */
	public void sendMsg(int x,int y){
		Message msg = new Message();
		msg.what = x;
		msg.arg1 = y;
		handler.sendMessage(msg);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Thread.interrupted clears the flag as it tests it, and a thread interrupted before
			// it gets going skips the download.
			if (!Thread.interrupted()) {
				Log.v("showThread", "start");
				Log.v("showThread", "thread.getId=" + Thread.currentThread().getId());
				appDown();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					dialog.setMax(msg.arg1);
					break;
				case 1:
					dialog.setProgress(msg.arg1);
					break;
				case 2:
					dialog.dismiss();
					downEnd();
					break;
				case 3:
					if (mc != null){
						mc.cancel();
						Toast.makeText(
								SignHtml.this,
								getString(MResource.getIdByName(getApplication(), "string", "time_isne")),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:
					Toast.makeText(
							SignHtml.this,
							getString(MResource.getIdByName(getApplication(), "string", "sdcard_unvaliable")),
							Toast.LENGTH_SHORT).show();
					break;
				case -1:
					dialog.dismiss();
					String error = msg.getData().getString("error");
					Toast.makeText(SignHtml.this, error, Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each method sets the mode fields before starting its flow, because the later install result
	 * and countdown callbacks read those fields.
	 */
	private final class ContactPlugin {
		public ContactPlugin() {
		}

		public void localRefresh() {
			webView.loadUrl(signHtmlUrl);
		}

		public void html5(String title, String url) {
			Intent intent = new Intent();
			intent.setClass(SignHtml.this, ExTaskActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			startActivity(intent);
		}

		/**
		 * Starts mode 1; the progress dialog is shown even while a download is running, but then
		 * no second thread is started.
		 */
		public void down(String url, String packagename, String firsttime,
				String cash) {
			reInstall = 1;
			donwloadString = url;
			firstStartTimeString = firsttime;
			packagenameString = packagename;
			cashString = cash;
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (!t.isAlive()) {
				t = new Thread(runnable);
				t.start();
			}
		}

		/**
		 * Mode 1 without downloading when an earlier APK for this task is still on disk; otherwise
		 * offers a fresh download with the del_sign message.
		 */
		public void install(String packagenamd, String firsttime, String cash) {
			reInstall = 1;
			packagenameString = packagenamd;
			firstStartTimeString = firsttime;
			cashString = cash;
			File file = new File(Environment.getExternalStorageDirectory() + "/danbao/"+ TaskId + ".apk");
			if (file.exists()) {
				Core.installApp(SignHtml.this, Environment.getExternalStorageDirectory()
						+ "/danbao/" + TaskId + ".apk",0);
			} else {
				reInstall(getString(MResource.getIdByName(getApplication(), "string", "del_sign")));
			}
		}

		/**
		 * Mode 3: launches the app at once and counts firsttime seconds; tipsType is not set here,
		 * so onFinish reports trial end only while it is still 1.
		 */
		public void tiyan(String packagenamd, String firsttime, String cash) {
			reInstall = 3;
			packagenameString = packagenamd;
			firstStartTimeString = firsttime;
			cashString = cash;
			Core.lanchApp(SignHtml.this, packagenameString,3);
			int signTime = Integer.parseInt(firsttime);
			mc = new MyCount((long) (signTime * 1000), 1000);
			mc.start();
		}
		public void jiaogao(String pic,String reg_cash) {
			Intent it = new Intent();
			it.putExtra("reg_pic", pic);
			it.putExtra("task_id", TaskId);
			it.putExtra("uid", DianZGroup.uid);
			it.putExtra("reg_cash", reg_cash);
			it.setClass(SignHtml.this, DeliveryActivity.class);
			startActivity(it);
		}
		/**
		 * Mode 5. If the app is installed and work_status is not "0", signday is requested at
		 * once; on status "1" the app launches and firsttime seconds are counted with tipsType 2.
		 * Otherwise the notice dialog offers to download appurl, after which the install and
		 * onActivityResult case 5 send signday. This sign is MD5 of TaskId, uid and key only.
		 */
		public void sign(final String firsttime, final String packagename,
				final String appurl, String day,String work_status) {
			reInstall = 5;
			packagenameString = packagename;
			donwloadString = appurl;
			firstStartTimeString = firsttime;
			dayString = day;
			if (Core.checkInstall(SignHtml.this, packagename) && !work_status.equals("0")) {
				HttpUtils httpUtils = HttpUtils.getInstance();
				try {
					String signString = "?tp=danbao/taskoper&op=signday"
							+ "&username=" + DianZGroup.username
							+ "&imei=" + core.getIMEI()
							+ "&uid=" + DianZGroup.uid
							+ "&taskid=" + TaskId
							+ "&day=" + day
							+ "&sign=" + Core.getMD5Str(TaskId+DianZGroup.uid+"YOUR_SIGN_KEY");
					String checkString = httpUtils.httpGet(Core.getNewApi()+ signString);
					Core.dump(checkString);
					JSONObject jsob = new JSONObject(checkString);
					if (jsob.getString("status").equals("1")) {
						Core.lanchApp(SignHtml.this, packagename,3);
						tipsType = 2;
						int signTime = Integer.parseInt(firsttime);
						mc = new MyCount((long) (signTime * 1000), 1000);
						mc.start();
					} else {	
						ControlUtil.showToastDialog(getApplication(), SignHtml.this, jsob.getString("msg").toString()+getString(MResource.getIdByName(getApplication(), "string", "today_notr")), null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showNoticeDialog(getString(MResource.getIdByName(getApplication(), "string","tips")),
						getString(MResource.getIdByName(getApplication(), "string","down_tip1")));
			}
		}

	}

	/**
	 * Countdown shared by the trial and sign-in flows; kept in mc so message 3 can cancel it.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// tipsType 1 reports trial end and closes; otherwise op=sign is sent with the same
			// signature layout as signday in onActivityResult, and the activity closes only on
			// status "1", after toasting the reward from data.
			if (tipsType == 1) {
				tiyanEnd();
				finish();
			} else {
				HttpUtils httpUtils = HttpUtils.getInstance();
				try {
					String uid = DianZGroup.uid;
					String imei = core.getIMEI();
					String key = "YOUR_SIGN_KEY";
					String timestamp = Core.getPhpStamp();
					String code = Core.getTaskCode(Core.APP_SIGN, uid);
					String signsign = Core.getMD5Str(code+"YOUR_CODE_SALT");
					String sign = Core.getMD5Str(TaskId+uid+dayString+imei+timestamp+key);
					
					String argus = "&code="+signsign+"&stamp="+timestamp+"&sign="+sign;
					
					String signString = "?tp=danbao/taskoper&op=sign"
							+ core.params(uid, DianZGroup.username)
							+ "&taskid=" + TaskId
							+ "&day=" + dayString
							+ argus;
					String json = httpUtils.httpGet(Core.getNewApi()+ signString);
					JSONObject jsob = new JSONObject(json);
					if (jsob.getString("status").equals("1")) {
						Toast.makeText(
								SignHtml.this,
								getString(MResource.getIdByName(getApplication(), "string", "sign_success"))
										+ jsob.getString("data")
										+ getString(MResource.getIdByName(getApplication(), "string", "weibi")), 1)
								.show();
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The target must be the top task. The one exception is a top package with "security"
			// after its first character while the target is second. Any other top package sends
			// message 3 and pushes the interval to 6,000,000 ms.
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(100);
			String pkname = list.get(0).topActivity.getPackageName();
			if (!(pkname.equals(packagenameString))) {
				if ((pkname.indexOf("security") > 0) && (list.get(1).topActivity.getPackageName().equals(packagenameString))) {
				} else {
					sendMsg(3,0);
					mc.changeCountdownInterval(6000000L);
				}
			} else {
				// Example: 29,400 ms left gives howLong 29 (odd, no toast), and 28,400 gives 28
				// (toast), so the need_tiyan reminder shows on about every other tick.
				long howLong = millisUntilFinished / 1000;
				if (howLong % 2 < 1) {
					Context mcontext = SignHtml.this;
					Toast.makeText(
							mcontext,
							getString(MResource.getIdByName(getApplication(), "string", "need_tiyan")) 
									+ TimeString.timeCountDown(millisUntilFinished),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Writes CountDownTimer's private interval field by reflection; if that fails the error is
		 * only logged and the interval stays as it was.
		 */
		private void changeCountdownInterval(long newValue) {
			try {
				Class<?> cls = Class.forName("android.os.CountDownTimer");
				Field field = cls.getDeclaredField("mCountdownInterval");
				field.setAccessible(true);
				field.set(this, newValue);
			} catch (Exception e) {
				Log.e("Ye", "反射类android.os.CountDownTimer失败： " + e);
			}
		}
	}

	@Override
	public void onResume() {
		// Reloads the current page on every resume, including the first one, which follows the
		// load started in onCreate.
		webView.reload();
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
