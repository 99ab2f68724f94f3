/*
 * Tests TaskinfoHtml's bridge and holds the helpers that the other task-screen tests import
 * statically. The helpers work on Robolectric's shadow package manager, activity manager and main
 * looper and on the Backend's JSON state. A test usually calls user(), opens a screen, makes a
 * bridge call and takes the started screen from next(). It then installs the package and sets it
 * on top, advances the clock with seconds() to run the countdown, and checks toasts and
 * backendHas.
 */
package com.solteto.packetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.solteto.Host;
import com.solteto.backend.Backend;
import com.solteto.main.MySplash;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** TaskinfoHtml's bridge against the backend: download, install, trial and reward, sign, its screens. */
@RunWith(RobolectricTestRunner.class)
public class TaskinfoHtmlTest {
	/**
	 * The task's package and the URL its file is downloaded from.
	 */
	static final String PKG = "com.example.xiaoxiaole", APK = "http://www.taskhost.example/files/" + PKG + ".apk";

	/** A device registered through MySplash's login; DianZGroup's statics set as it sets them. */
	static void user() {
		Host.device("860000000000077");
		Backend.reset();
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		// Follows the splash into its login. The loop then drains every entry left in the
		// started-for-result list, so a later next() sees only screens the test itself started.
		Host.nextIntent(splash);
		while (shadowOf(splash).getNextStartedActivityForResult() != null) {
		}
		// Taken from MySplash.userMap, which the login above must have filled, else toString
		// throws NullPointerException.
		DianZGroup.uid = MySplash.userMap.get("uid").toString();
		DianZGroup.username = MySplash.userMap.get("username").toString();
		DianZGroup.shareContent = "c";
		Core.AppId = "102";
	}

	/**
	 * Extras come in key/value pairs; the intent names no component of its own.
	 */
	static <T extends Activity> T open(Class<T> cls, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The host installs the package (the newest install, with a launcher screen). */
	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = System.currentTimeMillis();
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The package, its main activity and a MAIN/LAUNCHER filter are registered, so the screen
		// can resolve a launch intent for it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The installer returns with the package installed and on top: the screen launches it. */
	static void launchedAfterInstall(Activity a, IntentForResult installer) {
		install(PKG);
		top(PKG);
		// Delivers RESULT_OK for the installer's intent, as though the installer had returned.
		shadowOf(a).receiveResult(installer.intent, Activity.RESULT_OK, null);
		assertEquals(PKG, next(a).intent.getPackage());
	}

	/** The running-tasks list the countdown checks: pkg on top. */
	static void top(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The only running task, whose top activity belongs to pkg; calling again replaces it.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(List.of(task));
	}

	/** The next screen started (for a result or not: code -1). */
	static IntentForResult next(Activity a) {
		IntentForResult[] next = new IntentForResult[1];
		// Polls until an entry appears; the one-element array carries the result out of the
		// lambda. Each poll removes the entry it reads.
		Host.waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		return next[0];
	}

	/** Calls the bridge and checks the screen it starts and one extra. */
	static void opens(Activity a, String screen, String key, String value, String method, Object... args)
			throws Exception {
		Host.bridge(a, "webView", method, args);
		Intent i = next(a).intent;
		// The method name is the assertion message; the screen's simple name and the extra's value
		// are compared as one string.
		assertEquals(method, screen + " " + value, i.getComponent().getShortClassName().replaceAll(".*\\.", "")
				+ " " + i.getStringExtra(key));
	}

	static void seconds(int s) {
		// Advances the main looper's clock by s seconds and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	static File apk(String taskId) {
		// The file a download for the task is saved to, under the danbao directory.
		return new File(Environment.getExternalStorageDirectory() + "/danbao/" + taskId + ".apk");
	}

	static boolean backendHas(String json) {
		return Backend.state().contains(json);
	}

	/** Text of the latest DzDialog, or clicks its button ("positiveButton"). */
	static String dzDialog(String click) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Passing null only reads the message without clicking.
		if (click != null) {
			d.findViewById(MResource.getIdByName(d.getContext(), "id", click)).performClick();
		}
		return ((TextView) d.findViewById(MResource.getIdByName(d.getContext(), "id", "message"))).getText().toString();
	}

	@Before
	public void setUp() {
		user();
	}

	@Test
	public void downloadInstallAndTrialEarnTheReward() throws Exception {
		TaskinfoHtml a = open(TaskinfoHtml.class, "task_id", "1001", "title", "t");
		Host.bridge(a, "webView", "down", APK, PKG, "30", "50");
		IntentForResult installer = next(a);
		assertEquals(0, installer.requestCode);
		// The installer receives the downloaded file itself.
		assertEquals(Uri.fromFile(apk("1001")), installer.intent.getData());
		assertTrue(apk("1001").length() > 0);
		assertTrue(backendHas("\"downloads\":[{\"uid\":\"10001\",\"taskid\":\"1001\",\"via\":\"newapi\""));
		launchedAfterInstall(a, installer);
		assertTrue(backendHas("{\"uid\":\"10001\",\"taskid\":\"1001\",\"status\":\"2\""));
		// With 30 as the trial time, 29 seconds gives the keep-playing toast and 2 more (31 in
		// all) the reward.
		seconds(29);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请继续试玩"));
		seconds(2);
		assertEquals("试玩完成，奖励：50微币", ShadowToast.getTextOfLatestToast());
		// The reward is credited and the screen closes.
		assertTrue(backendHas("\"credit\":150") && a.isFinishing());
	}

	@Test
	public void trialStopsWhenTheAppIsLeftAndAsksFirstWhenNotInstalled() throws Exception {
		TaskinfoHtml a = open(TaskinfoHtml.class, "task_id", "1001", "title", "t");
		Host.bridge(a, "webView", "tiyan", PKG, "30", "50", APK);
		assertEquals("该应用尚未安装，是否先下载？", dzDialog("positiveButton"));
		assertEquals(0, next(a).requestCode);
		install(PKG);
		top(PKG);
		Host.bridge(a, "webView", "tiyan", PKG, "30", "50", APK);
		assertEquals(3, next(a).requestCode);
		// The app stays on top for 3 seconds, then the launcher replaces it, so the countdown ends
		// with the left-the-app toast, records no work and keeps the screen open.
		seconds(3);
		top("com.android.launcher");
		seconds(40);
		assertEquals("试玩时间未到，您已离开应用", ShadowToast.getTextOfLatestToast());
		assertTrue(backendHas("\"works\":[]") && !a.isFinishing());
		apk("1001").delete();
		Host.bridge(a, "webView", "install", PKG, "30", "50");
		assertEquals("安装文件不存在，是否重新下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		a = open(TaskinfoHtml.class, "task_id", "1001", "title", "t"); // no download yet on this screen
		Host.bridge(a, "webView", "tiyan", PKG, "30", "50", APK);
		assertEquals(3, next(a).requestCode);
		// With no file downloaded on this screen, install asks first; the positive button starts
		// the download and then the installer.
		Host.bridge(a, "webView", "install", PKG, "30", "50");
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, next(a).requestCode);
	}

	@Test
	public void signLaunchesTheAppAndEarnsTheSignReward() throws Exception {
		TaskinfoHtml a = open(TaskinfoHtml.class, "task_id", "1001", "title", "t");
		install(PKG);
		top(PKG);
		// With the last argument 0 the sign shows the not-installed dialog even though the package
		// is installed; with 1 it launches the app.
		Host.bridge(a, "webView", "sign", "30", PKG, APK, "1", "0");
		assertEquals("该应用尚未安装，是否先下载？", dzDialog(null));
		Host.bridge(a, "webView", "sign", "30", PKG, APK, "1", "1");
		assertEquals(3, next(a).requestCode);
		seconds(31);
		assertEquals("签到成功，奖励：5微币", ShadowToast.getTextOfLatestToast());
		assertTrue(backendHas("\"op\":\"sign\""));
	}

	@Test
	public void bridgeOpensItsScreens() throws Exception {
		TaskinfoHtml a = open(TaskinfoHtml.class, "task_id", "1001", "title", "t");
		opens(a, "TaskRecordHtml", "task_id", "1001", "record");
		opens(a, "ShareDetailActivity", "taskId", "7", "share", "7", "t", "x");
		opens(a, "SignHtml", "pt_id", "7", "sign", "7", "t");
		opens(a, "DeliveryActivity", "uid", "10001", "jiaogao", "files/ref.png", "50");
		opens(a, "TaskDetailActivity", "type", "comment", "comment", "7", "t");
		for (String type : new String[] { "reg", "play", "charge" }) {
			opens(a, "TaskDetailActivity", "type", type, type, "7", "t", "x");
		}
	}
}
