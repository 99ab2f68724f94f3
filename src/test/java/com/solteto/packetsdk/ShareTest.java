/*
 * Runs the share screens under Robolectric with ShadowPlatform and ShadowOnekeyShare in place of
 * the ShareSDK methods, so a test can read what was sent and choose how the platform answers. The
 * static fields answer, sent and image are shared between the shadows and the tests. portal resets
 * answer before each test, but sent and image keep the values of the last share, whichever test
 * ran it. Each test opens a screen, triggers a share by a button click or a bridge call, lets the
 * main looper run, then checks the toast, the captured params or the backend JSON.
 */
package com.solteto.packetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.solteto.Host;
import com.solteto.ShadowSdkSandboxActivityAuthority;
import com.solteto.backend.Backend;
import com.solteto.main.MySplash;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Sharing with the ShareSDK and backend stand-ins: share buttons, the ShareDetail bridge, error texts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShareTest.ShadowPlatform.class,
		ShareTest.ShadowOnekeyShare.class }, instrumentedPackages = "cn.sharesdk")
public class ShareTest {
	// ShadowPlatform.share compares answer with this by identity, so only this exact instance
	// plays a cancel; any other non-null Throwable is delivered as an error.
	static final Throwable CANCEL = new Throwable();
	static Throwable answer; // the platform's answer, played by the test; null: the stand-in completes
	// Set by every Platform.share and never cleared, so a test must read it right after its own
	// share.
	static Platform.ShareParams sent;
	// The path the share dialog last received through setImagePath; the button test compares it
	// with the screenshot file.
	static String image;

	// Played as an answer so the screens can show a text for it that differs from the one for a
	// plain RuntimeException.
	static class WechatClientNotExistException extends Exception {
	}

	// Reflector view of Platform; @Direct makes share run Platform's own method rather than
	// ShadowPlatform.share, which would otherwise call itself again.
	@ForType(Platform.class)
	interface StandIn {
		@Direct
		void share(Platform.ShareParams params);
	}

	/** Sees what a platform is handed and answers for it when the test plays an error or a cancel. */
	@Implements(value = Platform.class, isInAndroidSdk = false)
	public static class ShadowPlatform {
		/**
		 * The Platform instance this shadow belongs to, needed both for its listener and for the
		 * direct call.
		 */
		@RealObject
		Platform real;

		@Implementation
		protected void share(Platform.ShareParams params) {
			sent = params;
			// The listener the screen registered is read from Platform's private field, so cancel
			// and error reach the same callbacks a real platform answer would.
			PlatformActionListener l = ReflectionHelpers.getField(real, "listener");
			if (answer == null) {
				// With no answer played, the real share runs and its listener reports the outcome.
				reflector(StandIn.class, real).share(params);
			} else if (answer == CANCEL) {
				l.onCancel(real, Platform.ACTION_SHARE);
			} else {
				l.onError(real, Platform.ACTION_SHARE, answer);
			}
		}
	}

	@Implements(value = OnekeyShare.class, isInAndroidSdk = false)
	public static class ShadowOnekeyShare {
		@Implementation
		protected void setImagePath(String path) {
			image = path;
		}
	}

	/** The device logs in through MySplash, the portal's openPage starts DianZGroup with the share config. */
	@Before
	public void portal() throws Exception {
		// These statics outlive a test method in the same JVM, so the backend, the login map and
		// the played answer are all reset before the portal is opened.
		Host.device("860000000000009");
		Backend.reset();
		MySplash.userMap = null;
		answer = null;
		// The splash's next started intent opens the main screen, whose openPage bridge call
		// starts the task center, which is opened as well.
		Activity main = Host.open(Host.nextIntent(Robolectric.buildActivity(MySplash.class).setup().get()));
		Host.bridge(main, "wv", "openPage");
		Host.open(Host.nextIntent(main));
	}

	// Extras come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
	// last key. Unlike TaskinfoHtmlTest.open, the intent names its component.
	private static <T extends Activity> T open(Class<T> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void share(Activity a) {
		// Idling the main looper runs the work the click posted, so the toast and the captured
		// params exist before the caller asserts.
		a.findViewById(MResource.getIdByName(a, "id", "share")).performClick();
		idleMainLooper();
	}

	@Test
	public void shareButtonsSendTheScreenshotWithTheShareConfig() {
		File png = new File(Environment.getExternalStorageDirectory(), "danbao/save.png");
		Activity[] screens = { open(TodaySign.class, "from", "nav"),
				open(TaskDetailActivity.class, "pt_id", "1001", "type", "comment", "title", "t"),
				open(TaskinfoHtml.class, "task_id", "1001", "title", "t"), open(SignHtml.class, "pt_id", "1001", "title", "t"),
				open(TaskRecordHtml.class, "task_id", "1001"),
				open(ExTaskActivity.class, "title", "t", "url", "http://www.taskhost.example/danbao.php?do=x") };
		for (Activity a : screens) {
			// Deleting the screenshot before each screen means the length check proves this
			// screen's share wrote it.
			png.delete();
			ShadowToast.reset();
			share(a);
			String name = a.getClass().getSimpleName();
			assertTrue(name, png.length() > 0);
			assertEquals(name, png.getPath(), image);
			// All six screens must send the same share title, url and text, built from the share
			// config the portal set up.
			assertEquals(name, "一起来赚积分|http://portal.example/home/invite|下载应用、签到、分享都能赚积分，快来试试！",
					sent.title + "|" + sent.url + "|" + sent.text);
			assertEquals(name, "分享成功", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void detailShareOnEachPlatformIsCredited() throws Exception {
		ShareDetailActivity d = open(ShareDetailActivity.class, "taskId", "1001", "title", "t");
		String[] names = { "朋友圈", "微信好友", "新浪微博", "QQ空间", "QQ" };
		// pt runs from 1 to 5 and names[pt - 1] is its platform name, so pt 1 is the first name.
		for (int pt = 1; pt <= 5; pt++) {
			Host.bridge(d, "webView", "share", "" + pt, names[pt - 1], "text" + pt, "1001", "http://u.example", "", "t");
			String msg = "分享成功，分享到" + names[pt - 1] + "获得10积分";
			// Polled rather than checked after one idle because the credited toast follows the
			// backend's answer.
			Host.waitUntil(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("text" + pt, sent.text);
		}
		assertTrue(Backend.state().contains("\"uid\":\"" + DianZGroup.uid + "\""));
		// The user's credit after all five credited shares.
		assertTrue(Backend.state().contains("\"credit\":150"));
	}

	@Test
	public void detailBridgeCopiesAndShowsTheToastDialog() throws Exception {
		ShareDetailActivity d = open(ShareDetailActivity.class, "taskId", "1001", "title", "t");
		Host.bridge(d, "webView", "clipboard", "INVITE42");
		ClipboardManager cm = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE42", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		Host.bridge(d, "webView", "toast", "任务已完成");
		// The toast bridge method shows a ToastDialog, not a Toast, so the text is read from its
		// toastView.
		ToastDialog dialog = (ToastDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("任务已完成", dialog.toastView.getText().toString());
	}

	@Test
	public void failedOrCancelledShareShowsItsText() throws Exception {
		TodaySign sign = open(TodaySign.class, "from", "nav");
		ShareDetailActivity d = open(ShareDetailActivity.class, "taskId", "1001", "title", "t");
		// answers and texts are index-aligned: cancel, the missing-client exception and a plain
		// error each have their own text.
		Throwable[] answers = { CANCEL, new WechatClientNotExistException(), new RuntimeException("timeout") };
		String[] texts = { "分享已取消", "未安装微信客户端", "分享失败" };
		for (int i = 0; i < 3; i++) {
			answer = answers[i];
			share(sign);
			assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
		}
		for (int pt = 1; pt <= 5; pt++) {
			// pt % 3 cycles the answers: pt 1 and 4 play the missing-client exception, 2 and 5 the
			// RuntimeException, 3 the cancel.
			answer = answers[pt % 3];
			Host.bridge(d, "webView", "share", "" + pt, "", "text", "1001", "http://u.example", "", "t");
			idleMainLooper();
			assertEquals("pt " + pt, texts[pt % 3], ShadowToast.getTextOfLatestToast());
		}
		// Neither a failed nor a cancelled share may be recorded by the backend.
		assertTrue(Backend.state().contains("\"shares\":[]"));
	}
}
