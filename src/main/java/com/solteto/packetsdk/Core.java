/*
 * Shared static helpers for the SDK: fixed server addresses, MD5 signing, parsing of the JSON
 * result object, package queries, app install and launch, and two server reports, task status and
 * share. Instance methods wrap a Context and read device identifiers, mostly through DeviceCore or
 * the telephony service. The status report adds the fragment from params() to getNewApi() and
 * signs it with getMD5Str over task id, uid, imei, status and key. registerShare reads uid and
 * username from the statics that DianZGroup.onCreate sets, and reads AppId, so it depends on that
 * screen having run first.
 */
package com.solteto.packetsdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solteto.Core.DeviceCore;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/*
 * 名称，SDK公共方法：接口地址、加密、设备信息、应用安装与启动
 */
public class Core {
	/**
	 * Set from the appid extra in DianZGroup.onCreate; until then it is null and is appended to
	 * URLs as the text null.
	 */
	public static String AppId;
	public static final String APP_ID_TYPE = "&type=1";
	public static final String KEY = "YOUR_SIGN_KEY";
	public static final String APP_SIGN = "app_sign";

	private Context context;

	public Core(Context context) {
		this.context = context;
	}

	public static String getNewApi() {
		return "http://share.example/newapi.php";
	}

	public static String getPcAdress() {
		return "http://www.taskhost.example/";
	}

	public static String getDbName() {
		return "danbao.db";
	}

	/**
	 * Gives the hex MD5 of the UTF-8 bytes as 32 lowercase characters; a null str raises
	 * NullPointerException inside the try, which comes out as IllegalStateException.
	 */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns a byte of -1 into 255, so it prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static void dump(String str) {
		Log.d("Core", String.valueOf(str));
	}

	// 应答中的 result 对象；result 不是对象（无更新、错误文字）时为空表
	public static Map<String, Object> getMap(String json) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// optJSONObject gives null when result is missing or is not an object, which leaves
			// the map empty; text that does not parse is logged and also gives an empty map.
			JSONObject result = new JSONObject(json).optJSONObject("result");
			if (result != null) {
				Iterator<String> keys = result.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Values keep their org.json types, so a nested object stays a JSONObject and
					// a list stays a JSONArray.
					map.put(key, result.get(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public static String getPhpStamp() {
		// Seconds since the epoch, the same unit as PHP's time().
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getClientVserion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 推广人uid，来自安装包里的 assets/uid.txt
	public static String getAssetUid(Context context) {
		try {
			InputStream is = context.getAssets().open("uid.txt");
			// The \A delimiter makes next() return the whole file as one token; an empty file
			// gives an empty uid, and a missing file gives "" through the catch.
			Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
			String uid = scanner.hasNext() ? scanner.next().trim() : "";
			is.close();
			return uid;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean checkHttpValid(String url) {
		return url != null
				&& (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean checkInstall(Context context, String packageName) {
		return isAvilible(context, packageName);
	}

	public static boolean isAvilible(Context context, String packageName) {
		try {
			// If the lookup succeeds the package counts as installed; any exception, including
			// NameNotFoundException, counts as not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void lanchApp(Activity activity, String packageName,
			int requestCode) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
				packageName);
		// With no launch intent, because the app is absent or has no launcher activity, nothing
		// starts and no result comes back.
		if (intent != null) {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void installApp(Activity activity, String apkPath,
			int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Passes the APK file to the system installer through a file Uri; the outcome arrives in
		// onActivityResult under requestCode.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		activity.startActivityForResult(intent, requestCode);
	}

	// 已安装的非系统应用包名，逗号分隔
	public static String getAllApps(Context context) {
		StringBuilder sb = new StringBuilder();
		for (PackageInfo info : context.getPackageManager()
				.getInstalledPackages(0)) {
			// Skips packages flagged as system apps and keeps any package whose applicationInfo is
			// null; commas go only between names, so two apps give a,b.
			if (info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(info.packageName);
		}
		return sb.toString();
	}

	public static String getTaskCode(String type, String uid) {
		// Plain concatenation: type 2 and uid 15 give 215.
		return type + uid;
	}

	// 上报任务状态（2 安装，3 体验完成），返回应答文本
	public static String updateServiceWorkStatus(Context context,
			String params, String taskId, String uid, String imei, String key,
			int status) {
		try {
			// params must begin with &, as params() builds it. The sign is the MD5 of taskId, uid,
			// imei, status and key joined with no separator. The GET blocks, so call it off the
			// main thread; any failure returns an empty string.
			return HttpUtils.getInstance().httpGet(
					getNewApi() + "?tp=danbao/taskoper&op=work_status" + params
							+ "&status=" + status + "&sign="
							+ getMD5Str(taskId + uid + imei + status + key));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static AsyncHttpResponseHandler shareHandler;// AsyncHttpClient 只弱引用回调：留住它，应答不被回收丢掉

	// 分享成功后上报，提示服务器返回的 msg
	public static void registerShare(final Context context, String taskId,
			String platformCode) {
		Core core = new Core(context);
		// uid and username come from DianZGroup's statics, so they are null if that screen never
		// started.
		String url = getNewApi() + "?tp=danbao/share&op=report&taskid="
				+ taskId + "&pt=" + platformCode + "&uid=" + DianZGroup.uid
				+ "&username=" + DianZGroup.username + "&imei="
				+ core.getIMEI() + "&appid=" + AppId;
		new AsyncHttpClient().get(url, shareHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					// Shows the server's msg; a reply that is not JSON or has no msg is logged and
					// shows nothing.
					Toast.makeText(context,
							new JSONObject(content).getString("msg"),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void copyToClipboard(Context context, String text) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public String getIMEI() {
		return DeviceCore.getIMEI(context);
	}

	public String getIMSI() {
		return DeviceCore.getIMSI(context);
	}

	public String getMac() {
		return DeviceCore.getMacAddress(context);
	}

	public String getCPUinfo() {
		return DeviceCore.getCPUinfo();
	}

	public String getSysVer() {
		return DeviceCore.getSysVer();
	}

	public String getMob() {
		return DeviceCore.getMob();
	}

	/**
	 * These telephony reads need the phone-state permission and fetch the service from the stored
	 * context on each call.
	 */
	public String getNumber() {
		return telephony().getLine1Number();
	}

	public String getIccid() {
		return telephony().getSimSerialNumber();
	}

	/**
	 * Uses the context argument, not the stored field.
	 */
	public String getAndroid_id(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public String getIP() {
		int ip = ((WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff)
				+ "." + (ip >> 24 & 0xff);
	}

	public String params(String uid, String username) {
		// Builds the fragment with a leading & that updateServiceWorkStatus expects as params.
		return "&uid=" + uid + "&username=" + username + "&imei=" + getIMEI();
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
