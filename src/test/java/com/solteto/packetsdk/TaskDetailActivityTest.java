/*
 * Checks TaskDetailActivity with TaskinfoHtmlTest's helpers: its heading, built from the title
 * extra and a suffix chosen by the type extra, and its bridge methods that open the delivery and
 * comment screens, copy a comment, send the user to a market app and show a custom toast. The
 * refresh check from TaskCenterTest runs on it as well.
 */
package com.solteto.packetsdk;

import static com.solteto.packetsdk.TaskinfoHtmlTest.*;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solteto.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** TaskDetailActivity: its title by task type and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {

	@Before
	public void setUp() {
		user();
	}

	@Test
	public void titleFollowsTheType() {
		// types and titles are index-aligned; each type must append its own suffix to the task
		// title.
		String[] types = { "reg", "comment", "play", "charge" }, titles = { "的注册任务", "的评论任务", "的试玩任务", "的充值任务" };
		for (int i = 0; i < 4; i++) {
			TaskDetailActivity a = open(TaskDetailActivity.class, "pt_id", "1001", "type", types[i], "title", "消消乐");
			assertEquals("消消乐" + titles[i], ((TextView) a.findViewById(MResource.getIdByName(a, "id", "username")))
					.getText().toString());
		}
	}

	@Test
	public void bridgeDeliversCopiesAndGoesToTheMarket() throws Exception {
		TaskDetailActivity a = open(TaskDetailActivity.class, "pt_id", "1001", "type", "reg", "title", "t");
		// Each delivery bridge method passes its own task type to DeliveryActivity.
		opens(a, "DeliveryActivity", "type", "reg", "jiaogao", "files/ref.png");
		opens(a, "DeliveryActivity", "type", "play", "jiaogao_play", "files/ref.png");
		opens(a, "DeliveryActivity", "type", "charge", "jiaogao_charge", "files/ref.png");
		opens(a, "TaskComActivity", "pt_id", "7", "jiaogao", "files/ref.png", "1001", "7", "zh");
		Host.bridge(a, "webView", "showComment", "好玩");
		assertEquals("好玩", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString());
		assertEquals("评论内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		// The market app is not installed yet, so the first call only shows a toast naming it.
		Host.bridge(a, "webView", "goMarket", PKG, "com.tencent.android.qqdownloader", "应用宝");
		assertEquals("请先安装应用市场:应用宝", ShadowToast.getTextOfLatestToast());
		// Once the market app is installed, the same call starts an ACTION_VIEW market intent for
		// the task's package.
		install("com.tencent.android.qqdownloader");
		Host.bridge(a, "webView", "goMarket", PKG, "com.tencent.android.qqdownloader", "应用宝");
		Intent market = next(a).intent;
		assertEquals(Intent.ACTION_VIEW + " market://details?id=" + PKG, market.getAction() + " " + market.getData());
		Host.bridge(a, "webView", "showToast", "奖励10微币");
		assertEquals("奖励10微币", ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(MResource.getIdByName(a, "id", "toast_content"))).getText().toString());
		TaskCenterTest.refreshFromBridgeThread(a, Host.loaded(a, "webView"));
	}
}
