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
import java.nio.file.Files;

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

	private static final byte[] APK = "not a signed apk".getBytes();

	@Before
	public void device() {
		Host.device("860000000000043");
		Backend.reset();
		MySplash.userMap = null;
		Welcome.taskArray = null;
		Welcome.shareTitle = "";
	}

	/** Waits for the update dialog, checks its text and confirms it. */
	private static void confirmUpdate(Activity a) {
		Backend.setLatest("2.0", "新增签到");
		Backend.putFile("/files/app.apk", APK);
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DzDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.update_contents) + "新增签到", ((TextView) d.findViewById(R.id.message)).getText().toString());
		d.findViewById(R.id.positiveButton).performClick();
	}

	@Test
	public void splashRefusesADownloadedPackageNotSignedLikeTheApp() {
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		confirmUpdate(splash);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
		assertEquals(APK.length, progress.getMax());
		assertEquals(APK.length, progress.getProgress());
		assertFalse(new File(MySplash.AppFolder + MySplash.AppName).exists());
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashWithoutNetworkOnlyToasts() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络未连接， 请检查您的网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void welcomeLogsInSignsInAndOpensThePortal() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertEquals(MainActivity.class.getName(), Host.nextIntent(welcome).getComponent().getClassName());
		String uid = MySplash.userMap.get("uid").toString();
		Host.waitUntil(() -> Welcome.taskArray != null && Backend.state().contains("\"signins\":[{\"uid\":\"" + uid + "\""));
		assertEquals("[\"1001\",\"1002\",\"1003\"]", Welcome.taskArray.toString());
		assertEquals("一起来赚积分", Welcome.shareTitle);
	}

	@Test
	public void welcomeUpdateDownloadsAndHandsThePackageToTheInstaller() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		confirmUpdate(welcome);
		Intent install = Host.nextIntent(welcome);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(FileCore.AppFolder + "tuku_app.apk", install.getData().getPath());
		assertEquals(new String(APK), new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}
}
