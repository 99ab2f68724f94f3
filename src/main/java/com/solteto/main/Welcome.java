/*
 * Startup screen that checks connectivity, creates the app folder and, one second later, starts
 * three independent asynchronous requests: share text, task ids and an update check. The update
 * check either offers a new package or falls through to device registration in checkLogin, which
 * stores the user map in static fields, fires a sign-in request and opens MainActivity. A
 * confirmed update is downloaded on a worker thread that reports through handler messages, so the
 * main thread can drive the progress dialog, verify the file and launch the installer. Static
 * fields keep the fetched results for other screens to read.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.solteto.Core.DeviceCore;
import com.solteto.Core.FileCore;
import com.solteto.Core.TransactionCore;
import com.solteto.android.R;
import com.solteto.entiy.TransactionParam;
import com.solteto.packetsdk.ControlUtil;
import com.solteto.packetsdk.Core;
import com.solteto.packetsdk.DzDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Welcome
 * 数据交换
 */
public class Welcome extends Activity {

	private static String TAG = "Welcome";
	public static String tuku_aid;

	/**
	 * Null until a registration response with return 0 arrives in checkLogin; the same map is also
	 * handed to MySplash.userMap.
	 */
	public static Map<String, Object> userMap;
	/**
	 * url and input are set by the download runnable on its worker thread and read again in that
	 * runnable's finally block.
	 */
	private URL url = null;
	private InputStream input;
	/**
	 * The progress dialog built in onCreateDialog; it stays null until the user confirms an
	 * update, and the handler and the IOException path dismiss it.
	 */
	private ProgressDialog dialog = null;
	private static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Set by downNewPackage before the download thread starts, which is the only place the
	 * runnable gets its address.
	 */
	private String urlString;
	/**
	 * Shared by checkUpdate, checkLogin and signin; signin reuses it without setting a charset
	 * itself.
	 */
	HttpUtils welcomeHttp = new HttpUtils();

	/**
	 * Empty strings until getShareContent finds an entry whose type is "1"; taskArray stays null
	 * until getTasks sees status "1".
	 */
	public static String shareContent="";
	public static String shareTitle="";
	public static String shareUrl="";
	public static JSONArray taskArray;
	
	final Handler mHandler = new Handler();
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			getShareContent();
			getTasks();
			checkUpdate();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// When offline, the toast dialog finishes the activity only on dismiss; setup below
			// still runs, so the delayed requests are still scheduled.
			if (!Core.isNetworkConnected(this)) {
				ControlUtil.showToastDialog(getApplication(), this, "请检查您的网络",
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								dialog.dismiss();
								Welcome.this.finish();
							}
						});

			}

			FileCore.createAppFolder();
			mHandler.postDelayed(mUpdateResults, 1000);
			MobclickAgent.setDebugMode(false);// 是否调式模式

			// Automatic page statistics are switched off, which is why onResume and onPause report
			// the session by hand.
			MobclickAgent.openActivityDurationTrack(false);// 禁止默认的页面统计方式

			MobclickAgent.updateOnlineConfig(this);// 更新在线参数

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取分享内容
	 */
	private void getShareContent() {
		
		 String url = "http://share.example/newapi.php?tp=control/share_config&op=list_by_appid&pt=1&appid=102";
		    HttpUtils httpUtils = new HttpUtils();
		    httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
		        @Override
		        public void onFailure(HttpException error, String msg) {
		            exceptionHandler(msg);
		        }
		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
		            try {
		                JSONObject jo = new JSONObject(responseInfo.result);
		                // Only the presence of "status" is checked, not its value; if several
		                // entries have type "1", the last one in the array wins.
		                if(jo != null&&jo.has("status")) {
		                    JSONArray ja = jo.getJSONArray("data");
		                    for (int i = 0; i < ja.length(); i++) {
		                    	JSONObject d = (JSONObject) ja.get(i);
		                    	if(d.getString("type").equals("1")){
		                    		shareTitle = d.getString("title");
		                    		shareContent = d.getString("content");
		                    		shareUrl = d.getString("url");
		                    	}
						}
		                }
		            } catch (JSONException e) {
		            exceptionHandler(e.getMessage());
		        	}
		        }   
		    });
		 }
	/**
	 * 获取部分任务信息
	 */
	private void getTasks() {
		String url = "http://tasks.example/index.php?tp=danbao/api_get_all_ids&op=all&appid=102";
	    HttpUtils httpUtils = new HttpUtils();
	    httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
	        @Override
	        public void onFailure(HttpException error, String msg) {
	        	exceptionHandler(msg);
	        }
	        @Override
	        public void onSuccess(ResponseInfo<String> responseInfo) {
	            try {
	                JSONObject jsonObject = new JSONObject(responseInfo.result);
	                // A response without "status" or "data" throws JSONException, which ends in a
	                // toast and leaves taskArray unchanged.
	                if (jsonObject.getString("status").equals("1")) {
	                	JSONArray ja = jsonObject.getJSONArray("data");
	                	taskArray = ja;
	                }
	            } catch (JSONException e) {
	                e.printStackTrace();
	                exceptionHandler(e.getMessage());
	            }
	        }   
	    });
	}
	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		String updateUrl = "http://user.example/apps/latest?appid=102&type=1" + "&stamps=" + Core.getPhpStamp() + "&version=" + Core.getClientVserion(this);
		welcomeHttp.configResponseTextCharset("GBK");
		welcomeHttp.send(HttpRequest.HttpMethod.GET,
				updateUrl , new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							int returns = jsonObject.getInt("return");
							// Three outcomes: return 0 with a non-empty map from Core.getMap
							// offers the update; return 0 with a null or empty map goes on to
							// registration; any other return only shows "result" and stays here. A
							// parse error or network failure also goes on to registration, so a
							// broken update server does not block startup.
							if (returns == 0) {
								Map<String, Object> map = Core.getMap(responseInfo.result);
								if(map != null&&!map.isEmpty()){
									downNewPackage(map.get("describe").toString(),
											map.get("packpage").toString());
								}else{
									checkLogin();
								}
							}else {
								exceptionHandler(jsonObject.getString("result"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							checkLogin();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						checkLogin();
					}
				});
	}

	/**
	 * 注册用户
	 */
	private void checkLogin() {
		// Device identifiers become the query string through TransactionCore.finalParams and are
		// appended to the member URL, while the device description goes in the POST body.
		List<TransactionParam> params = new ArrayList<TransactionParam>();
		params.add(new TransactionParam("appid", "102"));
		params.add(new TransactionParam("type", "1"));
		params.add(new TransactionParam("uuid", DeviceCore.getIMEI(this)));
		params.add(new TransactionParam("imsi", DeviceCore.getIMSI(this)));
		params.add(new TransactionParam("mac", DeviceCore.getMacAddress(this)));
		params.add(new TransactionParam("system", DeviceCore.getSysVer()));
		params.add(new TransactionParam("cpu", DeviceCore.getCPUinfo()));
		String urlParams = TransactionCore.finalParams("signin?", params);
		
		Core.dump(urlParams);
		RequestParams posts = new RequestParams();
		posts.addBodyParameter("device", DeviceCore.getMob());
		
		welcomeHttp.configResponseTextCharset("GBK");
		
		welcomeHttp.send(HttpRequest.HttpMethod.POST,
				"http://user.example/member/" + urlParams, posts, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				exceptionHandler(msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int returns = jsonObject.getInt("return");
					if (returns == 0) {
						userMap = Core.getMap(responseInfo.result);
						MySplash.userMap = userMap;
						// A response lacking uid or username does nothing more, so the user stays
						// on this screen with no message.
						if (userMap.containsKey("uid") && userMap.containsKey("username")) {
							// The sign-in request is fired and not awaited; navigation below
							// happens at once, and the sign-in result only shows up as a toast.
							signin(userMap.get("uid").toString(), userMap.get("username").toString());
							Log.v(TAG, "appiduuid");
							System.out.println("appid");
							System.out.println("uuid");
						
							String obj = userMap.get("object").toString();
							// Both branches open the main screen; the flag is true only when
							// "object" holds a non-empty value other than "exist".
							if (!Core.isEmpty(obj) && !"exist".equals(obj)) {
								go2Main(true);
							} else {
								go2Main(false);
							}
						}// 没有 uid、username 的登录结果不进主页（主页各处都要用）
					}else {
						exceptionHandler(jsonObject.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					exceptionHandler(e.getMessage());
				}

			}
		});
	}

	/**
	 * Every failure path of the requests ends here, so the user sees the server or exception text
	 * and the screen stays open.
	 */
	private void exceptionHandler(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	private void go2Main(boolean isRegister) {

		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from MainActivity does not
		// come back here.
		finish();
	}

	/**
	* 签到
	* @param uid
	 * @param uname
	*/
	private void signin(String uid, String uname) {
		Core core = new Core(this);
		String uuid = core.getIMEI();
		String imsi = core.getIMSI();
		String stamps = Core.getPhpStamp();
		// The token is an MD5 of the raw query string plus a fixed suffix; the URL sends the
		// username through Uri.encode, but the hash is taken over the unencoded name, so the
		// server must hash decoded values to match.
		String token = "signin?uid=" + uid + "&username=" + uname + "&type=1&uuid=" + uuid + "&imsi=" + imsi + "&stamps=" + stamps;
		String strMD5=Core.getMD5Str(token + "SIGNIN_SALT");//MD5加密
		String url = "http://signin.example/task/" +"signin?uid="+uid+"&username="+Uri.encode(uname)+"&type=1&uuid="+uuid+"&imsi="+imsi+"&stamps="+stamps+"&token="+strMD5;

		RequestParams posts = new RequestParams();
		welcomeHttp.send(HttpRequest.HttpMethod.GET,
				url, posts, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				exceptionHandler(msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int returns = jsonObject.getInt("return");
					// Success needs no action; any non-zero return is shown to the user.
					if (returns == 0) {
						//成功
					}else {
						//失败
						exceptionHandler(jsonObject.getString("result"));
					}
				} catch (JSONException e) {
					exceptionHandler(e.getMessage());
				}

			}
		});
		
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose: cancel ends the whole process
	 * through System.exit, and confirm clears the old package, shows the progress dialog and
	 * starts the download thread.
	 */
	private void downNewPackage(String note, String url) {
		urlString = url;
		Dialog dialog = new DzDialog.Builder(this)
				.setTitle(R.string.update_tips)
				.setMessage(
						getResources().getString(R.string.update_contents)
								+ note)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								System.exit(0);

							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								FileCore.clearPakeage();
								dialog.dismiss();
								showDialog(DIALOG_DOWNLOAD_PROGRESS);
								Thread t = new Thread(runnable);
								t.start();
							}
						}).create(getApplication(), R.layout.dialog);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:// 下载
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage(getString(R.string.downing_title));
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setCancelable(false);
			this.dialog.show();
			dialog = this.dialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {
				case -1:
					dialog.dismiss();// 下载失败
					String error = msg.getData().getString("error");
					Toast.makeText(Welcome.this, error, Toast.LENGTH_SHORT)
							.show();
					break;
				case 0:
					dialog.setMax(msg.arg1);
					break;
				case 1:
					dialog.setProgress(msg.arg1);
					break;
				case 2:
					dialog.dismiss();
					/* 安装文件下载完成，校验签名后开始安装 */
					File apkFile = new File(FileCore.AppFolder + "tuku_app.apk");
					// A package not signed like this app is deleted and not installed.
					if (!MySplash.isSignedLikeThisApp(Welcome.this, apkFile)) {
						apkFile.delete();
						Toast.makeText(Welcome.this, "安装包校验失败", Toast.LENGTH_SHORT).show();
						break;
					}
					 Uri fileuri=Uri.fromFile(apkFile);  
				     Intent intent = new Intent(Intent.ACTION_VIEW);  
				     intent.setDataAndType(fileuri, "application/vnd.android.package-archive");   
					Welcome.this.startActivity(intent);
					
					break;
				default:
					break;
				}

			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Lets the worker thread hand UI updates to handler, which runs on the main thread.
	 */
	public void sendMsg(int flag, int code) {
		Message message = new Message();
		message.what = flag;
		message.arg1 = code;
		handler.sendMessage(message);
	}

	// 下载失败：交给主线程关掉进度条并提示
	public void sendError(String error) {
		Message message = new Message();
		message.what = -1;
		message.getData().putString("error", error);
		handler.sendMessage(message);
	}

	/**
	 * Streams the package in 4096-byte chunks and sends progress after each one; for a 10000-byte
	 * file whose reads fill the buffer, progress goes 4096, 8192, 10000.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			try {
				url = new URL(urlString);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			HttpURLConnection conn = null;
			try {
				// A malformed address leaves url as it was (null on the first run), so
				// openConnection throws here and the user gets the retry message instead of a
				// file.
				conn = (HttpURLConnection) url.openConnection();
				input = conn.getInputStream();
				sendMsg(0, conn.getContentLength());

			} catch (Exception e) {// 地址无效(url 为 null)或连接失败：不写文件，不算下载完成
				e.printStackTrace();
				if (conn != null)
					conn.disconnect();
				sendError(getString(R.string.please_retry));
				return;
			}

			OutputStream output = null;
			boolean done = false;
			try {
				/* 写到SD卡 */
				File file = FileCore.createSdFile("tuku_app.apk");
				output = new FileOutputStream(file);
				/* 下载文件 */
				byte buffer[] = new byte[4096];
				int count = 0;
				int length;

				while ((length = input.read(buffer)) != -1) {
					count += length;
					output.write(buffer, 0, length);
					sendMsg(1, count);
				}
				output.flush();
				// done turns true only after every byte is written and flushed, so code 2 and the
				// install step never follow a partial download.
				done = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				sendError(getString(R.string.sdcard_unvaliable));
			} catch (IOException e) {
				// 下载线程中不能直接弹出 Toast，交给主线程
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						Toast.makeText(Welcome.this, getString(R.string.sdcard_unvaliable), Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			} finally {

				try {

					if (output != null)
						output.close();
					// input is non-null here because a failed connection already returned above.
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
			}
			if (done)
				sendMsg(2, 0);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics session is counted while this screen is visible.
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
