/*
 * Tests the task center: DianZGroup and the pages it hosts in a LocalActivityManager,
 * TaskGroupActivity's three tabbed lists, and the list screens whose WebView bridges start task
 * screens. user() sets DianZGroup.uid and Core.AppId before each test, since the expected list
 * URLs embed both. call turns a bridge call into one string naming the started screen and its
 * extras. refreshFromBridgeThread checks that localRefresh reloads only on the UI thread, and
 * TaskDetailActivityTest reuses it.
 */
package com.solteto.packetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solteto.Host;
import com.solteto.ShadowSdkSandboxActivityAuthority;
import com.solteto.main.MainActivity;
import com.solteto.main.MySplash;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The task center DianZGroup opens, its pages and their bridges. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class TaskCenterTest {
	/**
	 * Base URL of the list pages; the asserted URLs add a tp, view and uid query to it.
	 */
	private static final String API = "http://share.example/newapi.php";

	@Before
	public void user() {
		DianZGroup.uid = "10001";
		Core.AppId = "102";
	}

	private static View view(Activity a, String id) {
		return a.findViewById(MResource.getIdByName(a, "id", id));
	}

	/** The screen and extras a bridge call starts. */
	private static String call(Activity a, String method, Object... args) throws Exception {
		// Throws NullPointerException if the bridge call started no screen, which fails the test
		// at once.
		Host.bridge(a, "webView", method, args);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The package is stripped from the class name and extras are appended in key order through
		// a TreeSet, giving a stable string such as "TaskinfoHtml task_id=1001 title=消消乐".
		StringBuilder sb = new StringBuilder(i.getComponent().getClassName().replaceAll(".*\\.", ""));
		for (String k : new TreeSet<>(i.getExtras().keySet())) {
			sb.append(' ').append(k).append('=').append(i.getExtras().get(k));
		}
		return sb.toString();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent extras) {
		// The component is named under the package com.solteto.android.
		return Robolectric.buildActivity(cls, extras.setClassName("com.solteto.android", cls.getName())).setup().get();
	}

	@Test
	public void portalOpensTheTaskCenterWithItsFourPages() throws Exception {
		// A mutable map in place of the login result, so openPage reads uid 10002 and its
		// username.
		MySplash.userMap = new HashMap<String, Object>(Map.of("uid", "10002", "username", "user10002"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSharedPreferences("test", 0).edit().putString("shareContent", "C").putString("shareTitle", "T")
				.putString("shareUrl", "http://share.example/s").commit();
		// Cleared so the assertion below shows that opening the task center sets it to 102 again.
		Core.AppId = null;
		Host.bridge(main, "wv", "openPage");
		DianZGroup group = Host.open(shadowOf(main).getNextStartedActivity());
		assertEquals("10002 user10002 102 C T http://share.example/s", String.join(" ", DianZGroup.uid,
				DianZGroup.username, Core.AppId, DianZGroup.shareContent, DianZGroup.shareTitle, DianZGroup.shareUrl));

		LocalActivityManager pages = group.getLocalActivityManager();
		// The four pages are keyed a, b, c and e; each list page loads its URL with the user's
		// uid.
		assertEquals(API + "?tp=danbao/taskcenter&view=list&itemid=1&uid=10002", Host.loaded(pages.getActivity("a"), "webView"));
		TodaySign sign = (TodaySign) pages.getActivity("b");
		assertEquals(API + "?tp=danbao/taskcenter&view=list&type=sign&uid=10002", Host.loaded(sign, "webView"));
		// The sign page opened from the center has no username view.
		assertNull(view(sign, "username"));
		assertTrue(pages.getActivity("c") instanceof TaskGroupActivity);
		assertEquals("http://service.example/index.php?tp=danbao/taskcenter&appid=102&type=1&uid=10002",
				Host.loaded(pages.getActivity("e"), "webView"));

		ViewPager pager = (ViewPager) view(group, "viewpager");
		// For i in 2, 3, 0 the tab rank_ plus "abce".charAt(i) selects page i; paging to 3 - i
		// must then show only that page's indicator. For i = 2, rank_c selects page 2, paging to 1
		// leaves only rank_img_b visible.
		for (int i : new int[] { 2, 3, 0 }) {
			view(group, "rank_" + "abce".charAt(i)).performClick();
			assertEquals(i, pager.getCurrentItem());
			pager.setCurrentItem(3 - i);
			for (int j = 0; j < 4; j++) {
				assertEquals(j == 3 - i, view(group, "rank_img_" + "abce".charAt(j)).getVisibility() == View.VISIBLE);
			}
		}
	}

	@Test
	public void taskGroupHostsThreeListsAndColoursTheTabShown() throws Exception {
		// The index extra 2 makes the group start on its third tab.
		TaskGroupActivity group = open(TaskGroupActivity.class, new Intent().putExtra("index", 2));
		ViewPager pager = (ViewPager) view(group, "viewpager");
		for (int i = 0; i < 3; i++) {
			// Pages d, e and f load the same list with subtype 1, 2 and 3.
			assertEquals("http://tasks.example/index.php?tp=danbao/taskcenter&appid=102&type=3&uid=10001&subtype=" + (i + 1),
					Host.loaded(group.getLocalActivityManager().getActivity("def".substring(i, i + 1)), "webView"));
		}
		shows(group, 2);
		// A tab click and a pager swipe must both recolour the titles.
		view(group, "rank_a").performClick();
		shows(group, 0);
		pager.setCurrentItem(1);
		shows(group, 1);
	}

	/** The pager shows tab i, whose title alone is white. */
	private static void shows(TaskGroupActivity group, int i) {
		assertEquals(i, ((ViewPager) view(group, "viewpager")).getCurrentItem());
		for (int j = 0; j < 3; j++) {
			assertEquals(j == i ? Color.WHITE : Color.BLACK, ((TextView) view(group, "rank_" + "abc".charAt(j) + "_text")).getCurrentTextColor());
		}
	}

	/** localRefresh as the page calls it, on the bridge's thread: the WebView reloads on the UI thread only. */
	static void refreshFromBridgeThread(Activity a, String page) throws Exception {
		((WebView) view(a, "webView")).loadUrl("about:blank");
		// The bridge call runs on its own thread and is joined before the checks.
		Thread bridge = new Thread(() -> {
			try {
				Host.bridge(a, "webView", "localRefresh");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();
		// Still blank after the join: the reload was posted to the main looper, not done on the
		// bridge's thread.
		assertEquals("about:blank", Host.loaded(a, "webView"));
		// Running the main looper performs the posted reload, which must restore the page's own
		// URL.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, Host.loaded(a, "webView"));
	}

	@Test
	public void pagesLoadTheirListsAndBridgesOpenTheTaskScreens() throws Exception {
		assertEquals(API + "?tp=danbao/taskcenter&view=list&itemid=5&uid=10001",
				Host.loaded(open(MainTaskActivity.class, new Intent().putExtra("type", "comment")), "webView"));
		assertEquals("http://service.example/index.php?tp=danbao/taskcenter&appid=102&type=2&uid=10001&subtype=3",
				Host.loaded(open(DanbaoActivity.class, new Intent().putExtra("type", 2).putExtra("subtype", 3)), "webView"));

		TaskListActivity list = open(TaskListActivity.class, new Intent().putExtra("type", 3).putExtra("subtype", 2));
		MainTaskActivity main = open(MainTaskActivity.class, new Intent());
		TodaySign sign = open(TodaySign.class, new Intent().putExtra("from", "nav"));
		for (Activity a : new Activity[] { list, main, sign }) {
			// All three list screens share these bridge methods and must start the same screens.
			assertEquals("TaskinfoHtml task_id=1001 title=消消乐", call(a, "showList", "1001", "消消乐"));
			assertEquals("ExTaskActivity title=活动 url=http://x.example/hd",
					call(a, "active", "活动", "http://x.example/hd"));
			String page = Host.loaded(a, "webView");
			((WebView) view(a, "webView")).loadUrl("about:blank");
			// Called on the test thread, localRefresh reloads at once.
			Host.bridge(a, "webView", "localRefresh");
			assertEquals(page, Host.loaded(a, "webView"));
			refreshFromBridgeThread(a, page);
		}
		assertEquals("ExTaskActivity title=H5 url=http://x.example/h5",
				call(sign, "html5", "H5", "http://x.example/h5"));
		// showListDetail picks the screen by its last argument: share opens ShareDetailActivity
		// without a type extra, other types open TaskDetailActivity with it.
		assertEquals("TaskDetailActivity pt_id=7 taskId=7 title=评 type=comment", call(list, "showListDetail", "7", "评", "p", "comment"));
		assertEquals("ShareDetailActivity pt_id=8 taskId=8 title=分", call(list, "showListDetail", "8", "分", "p", "share"));
		assertEquals("TaskDetailActivity pt_id=9 taskId=9 title=推 type=prom", call(list, "showListDetail", "9", "推", "p", "prom"));
		Host.bridge(list, "webView", "showToast", "奖励10积分");
		assertEquals("奖励10积分", ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(MResource.getIdByName(list, "id", "toast_content"))).getText().toString());
		WebView wv = (WebView) view(list, "webView");
		// A load error makes the client switch to the bundled network_error.html asset, which must
		// exist and be non-empty.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "offline", Host.loaded(list, "webView"));
		assertEquals("file:///android_asset/network_error.html", Host.loaded(list, "webView"));
		assertTrue(list.getAssets().open("network_error.html").available() > 0);

		// Outside the task center the sign page shows the can-sign text in its username view.
		assertEquals(sign.getString(MResource.getIdByName(sign, "string", "today_cansign")),
				((TextView) view(sign, "username")).getText().toString());
		view(sign, "share").performClick();
		// Polled because the share toast only appears after the share finishes.
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(sign.getString(MResource.getIdByName(sign, "string", "share_success")), ShadowToast.getTextOfLatestToast());
		view(sign, "back").performClick();
		assertTrue(sign.isFinishing());
	}
}
