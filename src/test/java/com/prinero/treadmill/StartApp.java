/*
 * Starts the app as a launcher would, through the package manager's launch intent, then prints
 * every visible text and writes a PNG of the whole window. The activity class is resolved by name
 * from that intent, and printTexts walks the view tree depth first.
 */
package com.prinero.treadmill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches what the manifest's launcher intent resolves to, prints its texts and draws it to target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Class.forName on the intent's component loads the activity the manifest marks as
		// launcher; asSubclass throws if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		until(() -> true);
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + cls.getSimpleName());
		printTexts(root);
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		// The bitmap matches the decor view's laid-out size, and native graphics mode makes the
		// draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to " + png.getAbsolutePath());
	}

	/**
	 * Prints the texts of visible TextViews in tree order, falling back to the hint when the text
	 * is empty and printing nothing when both are empty. isShown is false when the view or any
	 * ancestor is hidden, so a hidden group's whole branch is skipped.
	 */
	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
