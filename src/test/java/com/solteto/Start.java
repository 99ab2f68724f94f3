package com.solteto;

import android.app.Activity;

import com.solteto.main.MainActivity;
import com.solteto.main.MySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches MySplash under Robolectric with the backend stand-in
 * running and prints each screen reached until MainActivity shows the portal. Host's part only.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Host.device(System.getProperty("device", "860000000000001"));
		Activity screen = Robolectric.buildActivity(MySplash.class).setup().get();
		System.out.println("screen: " + Host.describe(screen));
		while (!(screen instanceof MainActivity)) {
			Activity from = screen;
			screen = Host.open(Host.nextIntent(from));
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			System.out.println("screen: " + Host.describe(screen));
		}
		System.out.println("user: " + MySplash.userMap);
	}
}
