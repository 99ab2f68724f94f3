/*
 * Tests the update path of MySplash and Welcome, the splash's behaviour without a network, and
 * Welcome's login. Before each test the backend and the static fields these activities share
 * (userMap, taskArray, shareTitle) are reset, so a value left by an earlier test cannot satisfy a
 * wait. confirmUpdate publishes a newer version and a package, then accepts the update dialog. The
 * tests then follow the ProgressDialog and the toast that reports the package check.
 */
package com.solteto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.solteto.Core.FileCore;
import com.solteto.Host;
import com.solteto.android.R;
import com.solteto.backend.Backend;
import com.solteto.packetsdk.DzDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MySplash's update path and no-network toast; Welcome's login and update path. */
@RunWith(RobolectricTestRunner.class)
public class SplashWelcomeTest {

	/**
	 * These bytes are no signed package, so the downloaded file must fail the signature check the
	 * app runs before installing.
	 */
	private static final byte[] APK = "not a signed apk".getBytes();

	@Before
	public void device() {
		Host.device("860000000000043");
		Backend.reset();
		MySplash.userMap = null;
		// Welcome publishes its results in these statics. The login test waits for taskArray to
		// stop being null.
		Welcome.taskArray = null;
		Welcome.shareTitle = "";
	}

	/** Waits for the update dialog, checks its text and confirms it. */
	private static void confirmUpdate(Activity a) {
		// The backend now offers version 2.0 with a change note and serves the package at
		// /files/app.apk. The dialog message must be the update_contents string followed by that
		// note.
		Backend.setLatest("2.0", "新增签到");
		Backend.putFile("/files/app.apk", APK);
		// The wait is for a DzDialog in particular, not for any dialog.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DzDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.update_contents) + "新增签到", ((TextView) d.findViewById(R.id.message)).getText().toString());
		d.findViewById(R.id.positiveButton).performClick();
	}

	@Test
	public void splashRefusesADownloadedPackageNotSignedLikeTheApp() {
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		confirmUpdate(splash);
		// After the confirmation, the latest dialog is the download progress.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
		// Max and progress both equal the byte count, so the whole file arrived before the check
		// refused it.
		assertEquals(APK.length, progress.getMax());
		assertEquals(APK.length, progress.getProgress());
		// The refused file is not kept in the app folder, the splash finishes, and no installer
		// intent is started.
		assertFalse(new File(MySplash.AppFolder + MySplash.AppName).exists());
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashWithoutNetworkOnlyToasts() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the splash see no connection, so it only toasts and starts
		// nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络未连接， 请检查您的网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void welcomeLogsInSignsInAndOpensThePortal() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// The portal intent is started at once, while the sign-in and the task fetch go on
		// afterwards.
		assertEquals(MainActivity.class.getName(), Host.nextIntent(welcome).getComponent().getClassName());
		String uid = MySplash.userMap.get("uid").toString();
		// The test waits both for the task list and for a signins entry with this uid in the
		// backend's state.
		Host.waitUntil(() -> Welcome.taskArray != null && Backend.state().contains("\"signins\":[{\"uid\":\"" + uid + "\""));
		assertEquals("[\"1001\",\"1002\",\"1003\"]", Welcome.taskArray.toString());
		assertEquals("一起来赚积分", Welcome.shareTitle);
	}

	@Test
	public void welcomeRefusesADownloadedPackageNotSignedLikeTheApp() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		confirmUpdate(welcome);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Host.waitUntil(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(APK.length, progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(new File(FileCore.AppFolder + "tuku_app.apk").exists());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	/** The update names a package the server lacks: the progress closes with a message, nothing is installed. */
	@Test
	public void failedUpdateDownloadClosesTheProgressAndTellsTheUser() throws Exception {
		for (Class<? extends Activity> c : Arrays.asList(MySplash.class, Welcome.class)) {
			ShadowToast.reset();
			// create() runs only onCreate, so the update check of a full setup stays out of the
			// way. downNewPackage is then called by reflection with a package path the server
			// lacks.
			Activity a = Robolectric.buildActivity(c).create().get();
			Method down = c.getDeclaredMethod("downNewPackage", String.class, String.class);
			down.setAccessible(true);
			down.invoke(a, "新增签到", "http://www.taskhost.example/files/none.apk");
			// The first dialog is the update prompt; confirming it opens the progress dialog this
			// loop follows.
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			Host.waitUntil(() -> !progress.isShowing());
			assertEquals(a.getString(R.string.please_retry), ShadowToast.getTextOfLatestToast());
			// Drains every started intent. None may be ACTION_VIEW, so no install was attempted.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
				assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
			}
		}
	}
}
