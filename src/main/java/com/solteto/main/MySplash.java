/*
 * Runs the start-up sequence. After SPLASH_TIME milliseconds it checks the network, asks the
 * server whether a newer build exists, and either offers to download it or goes on to device
 * login. The download runs on a worker thread that writes the package to AppFolder + AppName and
 * reports to the main thread through handler messages: 0 carries the size, 1 the bytes so far, 2
 * completion and -1 an error. On completion the file's signing certificates are compared with this
 * app's before the installer opens. A successful login stores the reply in the static userMap,
 * which other screens read, and backToLogin sends those screens back here while it is null.
 */
package com.solteto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solteto.Core.DeviceCore;
import com.solteto.Core.TransactionCore;
import com.solteto.android.R;
import com.solteto.packetsdk.DzDialog;
import com.solteto.entiy.TransactionParam;
import com.solteto.packetsdk.Core;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySplash extends Activity {
	/**
	 * Delay in milliseconds before the network check starts.
	 */
	public static int SPLASH_TIME = 500;

	public static final String AppName = "13you.apk"; // apk 名字

	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	public static final String AppFolder = Environment
			.getExternalStorageDirectory() + "/13you/"; // apk 文件夹

	HttpUtils welcomeHttp = new HttpUtils();
	/**
	 * Opened by the connection step of runnable and read and closed by its copy step.
	 */
	private InputStream input; // 输入流
	private URL url = null;
	private ProgressDialog dialog = null; // 进度条
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Null until checkLogin gets a successful reply; backToLogin tests it.
	 */
	public static Map<String,Object> userMap;
	
	/**
	 * Set by downNewPackage before the download thread starts; runnable reads it.
	 */
	private String urlString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Handler().postDelayed(new Runnable(){
			public void run(){			
				// Without a network only a toast is shown and the splash stays; neither the update
				// check nor login is started.
				if(Core.isNetworkConnected(MySplash.this)){
					updateCheck();
				}else{
					Toast.makeText(MySplash.this, "网络未连接， 请检查您的网络",Toast.LENGTH_LONG).show();
				}
				
			}
			//延迟0.5秒启动
		}, SPLASH_TIME);

	}
	
	

		@SuppressLint("HandlerLeak")
		public Handler handler = new Handler(){
			public void handleMessage(Message msg){
				// Runs on the main thread, where the handler was created. dialog is the
				// ProgressDialog made by onCreateDialog, which exists here because showDialog runs
				// before the download thread starts.
				if(!Thread.currentThread().isInterrupted()){
					switch (msg.what) {
					case 0: //开始更新
						// 设置进度条栏的最大值
						dialog.setMax(msg.arg1);
						break;		
					case 1: //更新中
						// 更新进度
						dialog.setProgress(msg.arg1);
						break;
					case 2: //结束更新
						dialog.dismiss();
						// finish runs before the signature check, so the splash closes whether or
						// not the installer opens.
						finish();
						
						File apkFile = new File(AppFolder + AppName);
						// A package that cannot be parsed, or whose signatures differ from this
						// app's, is deleted and never handed to the installer.
						if (!isSignedLikeThisApp(MySplash.this, apkFile)) {
							apkFile.delete();
							Toast.makeText(MySplash.this, "安装包校验失败", Toast.LENGTH_SHORT).show();
							break;
						}
						Uri uri = Uri.fromFile(apkFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(
								uri,
								"application/vnd.android.package-archive");
						startActivity(intent);
						break;
					case -1: //程序错误
						// 可换成其他处理
						dialog.dismiss();
						String error = msg.getData().getString("error");
						Toast.makeText(MySplash.this, error, Toast.LENGTH_SHORT).show();
						break;
					}	
				}
				super.handleMessage(msg);
			}
		};	
	
		
	    public void sendMsg(int flag,int size){
	    	Message m = new Message();
	    	m.what = flag;
	    	m.arg1 = size;
	    	handler.sendMessage(m);
	    }

	    // 下载失败：交给主线程关掉进度条并提示
	    public void sendError(String error) {
	    	Message m = new Message();
	    	m.what = -1;
	    	m.getData().putString("error", error);
	    	handler.sendMessage(m);
	    }
	   
	    /**
	     * Runs on the thread started from downNewPackage. The connection step sends 0 with the
	     * content length or an error. The copy loop sends 1 after each chunk with the running
	     * total, and finally sends 2 only when done was set, meaning the whole stream was copied
	     * and flushed.
	     */
	    Runnable runnable=new Runnable() {
			@Override
			public void run() {
				
				try {
					url = new URL(urlString);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}		
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) url.openConnection();
					input = con.getInputStream();
					int size = con.getContentLength();	 
					sendMsg(0,size);
				} catch (Exception e) {// 地址无效(url 为 null)或连接失败：不写文件，不算下载完成
					e.printStackTrace();
					if (con != null)
						con.disconnect();
					sendError(getString(R.string.please_retry));
					return;
				}
				OutputStream output = null;
				boolean done = false;
				try {
					/**
					 * 把数据存入路径+文件名
					 **/
					File file = new File(AppFolder + AppName);
					file.createNewFile();
					output = new FileOutputStream(file);

					/**
					 * 写入到文件 （边读边写）
					 **/
					byte buffer[] = new byte[1024 * 4];// 缓冲区
					int totalSize = 0; // 统计总共读取的流大小
					do {
						// read returns -1 at end of stream. If each read fills the buffer, a
						// 10000-byte package arrives as 4096, 4096 and 1808 bytes, giving progress
						// values 4096, 8192 and 10000.
						int numread = input.read(buffer);
						if (numread == -1) {
							break;
						}
						totalSize += numread;
						output.write(buffer, 0, numread);			
						sendMsg(1,totalSize); //更新中
					} while (true);
					output.flush();
					done = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					sendError("SD卡暂不可用");
				} catch (IOException e) {
					// 下载线程中不能直接弹出 Toast，交给主线程
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.dismiss();
							Toast.makeText(MySplash.this, "SD卡暂不可用", Toast.LENGTH_SHORT)
									.show();
						}
					});
					e.printStackTrace();
				} finally {
					try {
						if (output != null)
							output.close();
						// Both streams are closed and the connection dropped on every path through
						// the copy step, including the two error branches.
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					con.disconnect();
					if (done)
						sendMsg(2, 0);//结束更新
				}
			}
		};


	 /**
	  * Reports the login to the promotion endpoint. The query is puid, uid and username, where
	  * puid comes from getAssetUid and the value "123456" is replaced by "0". The token is the MD5
	  * of "reg?" plus that query plus a fixed suffix, and the reply is only printed.
	  */
	 private void signin(String uid,String uname) {
		String url="http://portal.example/prom/reg?";

		String tgid=Core.getAssetUid(this);
		if(tgid.equals("123456")){
			tgid="0";
		}
		
		String strToken = "puid="+tgid+"&uid="+uid+"&username="+uname;
		
		url+=strToken;
		
		strToken = Core.getMD5Str("reg?"+strToken+"TOKEN_SALT_PLACEHOLDER");
		url+="&token="+strToken;		
		HttpUtils httpUtil=new HttpUtils();
		
		httpUtil.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> resInfo) {
				System.out.println(resInfo);
			}
			
		});
		
	}

	// 登录
	public void checkLogin() {
		// Device identifiers go into the query through finalParams, while the device string
		// travels in the POST body; replies are decoded as GBK.
		List<TransactionParam> params = new ArrayList<TransactionParam>();
		params.add(new TransactionParam("appid", "102"));
		params.add(new TransactionParam("type", "1"));
		params.add(new TransactionParam("uuid", DeviceCore.getIMEI(this)));
		params.add(new TransactionParam("imsi", DeviceCore.getIMSI(this)));
		params.add(new TransactionParam("mac", DeviceCore.getMacAddress(this)));
		params.add(new TransactionParam("system", DeviceCore.getSysVer()));
		params.add(new TransactionParam("cpu", DeviceCore.getCPUinfo()));
		String params_str = TransactionCore.finalParams("signin?", params);
		Core.dump(params_str);
		RequestParams params_post = new RequestParams();
		params_post.addBodyParameter("device", DeviceCore.getMob());
		welcomeHttp.configResponseTextCharset("GBK");
		welcomeHttp.send(HttpRequest.HttpMethod.POST, "http://members.example/"
				+ "member/" + params_str, params_post,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						exceptionHandler(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> resInfo) {
						try {
							JSONObject jo = new JSONObject(resInfo.result);
							// A return of 0 means success; any other value means result holds a
							// message, which is shown.
							if (jo.getInt("return") == 0) {
								userMap=Core.getMap(resInfo.result);
								if(userMap.containsKey("uid")&&userMap.containsKey("username")){
									// signin is not awaited, so MainActivity starts right after
									// the request is sent.
									signin(userMap.get("uid").toString(),userMap.get("username").toString());
								
									Intent i = new Intent(MySplash.this,
											MainActivity.class);
									MySplash.this.startActivity(i);
									MySplash.this.finish();
								}// 没有 uid、username 的登录结果不进主页（主页各处都要用）
							} else {
								exceptionHandler(jo.getString("result"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							exceptionHandler(e.getMessage());
						}

					}
				});
	}

	// 判断是否更新
	private void updateCheck() {
		// A request failure, a non-zero return, an empty map and any exception while reading the
		// reply all fall through to checkLogin, so a failed update check still leads to login.
		String strStamp = Core.getPhpStamp();
		String in_url = "http://members.example/" + "apps/latest?appid=" + "102"
				+ "&type=1&version=" + Core.getClientVserion(this) + "&stamps="
				+ strStamp;
		Core.dump(in_url);
		try {
			welcomeHttp.configResponseTextCharset("GBK");
			welcomeHttp.send(HttpRequest.HttpMethod.GET, in_url,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							checkLogin();
						}

						@Override
						public void onSuccess(ResponseInfo<String> resInfo) {
							try {
								JSONObject jsonObject = new JSONObject(resInfo.result);
								if (jsonObject.getInt("return") == 0) {
									Map<String, Object> updateMap=Core.getMap(resInfo.result);
									if(updateMap==null||updateMap.isEmpty()){
										checkLogin();
									}else{
										// A non-empty map means an update: describe is shown as
										// text and packpage is the download URL. A missing key
										// throws, is caught below and leads to login.
										downNewPackage(updateMap.get("describe").toString(),updateMap.get("packpage").toString());
									}
								} else {
									checkLogin();
								}
							} catch (Exception e) {
								checkLogin();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 显示提示框
	public void downNewPackage(String msg,String url) {	
		// Cancel exits the whole process, and the dialog is made non-cancelable, so the user must
		// choose. Confirm prepares the folder, removes any older file, shows the progress dialog
		// and only then starts the download thread.
		urlString=url;
		DzDialog.Builder customBuilder = new DzDialog.Builder(MySplash.this);
		customBuilder
				.setTitle(R.string.update_tips)
				.setMessage(getResources().getString(R.string.update_contents) + msg)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								System.exit(0);
							}
						}).setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								File file = new File(AppFolder);
								if (!file.exists()) {
									file.mkdir();
								}
								file = new File(AppFolder + AppName);
								if (file.exists()) {
									file.delete();
								}
								dialog.dismiss();
								// On first use showDialog calls onCreateDialog, which assigns
								// dialog; this must happen before the thread sends any message the
								// handler reads it for.
								showDialog(DIALOG_DOWNLOAD_PROGRESS);
								Thread t = new Thread(runnable);
								t.start();
								
							}

						});

		Dialog dialog = customBuilder.create(getApplication(), R.layout.dialog);
		dialog.setCancelable(false);
		dialog.show();
	}

	// 创建进度条
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the download id gets a dialog and every other id returns null; the framework keeps
		// the created dialog, so a later showDialog with the same id reuses it.
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			/**
			 * 进度条
			 **/
			dialog = new ProgressDialog(MySplash.this);
			dialog.setMessage("下载中…");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.show();
			return dialog;
		default:
			return null;
		}
	}

	private void exceptionHandler(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// 进程被回收后直接重建的页面（主页、兑换、推广）没有登录结果：先回启动页登录
	static boolean backToLogin(Activity activity) {
		// Returns true after starting the splash and finishing the caller; callers must return at
		// once, as MainActivity.onCreate does.
		if (userMap != null) {
			return false;
		}
		activity.startActivity(new Intent(activity, MySplash.class));
		activity.finish();
		return true;
	}

	// Welcome 的更新下载也用这项校验
	static boolean isSignedLikeThisApp(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
