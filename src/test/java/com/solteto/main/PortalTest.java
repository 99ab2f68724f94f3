/*
 * Exercises MainActivity and the screens its web page opens, each test starting from a fresh
 * login. login() resets the backend, runs MySplash and opens the activity it starts, so
 * MySplash.userMap holds the uid that every expected URL, extra and signature is built from.
 * Host.bridge calls a named JavaScript-bridge method on a WebView of an activity. The assertions
 * then read either the activity's next started intent or the URL that WebView loaded last. open()
 * builds screens directly, skipping the splash, but they still see the userMap left by the login.
 */
package com.solteto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.solteto.Core.Core;
import com.solteto.Host;
import com.solteto.android.R;
import com.solteto.backend.Backend;
import com.solteto.packetsdk.MResource;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The portal (MainActivity) and the screens its page opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	/**
	 * The item link passed to openDui. It must come back unchanged as CreditDuiActivity's url
	 * extra and as the page that screen loads.
	 */
	private static final String ITEM = "http://exchange.example/item?id=7";
	private MainActivity main;
	private String uid;

	/**
	 * Backend.reset runs before each test, so nothing stored by an earlier test leaks in. The
	 * device value is set first because the login sends it, and it ends up in the backend's user
	 * record.
	 */
	@Before
	public void login() throws Exception {
		Host.device("860000000000055");
		Backend.reset();
		// MySplash's setup performs the login. nextIntent gives the intent it started, and
		// Host.open turns that intent into the live MainActivity.
		main = Host.open(Host.nextIntent(Robolectric.buildActivity(MySplash.class).setup().get()));
		// The uid exists only after the login, so it is read here rather than hard-coded.
		uid = MySplash.userMap.get("uid").toString();
	}

	/**
	 * Creates, starts and resumes a screen with an empty intent, as if it were launched directly.
	 */
	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	@Test
	public void portalBridgeOpensItsScreensAndRefreshes() throws Exception {
		assertEquals(main.getString(R.string.app_title), main.tv.getText().toString());
		// The two arrays pair by index: each bridge call must start the screen at the same
		// position.
		String[] calls = { "openList", "openRank", "openNewer", "openProm" };
		Class<?>[] screens = { DuiActivity.class, RankActivity.class, GuideActivity.class, PromActivity.class };
		for (int i = 0; i < calls.length; i++) {
			Host.bridge(main, "wv", calls[i]);
			// getNextStartedActivity consumes the intent, so each round sees only the intent its
			// own call started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		Host.bridge(main, "wv", "clickOnAndroid");
		// clickOnAndroid loads the wave() script into the same WebView, but not synchronously,
		// hence the wait instead of an immediate check.
		Host.waitUntil(() -> "javascript:wave()".equals(Host.loaded(main, "wv")));
		// localRefresh then replaces the script URL with the portal's home page.
		Host.bridge(main, "wv", "localRefresh");
		assertEquals(MainActivity.HOSTPAGE, Host.loaded(main, "wv"));
	}

	@Test
	public void openPageTakesShareConfigFromBackendThenFromCache() throws Exception {
		Host.bridge(main, "wv", "openPage");
		Intent group = Host.nextIntent(main);
		assertEquals("com.solteto.packetsdk.DianZGroup", group.getComponent().getClassName());
		// The extras are joined with spaces in this order: uid, username ("user" + uid), appid,
		// share title, share URL. With uid 10001 the expected string would begin "10001 user10001
		// 102".
		assertEquals(uid + " user" + uid + " 102 一起来赚积分 http://portal.example/home/invite",
				String.join(" ", group.getStringExtra("uid"), group.getStringExtra("username"),
						group.getStringExtra("appid"), group.getStringExtra("shareTitle"), group.getStringExtra("shareUrl")));
		// The first openPage stored the share config it got from the backend in the "test"
		// preferences. The matching shareContent proves that it was stored.
		SharedPreferences prefs = main.getSharedPreferences("test", 0);
		assertEquals(group.getStringExtra("shareContent"), prefs.getString("shareContent", null));
		// After the cached title is overwritten, the second openPage must report "cached". This
		// shows it reads the preferences instead of asking the backend again.
		prefs.edit().putString("shareTitle", "cached").commit();
		Host.bridge(main, "wv", "openPage");
		assertEquals("cached", shadowOf(main).getNextStartedActivity().getStringExtra("shareTitle"));
	}

	@Test
	public void openDuiSignsTheCreditsThenOpensTheExchange() throws Exception {
		// The credit value 345 is what the signed URL must carry.
		Backend.setCredit(uid, 345);
		// Each case holds the activity whose bridge is called, the appid and the key its signature
		// uses. The portal and DuiActivity sign with different pairs.
		Object[][] cases = { { main, "102", "SIGN_SECRET_PLACEHOLDER" },
				{ open(DuiActivity.class), "YOUR_APP_ID", "YOUR_SIGN_KEY" } };
		for (Object[] c : cases) {
			Activity a = (Activity) c[0];
			Host.bridge(a, "wv", "openDui", ITEM);
			WebView hwv = a.findViewById(R.id.hwv);
			// The exchange URL loads into the hwv WebView only after the credit lookup, so the
			// test waits until any URL has loaded.
			Host.waitUntil(() -> shadowOf(hwv).getLastLoadedUrl() != null);
			// The sign is the MD5 of appid, uid, credits and key concatenated with no separator.
			// For the portal with uid 10001 it would be the MD5 of "102" + "10001" + "345" + key.
			String url = "http://exchange.example/index.php?tp=duihuan/webview&appid=" + c[1] + "&uid=" + uid
					+ "&credits=345&sign=" + Core.getMD5Str(c[1] + uid + "345" + c[2]);
			assertEquals(url, shadowOf(hwv).getLastLoadedUrl());
			// No activity starts until the exchange page has finished loading.
			assertNull(shadowOf(a).getNextStartedActivity());
			// Calling hwv's WebViewClient.onPageFinished plays the page completing. Only after
			// that does the CreditDuiActivity intent appear.
			shadowOf(hwv).getWebViewClient().onPageFinished(hwv, url);
			Intent credit = shadowOf(a).getNextStartedActivity();
			assertEquals("#635088 #ffffff " + ITEM, credit.getStringExtra("navColor") + " "
					+ credit.getStringExtra("titleColor") + " " + credit.getStringExtra("url"));
			CreditDuiActivity screen = Host.open(credit);
			// The hex colour extras become the title's text colour and the background of the
			// title's parent view, both fully opaque.
			assertEquals(0xffffffff, screen.tv.getCurrentTextColor());
			assertEquals(0xff635088, ((ColorDrawable) ((View) screen.tv.getParent()).getBackground()).getColor());
			assertEquals(ITEM, Host.loaded(screen, "wv"));
		}
	}

	@Test
	public void screensLoadAndRefreshTheirPages() throws Exception {
		DuiActivity dui = open(DuiActivity.class);
		GuideActivity guide = open(GuideActivity.class);
		Host.bridge(dui, "wv", "localRefresh");
		Host.bridge(guide, "wv", "localRefresh");
		// Each screen's refresh reloads its own path under HOSTPAGE.
		assertEquals(MainActivity.HOSTPAGE + "/home/exchlist", Host.loaded(dui, "wv"));
		assertEquals(MainActivity.HOSTPAGE + "/home/newer", Host.loaded(guide, "wv"));

		PromActivity prom = open(PromActivity.class);
		// The invite page carries the uid and the username "user" + uid as query parameters.
		String invite = MainActivity.HOSTPAGE + "/home/invite?uid=" + uid + "&username=user" + uid;
		// copypromurl puts its argument on the clipboard and toasts. The refresh that follows does
		// not disturb either.
		Host.bridge(prom, "wv", "copypromurl", "http://p.example/r");
		Host.bridge(prom, "wv", "localRefresh");
		assertEquals(invite, Host.loaded(prom, "wv"));
		assertEquals("http://p.example/r", ((ClipboardManager) prom.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("复制到剪切板", ShadowToast.getTextOfLatestToast());

		RankActivity rank = open(RankActivity.class);
		// Tabs map to pages by index: a goes with the base ranking page, b with /childs and c with
		// /tasks.
		String[] pages = { "", "/childs", "/tasks" };
		// The loop walks the tabs from c down to a. The reload count reads 1, 2 and 3 for i = 2, 1
		// and 0, so each click plus refresh adds exactly one reload.
		for (int i = 2; i >= 0; i--) {
			rank.findViewById(MResource.getIdByName(rank, "id", "rank_" + "abc".charAt(i))).performClick();
			Host.bridge(rank, "wv", "localRefresh");
			assertEquals(MainActivity.HOSTPAGE + "/home/ranking" + pages[i], Host.loaded(rank, "wv"));
			assertEquals(3 - i, shadowOf((WebView) rank.findViewById(R.id.wv)).getReloadInvocations());
			for (int j = 0; j < 3; j++) {
				// Only the indicator image under the clicked tab is visible; the other two are
				// not.
				assertEquals(i == j, rank.findViewById(MResource.getIdByName(rank, "id", "rank_img_" + "abc".charAt(j))).getVisibility() == View.VISIBLE);
			}
		}
	}

	/** A screen rebuilt after the process was killed (no login map) goes back to the splash. */
	@Test
	public void screensWithoutLoginGoBackToTheSplash() {
		// A null userMap plays a process that was restarted without a login.
		MySplash.userMap = null;
		for (Class<? extends Activity> c : Arrays.asList(MainActivity.class, DuiActivity.class, PromActivity.class)) {
			Activity a = open(c);
			// Each screen finishes itself during setup and starts MySplash instead.
			assertTrue(a.isFinishing());
			assertEquals(MySplash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backKeyOfEachScreenReturnsToPortalWhichAsksBeforeExit() throws Exception {
		// Built by hand with the extras openDui produces, so CreditDuiActivity opens without going
		// through the exchange page.
		Intent credit = new Intent(main, CreditDuiActivity.class).putExtra("navColor", "#635088")
				.putExtra("titleColor", "#ffffff").putExtra("url", ITEM);
		Activity[] screens = { open(DuiActivity.class), open(RankActivity.class), open(GuideActivity.class),
				open(PromActivity.class), Host.open(credit) };
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		WebView wv = main.findViewById(R.id.wv);
		shadowOf(wv).setCanGoBack(true); // one press with web history: back a page, no exit dialog
		// Back is sent as a down/up pair through dispatchKeyEvent, as a real key press would
		// arrive.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(up);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(wv).setCanGoBack(false);
		// Each screen's onKeyDown consumes back and finishes that screen. The up that follows at
		// the portal is consumed without opening the exit dialog.
		for (Activity a : screens) {
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertTrue(a.isFinishing());
			assertTrue(main.dispatchKeyEvent(up));
			assertNull(ShadowDialog.getLatestDialog());
		}
		// The up after the loop opens the exit dialog. Its negative button closes the dialog and
		// leaves the portal running.
		main.dispatchKeyEvent(up);
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
		// A further up opens the dialog again, and its positive button finishes the portal.
		main.dispatchKeyEvent(up);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(main.isFinishing());
	}
}
