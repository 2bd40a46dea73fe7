/*
 * Starts the stub web server and launches whichever activity the manifest marks as launcher, using
 * its launch intent. It then lets the main looper run pending work and draws the window's decor
 * view into a bitmap. The bitmap is written as a PNG before the server is stopped.
 */
package com.welrinor.babydiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.WebServer;

/**
 * The start (README): starts the server replacement, launches the manifest's launcher activity in
 * Robolectric, renders the screen it shows to target/start/screen.png and prints where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		// The port comes from the stub.port system property, 18081 when unset; stub.seed is passed
		// on as given, null when unset.
		WebServer server = WebServer.start(Integer.getInteger("stub.port", 18081), System.getProperty("stub.seed"));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving the class by name makes the run follow the manifest rather than a fixed
		// activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs what the launch posted, so the drawn screen includes it.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start/screen.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Screen of " + launcher.getSimpleName() + ": " + out.getAbsolutePath());
		server.stop();
	}
}
