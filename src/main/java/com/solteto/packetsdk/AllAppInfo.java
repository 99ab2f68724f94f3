/*
 * Finds the installed package with the newest first-install time and returns its name under the
 * key packageName.
 */
package com.solteto.packetsdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

/*
 * 名称，已安装应用信息
 */
public class AllAppInfo {

	// 最近安装的应用，键 packageName
	public Map<String, Object> getLastInstall(Context context) {
		Map<String, Object> map = new HashMap<String, Object>();
		long last = Long.MIN_VALUE;
		for (PackageInfo info : context.getPackageManager()
				.getInstalledPackages(0)) {
			// With >=, a later package with an equal time replaces the earlier one; with no
			// packages the map stays empty.
			if (info.firstInstallTime >= last) {
				last = info.firstInstallTime;
				map.put("packageName", info.packageName);
			}
		}
		return map;
	}
}
