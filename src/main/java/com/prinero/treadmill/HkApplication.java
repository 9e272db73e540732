/*
 * Sets up the process when it starts: it keeps itself in a static field, sets up the shared image
 * loader with default settings, and installs a process-wide crash handler. On any uncaught
 * exception the handler turns the stack trace into a string, opens BugReportActivity in a new task
 * with it under the "error" extra, then kills the process. options gives the per-image display
 * settings that go with that loader.
 */
package com.prinero.treadmill;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prinero.treadmill.activity.BugReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HkApplication extends Application {

	public static HkApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the handler is installed, because the handler builds its Intent from this
		// static field.
		application = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// 崩溃时打开错误报告页，再结束崩溃的进程
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter writer = new StringWriter();
				// printStackTrace also writes the "Caused by" chain, so the report carries any
				// nested exceptions.
				ex.printStackTrace(new PrintWriter(writer));
				Intent intent = new Intent(application, BugReportActivity.class);
				// Required because the activity is started from the application context, which has
				// no task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("error", writer.toString());
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * The id every request sends as requestId: the package name.
	 */
	public String getAppId() {
		return getPackageName();
	}

	/**
	 * Image options showing res while loading, for an empty URL and on failure.
	 */
	public static DisplayImageOptions options(int res) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(res)
				.showImageForEmptyUri(res)
				.showImageOnFail(res)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
