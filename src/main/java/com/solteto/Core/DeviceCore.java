/*
 * Static helpers that report device details: the model name and SDK level from Build, the device
 * and subscriber IDs from TelephonyManager, the Wi-Fi MAC address from WifiManager, and a
 * processor description from /proc/cpuinfo. The methods share no state, and each Context-taking
 * method looks up its system service on every call.
 */
package com.solteto.Core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设置手机信息获取
 * 
 */
public class DeviceCore {

	public static String getMob() {
		return android.os.Build.MODEL;
	}

	// 获取手机唯一标识
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static String getSysVer() {
		// SDK_INT is an int, so the result is its decimal text, for example 19 becomes "19".
		return String.valueOf(android.os.Build.VERSION.SDK_INT);

	}

	/**
	 * 获取CPU信息
	 * 
	 * @return
	 */
	public static String getCPUinfo() {
		String filePath = "/proc/cpuinfo";

		String[] fields;
		String[] content = new String[] { "", "" };
		try {
			FileReader fileReader = new FileReader(filePath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			// Fields from index 2 on are kept, which skips the key and the colon; "Processor :
			// ARMv7 rev 1" gives "ARMv7 rev 1 ".
			fields = reader.readLine().split("\\s+");
			for (int i = 2; i < fields.length; i++) {
				content[0] = content[0] + fields[i] + " ";
			}

			// The second line's third field goes into content[1], which is not returned.
			fields = reader.readLine().split("\\s+");
			content[1] = content[1] + fields[2];
			reader.close();
		} catch (IOException e) {
		}

		// Every space is removed, so the example above returns "ARMv7rev1"; on IOException the
		// result is "" because content[0] starts empty.
		return content[0].trim().replaceAll(" ", "");
	}
}
