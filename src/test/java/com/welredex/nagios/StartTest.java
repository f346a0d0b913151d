package com.welredex.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher fades its logo in and hands over to the server list. Run alone
 * (mvn -B test -Dtest=StartTest) it is the app's start command, and leaves a screenshot of the
 * server list in target/servers.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void splashFadesInThenOpensServerList() throws Exception {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Two seconds cover the fade and the handover to the server list.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ServersActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Building from the splash's own intent starts the server list as the system would.
		ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, next).setup().get();
		View screen = servers.getWindow().getDecorView();
		// The qualifiers fix the size: 360 × 640 dp at xhdpi (2×) gives a 720 × 1280 px bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// This throws if the target folder does not exist, as it will when not run under the
		// build.
		try (FileOutputStream out = new FileOutputStream(new File("target", "servers.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
