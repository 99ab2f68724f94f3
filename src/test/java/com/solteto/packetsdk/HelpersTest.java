package com.solteto.packetsdk;

import static com.solteto.packetsdk.ScreenshotDeliveryTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.os.*;
import android.webkit.*;
import android.widget.*;

import com.solteto.Host;
import com.solteto.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The helpers (dialogs, database, time) run from screens of the app. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Before
	public void setUp() {
		Host.device("860000000000042");
		Backend.reset();
	}

	private static String text(Dialog d, String id) {
		return ((TextView) d.findViewById(MResource.getIdByName(d.getContext(), "id", id))).getText().toString();
	}

	private static void tap(Dialog d, String id) {
		d.findViewById(MResource.getIdByName(d.getContext(), "id", id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsShowTheirTextsAndRunTheirListeners() throws Exception {
		ExTaskActivity ex = open(ExTaskActivity.class, "title", "t", "url", "http://www.taskhost.example/danbao.php?do=x");
		WebView wv = ex.findViewById(MResource.getIdByName(ex, "id", "webView"));
		int reloads = shadowOf(wv).getReloadInvocations();
		Host.bridge(ex, "webView", "dxwifi", "danbao.php?do=cqkdh&card_money=10");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("提示确定购买wifi时长卡吗", text(d, "title") + text(d, "message"));
		tap(d, "positiveButton");
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ToastDialog);
		assertEquals("用户不存在", text(d = ShadowDialog.getLatestDialog(), "toast_content"));
		tap(d, "toast_btn");
		assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());

		ShareDetailActivity share = open(ShareDetailActivity.class, "taskId", "1", "title", "t");
		Host.bridge(share, "webView", "toast", "已分享");
		tap(d = ShadowDialog.getLatestDialog(), "toast_btn");
		assertFalse(d.isShowing());

		TaskDetailActivity detail = open(TaskDetailActivity.class, "pt_id", "1001", "type", "reg", "title", "t");
		Host.bridge(detail, "webView", "showToast", "获得10积分");
		assertEquals("获得10积分", ((TextView) ShadowToast.getLatestToast().getView().findViewById(MResource.getIdByName(detail, "id", "toast_content"))).getText());

		int[] which = new int[2];
		d = new DzDialog.Builder(detail).setPositiveButton("ok", (x, w) -> which[0] = w)
				.setNegativeButton("no", (x, w) -> which[1] = w).create(detail.getApplication(), MResource.getIdByName(detail, "layout", "dialog"));
		tap(d, "positiveButton");
		tap(d, "negativeButton");
		assertArrayEquals(new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }, which);

		Dialog l = ControlUtil.createLoadingDialog(detail.getApplication(), detail, "加载中");
		l.show();
		assertEquals("加载中", text(l, "tipTextView"));
		assertNotNull(l.findViewById(MResource.getIdByName(detail, "id", "loading_img")).getAnimation());
	}

	@Test
	public void dbHelperInsertsUpdatesAndDeletesInTheAppDatabase() {
		MainTaskActivity a = open(MainTaskActivity.class, "type", "reg");
		DbHelper db = new DbHelper(a);
		db.getWritableDatabase().execSQL("CREATE TABLE task (id TEXT, state TEXT)");
		ContentValues cv = new ContentValues();
		for (String id : new String[] { "1001", "1002" }) {
			cv.put("id", id);
			cv.put("state", "down");
			db.insert("task", cv);
		}
		cv.put("state", "done");
		assertEquals(1, db.update("task", cv, "id", "1002"));
		db.delete("task", "id", "1001");
		assertEquals("1002done", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(id || state) FROM task", null));
		assertTrue(a.getDatabasePath(Core.getDbName()).exists());
		db.close();
	}

	@Test
	public void timeRoundTripDefaultFormatAndCountDown() {
		String f = "yyyy-MM-dd HH:mm:ss";
		assertEquals("2015-06-01 08:30:15", TimeString.getStrTime(TimeString.getTime("2015-06-01 08:30:15", f), f));
		assertEquals("2015-06-01", TimeString.getStrTime(TimeString.getTime("2015-06-01", null), null));
		assertEquals("1天1小时1分1秒", TimeString.timeCountDown(90061999L));
	}
}
