/*
 * Drives ExTaskActivity through the bridge of its webView, using helpers imported statically from
 * TaskinfoHtmlTest. setUp opens the activity on a danbao.php task URL. Each test then calls a
 * bridge method by name and checks the intent started, the dialog shown or the backend's state.
 * The cancel test coordinates a local socket server with the activity's download thread t through
 * a latch. The purchase test walks one confirm dialog and one ToastDialog answer per call.
 */
package com.solteto.packetsdk;

import static com.solteto.packetsdk.TaskinfoHtmlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solteto.Host;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** ExTaskActivity's bridge against the backend: download report, purchases, SMS and its screens. */
@RunWith(RobolectricTestRunner.class)
public class ExTaskActivityTest {
	private ExTaskActivity a;

	@Before
	public void setUp() {
		user();
		a = open(ExTaskActivity.class, "title", "t", "url", "http://www.taskhost.example/danbao.php?do=x");
	}

	@Test
	public void downloadIsReportedToDanbaoAndInstalled() throws Exception {
		// The down arguments are package URL, title and task id.
		Host.bridge(a, "webView", "down", APK, "t", "1001");
		IntentForResult installer = next(a);
		// The installer is started for result with request code 0, on the file downloaded for task
		// 1001.
		assertEquals(0, installer.requestCode);
		assertEquals(apk("1001").getPath(), installer.intent.getData().getPath());
		assertTrue(apk("1001").length() > 0);
		// The download report names danbao.php as its route, matching the page the activity was
		// opened on.
		assertTrue(backendHas("\"downloads\":[{\"uid\":\"10001\",\"taskid\":\"1001\",\"via\":\"danbao.php\""));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// Port 0 takes any free port. The server declares 8192 bytes but sends only 4096 until the
		// latch opens, so the download is caught midway.
		ServerSocket server = new ServerSocket(0);
		CountDownLatch cancelled = new CountDownLatch(1);
		new Thread(() -> { // half the file, the rest after the cancel
			try (Socket s = server.accept()) {
				s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 8192\r\n\r\n".getBytes());
				s.getOutputStream().write(new byte[4096]);
				cancelled.await();
				s.getOutputStream().write(new byte[4096]);
			} catch (Exception e) {
			}
		}).start();
		Host.bridge(a, "webView", "down", "http://127.0.0.1:" + server.getLocalPort() + "/x.apk", "t", "1001");
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Progress above zero means the first half has arrived.
		Host.waitUntil(() -> d.getProgress() > 0);
		// The progress dialog's positive button cancels the download.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the rest of the bytes are
		// released.
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		// join waits until the download thread has ended after the cancel.
		a.t.join();
		seconds(1);
		server.close();
		// A cancelled download starts no installer and leaves no download report.
		assertTrue(shadowOf(a).getNextStartedActivityForResult() == null && backendHas("\"downloads\":[]"));
	}

	@Test
	public void purchasesAskThenSpendCreditAndShowTheAnswer() throws Exception {
		// Each row is a bridge method name followed by its arguments.
		String[][] calls = { { "yzf", "10", "10" }, { "czjg", "c1", "1001", "20", "20", "30" },
				{ "dxwifi", "danbao.php?do=wifi&money=5" } };
		String[] asks = { "确定使用10钻购买翼冲卡10元卡吗？", "冻结20钻完成t充值任务,完成后获得30微币", "确定购买wifi时长卡吗" };
		// The credit falls from 100 to 90, 70 and 65: the card costs 10, the recharge task freezes
		// 20 and the wifi purchase costs 5.
		String[] answers = { "购买成功（翼充卡10元），剩余90积分", "购买成功（充值任务），剩余70积分", "购买成功（wifi），剩余65积分" };
		WebView wv = a.findViewById(MResource.getIdByName(a, "id", "webView"));
		int reloads = shadowOf(wv).getReloadInvocations();
		for (int i = 0; i < 3; i++) {
			Host.bridge(a, "webView", calls[i][0], (Object[]) java.util.Arrays.copyOfRange(calls[i], 1, calls[i].length));
			assertEquals(asks[i], dzDialog("positiveButton"));
			// The backend's answer arrives later, as a ToastDialog.
			Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ToastDialog);
			assertEquals(answers[i], ((ToastDialog) ShadowDialog.getLatestDialog()).toastView.getText().toString());
			// Tapping the answer's button and idling makes the page reload. Three calls give three
			// reloads.
			ShadowDialog.getLatestDialog().findViewById(MResource.getIdByName(a, "id", "toast_btn")).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(reloads + 3, shadowOf(wv).getReloadInvocations());
		assertTrue(backendHas("\"credit\":65"));
	}

	@Test
	public void bridgeSendsSmsAndOpensItsScreens() throws Exception {
		// SentMsg takes a number and a message body.
		Host.bridge(a, "webView", "SentMsg", "10086", "hi");
		Intent sms = next(a).intent;
		assertEquals(Intent.ACTION_SENDTO + " smsto:10086 hi", sms.getAction() + " " + sms.getData() + " "
				+ sms.getStringExtra("sms_body"));
		opens(a, "DeliveryActivity", "task_id", "1001", "button", "files/ref.png", "1001", "5");
		opens(a, "DeliveryActivity", "rechargeid", "r1", "czjgg", "r1", "1001", "files/ref.png");
		opens(a, "ExTaskActivity", "url", "http://x.example/?a=1", "html5", "t", "http://x.example/?a=1");
		opens(a, "TaskinfoHtml", "task_id", "1001", "showList", "1001", "t");
	}
}
