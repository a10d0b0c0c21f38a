package com.solterix.waterfall.newa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.Callable;

import standin.MediaStoreProvider;
import standin.WallToneServer;

/**
 * The host's side of every test: the server stand-in on this machine with its sample data,
 * mounted external storage, a media player that knows any source, and the media store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	protected WallToneServer server;
	protected MediaStoreProvider mediaStore = new MediaStoreProvider();

	@Before
	public void setUpHost() throws Exception {
		server = WallToneServer.start(8080, new File("stubs/data"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
	}

	@After
	public void tearDownHost() {
		stopServer();
	}

	protected void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds; the app's worker threads run meanwhile. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** Launches the app as a user does: SplashActivity, then the MainActivity it opens. */
	protected MainActivity launchMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to finish", () -> splash.isFinishing());
		return follow(splash, MainActivity.class);
	}

	/** The folder where the app saves wallpapers and tones. */
	protected static File saveDir() {
		return new File(Environment.getExternalStorageDirectory(), "TonePaper");
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + type.getSimpleName() + ", got " + intent,
				intent != null && intent.getComponent().getClassName().equals(type.getName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
