package com.prinero.treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.prinero.treadmill.config.GVariable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.AppServer;

/** Runs the app under Robolectric against the server stand-in on loopback, as a device and installer would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	public static final AppServer SERVER = AppServer.start(0);
	static {
		System.setProperty("treadmill.host", "http://127.0.0.1:" + SERVER.port() + "/");
	}

	@Before
	public void installLikeADevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		GVariable.activityList.clear();
		GVariable.memberList.clear();
		GVariable.curPageIndex = 0;
		GVariable.deviceAddress = null;
	}

	/** Runs the main looper until the condition holds (server answers arrive on other threads). */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
