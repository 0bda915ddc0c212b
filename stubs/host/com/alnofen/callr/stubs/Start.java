/*
 * The start command's host: Robolectric stands in for the phone. It starts the API stand-in (unless
 * -Dcallr.endpoint names a server already running), registers the calendar provider stand-in
 * filled from stubs/calendar-data.txt, starts SplashActivity, follows it after its 2 s to the screen
 * it opens, and shows that screen: its name on standard output and a picture in target/screen.png.
 * -Dcallr.token=<services_token> starts as a signed-in user.
 */
package com.alnofen.callr.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alnofen.callr.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Start {

	public static void main(String[] args) throws Exception {
		ApiServerStub server = null;
		if (System.getProperty("callr.endpoint") == null) {
			server = new ApiServerStub(0);
			System.setProperty("callr.endpoint", server.url());
		}
		System.out.println("App's endpoint: " + System.getProperty("callr.endpoint"));
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Request.method(Run.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		if (server != null) {
			server.stop();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			Context app = org.robolectric.RuntimeEnvironment.getApplication();
			Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
			CalendarProviderStub.fill(app.getContentResolver(), new FileReader("stubs/calendar-data.txt"));
			if (System.getProperty("callr.token") != null) {
				app.getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE).edit()
						.putString("services_token", System.getProperty("callr.token")).commit();
			}
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(splash).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
				Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View decor = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream png = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
			System.out.println("The app reached " + screen.getClass().getSimpleName() + " (target/screen.png)");
		}
	}
}
