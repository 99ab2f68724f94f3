/*
 * Runs MySplash's device login against a freshly reset backend. With the usual token key, the
 * splash starts MainActivity and finishes. The backend then records the user and, later, the
 * promoter. With a token key the app does not use, the login is refused, and the splash toasts the
 * reason and stays open.
 */
package com.solteto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solteto.Host;
import com.solteto.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MySplash against the backend stand-in: the device login leads to the portal or shows the refusal. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	@Before
	public void device() {
		Host.device("860000000000042");
		Backend.reset();
		MySplash.userMap = null;
	}

	@Test
	public void splashReachesThePortalForTheRegisteredUser() throws Exception {
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		MainActivity main = Host.open(Host.nextIntent(splash));
		assertTrue(splash.isFinishing());
		assertEquals("http://portal.example", Host.loaded(main, "wv"));
		String uid = MySplash.userMap.get("uid").toString();
		// The stored user record joins uid, the username "user" + uid and the device value set in
		// device().
		assertTrue(Backend.state().contains("\"uid\":\"" + uid + "\",\"username\":\"user" + uid + "\",\"device\":\"860000000000042\""));
		// promoter registration: the shipped promoter uid 123456 goes as puid 0
		Host.waitUntil(() -> Backend.state().contains("\"promoter\":\"0\""));
	}

	@Test
	public void refusedLoginShowsTheReasonAndStays() {
		// The backend now checks tokens against a different key, so the app's token fails
		// verification.
		Backend.setTokenKey("ANOTHER_KEY");
		MySplash splash = Robolectric.buildActivity(MySplash.class).setup().get();
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("token验证失败，请求无效", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(!splash.isFinishing());
	}
}
