/*
 * Runs the task jobs of TaskinfoHtmlTest on TaskRecordHtml, the task's record page, with the same
 * helpers: download and install, trial and sign with their countdowns, a failed download, and the
 * screens its bridge opens. setUp registers the user and opens a fresh record screen for task 1001
 * before each test.
 */
package com.solteto.packetsdk;

import static com.solteto.packetsdk.TaskinfoHtmlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solteto.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The same task jobs on the record page. */
@RunWith(RobolectricTestRunner.class)
public class TaskRecordHtmlTest {
	private TaskRecordHtml a;

	@Before
	public void setUp() {
		user();
		// A fresh screen per test, so no download or countdown from another test is left on it.
		a = open(TaskRecordHtml.class, "task_id", "1001");
	}

	@Test
	public void downloadInstallAndTrialEarnTheReward() throws Exception {
		Host.bridge(a, "webView", "down", APK, PKG, "30", "50");
		IntentForResult installer = next(a);
		assertEquals(0, installer.requestCode);
		assertTrue(backendHas("\"downloads\":[{\"uid\":\"10001\",\"taskid\":\"1001\",\"via\":\"newapi\""));
		launchedAfterInstall(a, installer);
		// Launching after the install records status 2 for the task.
		assertTrue(backendHas("\"status\":\"2\""));
		seconds(31);
		assertEquals("试玩完成，奖励：50微币", ShadowToast.getTextOfLatestToast());
		assertTrue(backendHas("\"credit\":150") && a.isFinishing());
	}

	@Test
	public void failedDownloadIsNotReportedNorInstalled() throws Exception {
		Host.bridge(a, "webView", "down", "http://www.taskhost.example/files/none.apk", PKG, "30", "50");
		// Waits for the download thread to end, then one second of main-looper time runs what it
		// posted.
		a.thread.join();
		seconds(1);
		assertTrue(shadowOf(a).getNextStartedActivityForResult() == null && backendHas("\"downloads\":[]"));
		// The progress dialog is closed and the retry toast is shown when the file cannot be
		// fetched.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing() && "请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void trialSignAndInstallBranches() throws Exception {
		// With the package not installed, tiyan first asks; the positive button starts the
		// download and then the installer.
		Host.bridge(a, "webView", "tiyan", PKG, "30", "50", APK);
		assertEquals("该应用尚未安装，是否先下载？", dzDialog("positiveButton"));
		IntentForResult installer = next(a);
		launchedAfterInstall(a, installer);
		seconds(31);
		assertEquals("试玩完成，奖励：50微币", ShadowToast.getTextOfLatestToast());
		// With the downloaded file deleted, install asks whether to download again.
		apk("1001").delete();
		Host.bridge(a, "webView", "install", PKG, "30", "50");
		assertEquals("安装文件已被删除，是否重新下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With the launcher on top instead of the task's package, the countdown ends in a
		// different toast rather than the reward.
		top("com.android.launcher");
		Host.bridge(a, "webView", "tiyan", PKG, "30", "50", APK);
		assertEquals(3, next(a).requestCode);
		seconds(40);
		assertEquals("请先安装应用市场", ShadowToast.getTextOfLatestToast());
		top(PKG);
		Host.bridge(a, "webView", "sign", "30", PKG, APK, "1", "1");
		assertEquals(3, next(a).requestCode);
		seconds(31);
		assertEquals("签到成功，奖励：5微币", ShadowToast.getTextOfLatestToast());
		assertTrue(backendHas("\"op\":\"sign\",\"day\""));
	}

	@Test
	public void bridgeOpensItsScreens() throws Exception {
		// Each bridge method must start its screen with the task id or type taken from its
		// arguments.
		opens(a, "SignHtml", "pt_id", "7", "sign", "7", "t");
		opens(a, "ShareDetailActivity", "taskId", "7", "share", "7", "t", "x");
		opens(a, "DeliveryActivity", "task_id", "1001", "jiaogao", "files/ref.png", "50");
		opens(a, "TaskDetailActivity", "type", "comment", "comment", "7", "t");
		for (String type : new String[] { "reg", "play", "charge" }) {
			opens(a, "TaskDetailActivity", "type", type, type, "7", "t", "x");
		}
	}
}
