package com.prinero.treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.prinero.treadmill.config.GVariable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import server.AppServer;

/** Runs the app under Robolectric against the server stand-in on loopback, as a device and installer would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Port 0 picks any free port. The one actually used is read through port().
	 */
	public static final AppServer SERVER = AppServer.start(0);
	static {
		// Set in a static block so the host is in place before any test starts the app.
		System.setProperty("treadmill.host", "http://127.0.0.1:" + SERVER.port() + "/");
	}

	@Before
	public void installLikeADevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants every permission the manifest requests, as an installer would.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// These statics survive from test to test in one JVM, so they are reset before each test.
		GVariable.activityList.clear();
		GVariable.memberList.clear();
		GVariable.curPageIndex = 0;
		GVariable.deviceAddress = null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper at least once and until the condition holds (server answers arrive on other threads). */
	public static void until(BooleanSupplier condition) {
		// Ten-second limit. The looper runs once before the first check, so already-posted work is
		// done.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Posts to the server stand-in directly, as the app does: call("method", "login", "username", "139..."). */
	public static JSONObject call(String... keysAndValues) {
		// Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder query = new StringBuilder("requestId=test");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Only values are URL-encoded. Keys must already be plain.
			query.append('&').append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SERVER.port() + "/client/app/app.do")
					.openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a new account on the server stand-in and returns its token. */
	public static String newAccount(String mobile, String password) {
		call("method", "sendSms", "mobile", mobile);
		// The verification code is read back from the test server instead of arriving by SMS.
		return call("method", "register", "mobile", mobile, "password", password, "verifycode", SERVER.smsCode(mobile))
				.optJSONObject("result").optString("msgToken");
	}

	/**
	 * Seeded from the clock and below 100000000, so a number has at most 11 digits, e.g. "139" +
	 * "12345678". It is not zero-padded.
	 */
	private static long serial = System.nanoTime() % 100000000L;

	/** A mobile number no other test has used in this run. */
	public static String newMobile() {
		// Unique within a run because serial only ever increments.
		return "139" + (serial++);
	}
}
