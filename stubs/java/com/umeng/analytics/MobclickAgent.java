// Stand-in for the Umeng analytics API: only the members this app calls; every call does nothing.
package com.umeng.analytics;

import android.content.Context;

/** Nothing is recorded or sent. */
public final class MobclickAgent {
	private MobclickAgent() {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
