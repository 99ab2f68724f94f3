/*
 * Runs a WebView task page whose script calls back into this activity through the "contact"
 * bridge, and downloads task APKs with a progress dialog. down() stores the download URL and task
 * id, shows the dialog and starts a worker thread that runs appDown(). The worker sends numbered
 * messages to handler, which updates the dialog on the main thread. When a download completes,
 * downEnd() posts device identifiers to the task server and then calls Core.installApp on the
 * saved file. Purchase and recharge callbacks show a confirm dialog, send a GET through getBox(),
 * and reload the page when the answer's message is dismissed.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExTaskActivity extends ShareActivity {
	private String exTaskHtmlUrl;
	private WebView webView;
	private ProgressDialog dialog = null;
	public HttpUtils httpUtils = HttpUtils.getInstance();
	/**
	 * Set by the bridge's down() before the worker starts, and read by appDown() on the worker
	 * thread.
	 */
	public String donwloadString;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public TextView titleusername;
	public Bundle bundle;
	/**
	 * Worker thread that runs appDown(); the dialog's cancel button interrupts it, and down()
	 * replaces it once it has finished.
	 */
	public Thread t;
	/**
	 * Only the last path segment of the id the page passes in; it names both the saved APK and the
	 * "do" parameter that downEnd() reports.
	 */
	public String TaskId;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(!Thread.interrupted()){//是否被打断 ，false 代表没被打断
				Log.v("showThread", "currentThread().getId()=" + Thread.currentThread().getId());
				appDown();
			}

		}
	};
	/**
	 * Created while the activity is being constructed, so its messages are handled on the main
	 * thread; that is why the worker reports only through sendMsg().
	 */
	public Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
				if(!Thread.currentThread().isInterrupted()){
				// Codes sent by appDown(): 0 sets the maximum to the content length, 1 sets the
				// byte count read so far, 2 means the file was fully written, 4 means the file
				// could not be opened, and -1 carries an "error" string in its data bundle.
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
				case 4:
					Toast.makeText(ExTaskActivity.this,
							getString(MResource.getIdByName(getApplication(), "string", "sdcard_unvaliable")),
							Toast.LENGTH_SHORT).show();
					break;
				case -1:
					dialog.dismiss();
					String error = msg.getData().getString("error");
					Toast.makeText(ExTaskActivity.this, error, Toast.LENGTH_LONG).show();
					break;
				}
			}
				super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "webview_with_nav"));
		bundle = getIntent().getExtras();
		titleusername = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "username"));
		// Assumes the launching intent has extras with "title" and "url"; without them getExtras()
		// returns null and this line throws.
		titleusername.setText(bundle.getString("title"));
		webView = (WebView) findViewById(MResource.getIdByName(getApplication(), "id", "webView"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWillNotCacheDrawing(true);
		webView.addJavascriptInterface(new ContactPlugin(), "contact");
		// Adds its parameters with "&", so the passed URL must already have a query string.
		exTaskHtmlUrl = bundle.getString("url") + "&t_uid=" + DianZGroup.uid + "&t_username=" + DianZGroup.username;
		webView.loadUrl(exTaskHtmlUrl);
		webView.setWebViewClient(new BaseWebViewClient());
		findViewById(MResource.getIdByName(getApplication(), "id", "back")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(MResource.getIdByName(getApplication(), "id", "share")).setVisibility(View.VISIBLE);
		findViewById(MResource.getIdByName(getApplication(), "id", "share")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScreenShot.shoot(ExTaskActivity.this);
				showShare(false,"SinaWeibo", Environment.getExternalStorageDirectory() + "/danbao/save.png");
			}
		});
		// Created here but never started; down() checks isAlive(), which is false for a thread
		// that has not started, so the first download runs on a new thread.
		this.t = new Thread(this.runnable);
	}
	public void appDown() {
		URL url = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			// A malformed URL leaves url null; url.openConnection() then throws, the generic catch
			// below handles it, and is stays null, so the retry path runs.
			url = new URL(donwloadString);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		String path = "/danbao/";
		// Removes the APK left by an earlier run with the same TaskId, so a partial file is not
		// kept.
		File f = new File(Environment.getExternalStorageDirectory() + "/danbao/" + TaskId + ".apk");
		if (f.exists())
			f.delete();
		try {
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			// The length can be -1 when the server gives none; the value is passed on as the
			// dialog maximum anyway.
			sendMsg(0, conn.getContentLength());
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (is == null) {// 连接失败：不写文件，不算下载完成，关掉进度条提示重试
			if (conn != null)
				conn.disconnect();
			ControlUtil.sendRetryError(getApplication(), handler);
			return;
		}
		OutputStream os = null;
		try {
			FileUtils fileUtils = new FileUtils();
			fileUtils.createSDDir(path);
			File saveFile = fileUtils.createSdFile(path + TaskId + ".apk");
			if (saveFile == null) {
				return;// 不能创建文件，finally 里发 4（提示 SD卡不可用）
			}
			os = new FileOutputStream(saveFile);
			int count = 0;
			// Reads in 4 KB chunks. Example: a 10,000-byte file gives progress 4096, 8192, 10000;
			// the next read returns -1 and the loop ends.
			byte buf[] = new byte[1024 * 4];
			do {
				// Cancellation is checked only between reads, so it takes effect once the current
				// read returns.
				if (Thread.currentThread().isInterrupted()) {
					return;// 取消下载：不再读，也不发完成消息
				}
				int numread = 0;
				if (is != null)
					numread = is.read(buf);
				else
					return;
				if (numread == -1) {
					break;
				}
				count += numread;
				os.write(buf, 0, numread);
				// Sends the running total rather than the chunk size, because setProgress expects
				// an absolute value.
				sendMsg(1, count);
			} while (true);
			os.flush();
			sendMsg(2, 0);// 读完整个文件才算下载完成
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					// A null os means the save file was never opened, including the case where it
					// could not be created, so message 4 is sent instead of closing.
					os.close();
				} else {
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
	 * Builds a message from the worker thread so that every dialog change happens on the handler's
	 * thread.
	 */
	public void sendMsg(int what, int arg1) {
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		handler.sendMessage(message);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// This local variable hides the field; the field keeps the ProgressDialog so the handler
		// can update it.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage(getString(MResource.getIdByName(getApplication(), "string", "downing_title")));
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setCancelable(false);
			this.dialog.setButton(getString(MResource.getIdByName(getApplication(), "string", "cancel_down")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only sets the worker's interrupt flag, which appDown() checks between reads;
					// once interrupted, no completion message is sent.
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
	
	private void showNoticeDialog(String title,String message , final String url) {
		DzDialog.Builder customBuilder = new DzDialog.Builder(ExTaskActivity.this);
		customBuilder.setTitle(title).setMessage(message).setNegativeButton(getString(MResource.getIdByName(getApplication(), "string", "cancel")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(MResource.getIdByName(getApplication(), "string", "confirm")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The url passed in is relative; it is appended to Core.getPcAdress() before
				// getBox() adds the user parameters.
				getBox(Core.getPcAdress() + url);
			}
		});
		
		DzDialog dialog = customBuilder.create(getApplication(),MResource.getIdByName(getApplication(), "layout", "dialog"));
		dialog.show();
	}
	public void downEnd() {
		Core core = new Core(ExTaskActivity.this);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("t_uid", DianZGroup.uid));
		params.add(new BasicNameValuePair("moblie", core.getNumber()));
		params.add(new BasicNameValuePair("imei", core.getIMEI()));
		params.add(new BasicNameValuePair("android_id", core.getAndroid_id(ExTaskActivity.this)));
		params.add(new BasicNameValuePair("mac_id", core.getMac()));
		params.add(new BasicNameValuePair("imsi", core.getIMSI()));
		params.add(new BasicNameValuePair("iccid", core.getIccid()));
		params.add(new BasicNameValuePair("act", "doing"));
		// The install runs whatever the server answers: status "1", any other status (which also
		// shows "msg"), or an unparseable reply.
		httpUtils.httpPostAsync(ExTaskActivity.this, "http://www.taskhost.example/danbao.php?do=" + TaskId, params, new HttpUtils.Answer() {// 上报不在主线程做；安装与提示回到主线程
			public void onAnswer(String resString) {
		try {
			JSONObject jsonObject = new JSONObject(resString);
			if (jsonObject.getString("status").equals("1")) {
				Core.installApp(ExTaskActivity.this, Environment.getExternalStorageDirectory() + "/danbao/" + TaskId + ".apk", 0);
			} else {
				Core.installApp(ExTaskActivity.this, Environment.getExternalStorageDirectory() + "/danbao/" + TaskId + ".apk", 0);
				Toast.makeText(ExTaskActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Core.installApp(ExTaskActivity.this, Environment.getExternalStorageDirectory() + "/danbao/" + TaskId + ".apk", 0);
		}
			}
		});
	}

	private AsyncHttpResponseHandler boxHandler;// AsyncHttpClient 只弱引用回调：留住它，应答不被回收丢掉

	public void getBox(String url) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Assumes url already has a query string, since the parameters are joined with "&".
		client.get(url + "&t_uid=" + DianZGroup.uid + "&username=" + DianZGroup.username, boxHandler = new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				try {
					JSONObject jsonObject = new JSONObject(content);
					// A reply without valid JSON or without "msg" is only logged, and no dialog is
					// shown.
					showToast(jsonObject.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		});
	}
	public void showToast(String msg) {
		ControlUtil.showToastDialog(getApplication(), ExTaskActivity.this, msg, new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				// Reloads the page after the user closes the message, so the page reflects the
				// result of the purchase.
				webView.reload();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Methods of this object are exposed to page script as window.contact by the
	 * addJavascriptInterface call in onCreate.
	 */
	private final class ContactPlugin {
		public void localRefresh() {
			// Reloads the URL built in onCreate, which includes the user parameters, not the
			// WebView's current URL.
			webView.loadUrl(exTaskHtmlUrl);
		}

		/**
		 * Opens another instance of this activity; that instance adds the user parameters to url
		 * itself in onCreate.
		 */
		public void html5(String title, String url) {
			Intent intent = new Intent();
			intent.setClass(ExTaskActivity.this, ExTaskActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			startActivity(intent);
		}

		public void button(String pic, String TaskID, String cash) {
			Intent intent = new Intent();
			intent.putExtra("reg_pic", pic);
			intent.putExtra("task_id", TaskID);
			intent.putExtra("uid", DianZGroup.uid);
			intent.putExtra("reg_cash", cash);
			intent.putExtra("new", true);
			intent.setClass(ExTaskActivity.this, DeliveryActivity.class);
			startActivity(intent);
		}

		/**
		 * Opens the SMS app with the number and text filled in; the user still has to send the
		 * message.
		 */
		public void SentMsg(String number, String content) {
			Uri uri = Uri.parse("smsto:" + number);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", content);
			startActivity(it);
		}

		public void down(String url, String title, String id) {
			donwloadString = url;
			// Example: an id of "x/y/42" gives "42", so the APK is written as danbao/42.apk.
			TaskId = new File(id).getName();// 只取名称部分，apk 留在 danbao 目录内
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			// While a download is running, no second worker starts; only the fields above are
			// overwritten.
			if(!t.isAlive()){
				// a finished thread cannot be started again
				t = new Thread(runnable);
				t.start();
			}
		}

		public void dxwifi(String url) {
			showNoticeDialog(getString(MResource.getIdByName(getApplication(), "string", "tips")),"确定购买wifi时长卡吗",url);
		}

		public void yzf(String yuan, String dz) {
			// The amount is put into both the confirm text and the "money" parameter of the
			// request sent when the user confirms.
			showNoticeDialog(getString(MResource.getIdByName(getApplication(), "string", "tips")),"确定使用"+dz+"钻购买翼冲卡"+yuan+"元卡吗？","danbao.php?do=cqkdh&act=doing&money=" + yuan);
		}

		/**
		 * @Title: czjg
		 * @Description:充值回调
		 * @param cardid
		 * @param taskid
		 * @param cardWroth
		 * @param money
		 */
		public void czjg(String cardid, String taskid, String cardWroth, String money, String detail) {
			// The message uses the "title" extra of this activity; cardWroth and cardid become the
			// card_money and recharge_did parameters.
			showNoticeDialog(getString(MResource.getIdByName(getApplication(), "string", "tips")),"冻结"+money+"钻完成"+bundle.getString("title")+"充值任务,完成后获得"+detail+getString(MResource.getIdByName(getApplication(), "string", "weibi")),"danbao.php?do=task_cz&task_id=" + taskid + "&t_uid=" + DianZGroup.uid + "&card_money=" + cardWroth + "&recharge_did=" + cardid);
		}

		public void showList(String typeString,String title) {
			Intent intent = new Intent();
			intent.setClass(ExTaskActivity.this, TaskinfoHtml.class);
			intent.putExtra("task_id",typeString);
			intent.putExtra("title",title);
			startActivity(intent);
		}

		/**
		 * @Title: czjgg
		 * @Description:(充值广告回调)
		 * @param rechargeid
		 * @param taskid
		 * @param picUrl
		 */
		public void czjgg(String rechargeid, String taskid, String picUrl) {
			Intent intent = new Intent();
			intent.putExtra("reg_pic", picUrl);
			intent.putExtra("task_id", taskid);
			intent.putExtra("rechargeid", rechargeid);
			intent.setClass(ExTaskActivity.this, DeliveryActivity.class);
			startActivity(intent);
		}
	}
}
