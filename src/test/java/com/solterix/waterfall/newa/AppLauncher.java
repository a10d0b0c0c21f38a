package com.solterix.waterfall.newa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): the app's host here is Robolectric. With the server stand-in up, it
 * launches SplashActivity, runs until MainActivity shows, writes a screenshot of that screen
 * under target/ and prints its path and the title shown. Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends HostTestBase {

	@Test
	public void start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to finish", () -> splash.isFinishing());
		MainActivity main = follow(splash, MainActivity.class);
		// Lets the pager lay out the page it has just added.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MainActivity shows \"" + ((TextView) main.findViewById(R.id.apptitle)).getText()
				+ "\"; screenshot: " + file);
	}
}
