/*
 * Checks SignHtml's bridge methods against the backend, using the constants and helpers imported
 * statically from TaskinfoHtmlTest. Each test starts from user(), which registers the device and
 * resets the backend. The tests cover the daily sign, downloading and installing the task's
 * package with the paid trial, and a download when storage is unusable. Outcomes are read from the
 * screens started, the toasts and dialogs, and the backend's JSON.
 */
package com.solteto.packetsdk;

import static com.solteto.packetsdk.TaskinfoHtmlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.solteto.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SignHtml's bridge against the backend: the daily sign of a task, download and install, trial. */
@RunWith(RobolectricTestRunner.class)
public class SignHtmlTest {

	@Before
	public void setUp() {
		user();
	}

	@Test
	public void signOnceADayLaunchesTheAppAndEarnsTheReward() throws Exception {
		install(PKG);
		top(PKG);
		SignHtml a = open(SignHtml.class, "pt_id", "1001", "title", "t");
		// Request code 3 is the app launch; with 30 as the first argument, 31 seconds of
		// main-looper time passes the countdown and brings the sign reward toast.
		Host.bridge(a, "webView", "sign", "30", PKG, APK, "1", "1");
		assertEquals(3, next(a).requestCode);
		seconds(31);
		assertEquals("签到成功，奖励：5微币", ShadowToast.getTextOfLatestToast());
		assertTrue(backendHas("\"op\":\"sign\",\"day\"") && a.isFinishing());
		// A fresh screen on the same day gets the already-signed ToastDialog instead of a launch.
		a = open(SignHtml.class, "pt_id", "1001", "title", "t");
		Host.bridge(a, "webView", "sign", "30", PKG, APK, "1", "1");
		assertEquals("今天已经签到过了，请明天再来",
				((ToastDialog) ShadowDialog.getLatestDialog()).toastView.getText().toString());
	}

	@Test
	public void downloadIsReportedAndInstalledThenTrialIsPaidOnce() throws Exception {
		SignHtml a = open(SignHtml.class, "pt_id", "1001", "title", "t");
		Host.bridge(a, "webView", "down", APK, PKG, "30", "50");
		IntentForResult installer = next(a);
		assertEquals(0, installer.requestCode);
		assertTrue(apk("1001").length() > 0);
		// The download is reported for this user and task before the installer is checked.
		assertTrue(backendHas("\"downloads\":[{\"uid\":\"10001\",\"taskid\":\"1001\",\"via\":\"newapi\""));
		// Waits for the screen's download thread so the second down call starts after the first
		// download has finished.
		a.t.join();
		Host.bridge(a, "webView", "down", APK, PKG, "30", "50");
		// Downloading again still ends in the installer, request code 0.
		assertEquals(0, next(a).requestCode);
		launchedAfterInstall(a, installer);
		seconds(31);
		assertEquals("试玩完成，奖励：50微币", ShadowToast.getTextOfLatestToast());
		a = open(SignHtml.class, "pt_id", "1001", "title", "t");
		// install must hand the installer the same file the first download produced.
		Host.bridge(a, "webView", "install", PKG, "30", "50");
		assertEquals(installer.intent.getData(), next(a).intent.getData());
		Host.bridge(a, "webView", "tiyan", PKG, "30", "50");
		assertEquals(3, next(a).requestCode);
		seconds(31);
		// A second trial of the same task pays nothing and shows the already-claimed toast.
		assertEquals("该任务奖励已领取过", ShadowToast.getTextOfLatestToast());
		opens(a, "DeliveryActivity", "task_id", "1001", "jiaogao", "files/ref.png", "5");
		opens(a, "ExTaskActivity", "url", "http://x.example/?a=1", "html5", "t", "http://x.example/?a=1");
	}

	@Test
	public void downloadWithoutStorageShowsTheSdcardToast() throws Exception {
		// A plain file named danbao occupies the download directory's path, so down must fail with
		// the SD card toast, report no download and start no installer.
		new File(Environment.getExternalStorageDirectory(), "danbao").createNewFile();
		SignHtml a = open(SignHtml.class, "pt_id", "1001", "title", "t");
		Host.bridge(a, "webView", "down", APK, PKG, "30", "50");
		Host.waitUntil(() -> "SD卡不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backendHas("\"downloads\":[]") && shadowOf(a).getNextStartedActivityForResult() == null);
	}
}
