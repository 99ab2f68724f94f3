package com.solteto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.solteto.backend.Backend;
import com.solteto.packetsdk.MResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a run: backend, device, main looper and the screens the app starts. */
public class Host {

	/** Starts the backend stand-in and gives the device its id and the phone-state permission. */
	public static void device(String deviceId) {
		Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after 15 seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen the activity starts and returns that intent. */
	public static Intent nextIntent(Activity from) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the screen of an intent as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A line telling the screen: activity, title and the URL its WebView loaded. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
		for (String id : new String[] { "txtTitle", "username" }) {
			if (a.findViewById(MResource.getIdByName(a, "id", id)) instanceof TextView) {
				sb.append(" | ").append(((TextView) a.findViewById(MResource.getIdByName(a, "id", id))).getText());
			}
		}
		for (String id : new String[] { "wv", "webView" }) {
			if (a.findViewById(MResource.getIdByName(a, "id", id)) instanceof WebView) {
				sb.append(" | ").append(loaded(a, id));
			}
		}
		return sb.toString();
	}

	public static String loaded(Activity a, String webViewId) {
		return shadowOf((WebView) a.findViewById(MResource.getIdByName(a, "id", webViewId))).getLastLoadedUrl();
	}

	/** Calls a method of the page bridge ("contact") as the page script would. */
	public static Object bridge(Activity a, String webViewId, String method, Object... args) throws Exception {
		Object contact = shadowOf((WebView) a.findViewById(MResource.getIdByName(a, "id", webViewId)))
				.getJavascriptInterface("contact");
		for (java.lang.reflect.Method m : contact.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(contact, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** A GET on the backend, for reading its state over HTTP. */
	public static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
