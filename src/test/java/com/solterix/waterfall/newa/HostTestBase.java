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
import org.robolectric.shadows.util.DataSource;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import standin.MediaStoreProvider;
import standin.WallToneServer;

/**
 * The host's side of every test: the server stand-in on this machine with its sample data,
 * mounted external storage, a media player that knows any source, and the media store stand-in.
 * An exception that ends one of the app's threads, which ends the app on a device, fails the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	protected WallToneServer server;
	protected MediaStoreProvider mediaStore = new MediaStoreProvider();
	private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler hostHandler;

	@Before
	public void setUpHost() throws Exception {
		hostHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		server = WallToneServer.start(8080, new File("stubs/data"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
	}

	@After
	public void tearDownHost() {
		stopServer();
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
		assertTrue("the app crashed: " + crashes, crashes.isEmpty());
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

	/**
	 * Until the latch is counted down, a player given this source waits in setDataSource, as on a
	 * slow network, whatever interrupts its thread.
	 */
	protected static CountDownLatch holdSource(String source) {
		CountDownLatch gate = new CountDownLatch(1);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			if (ds.equals(DataSource.toDataSource(source))) {
				Uninterruptibles.awaitUninterruptibly(gate, 10, TimeUnit.SECONDS);
			}
			return new ShadowMediaPlayer.MediaInfo(30000, 0);
		});
		return gate;
	}

	/**
	 * A server on 127.0.0.1 (port 0 picks a free one) that answers each request with the bytes that
	 * answer gives for its request line, then closes the connection.
	 */
	protected static ServerSocket serveRaw(int port, Function<String, byte[]> answer) throws Exception {
		ServerSocket raw = new ServerSocket();
		raw.setReuseAddress(true);
		// The stand-in stopped just before may hold the port for a moment.
		for (int tries = 0; !raw.isBound(); tries++) {
			try {
				raw.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			} catch (java.net.BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		new Thread(() -> {
			while (true) {
				try (Socket socket = raw.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String line = request.readLine();
					while (!request.readLine().isEmpty()) {
					}
					socket.getOutputStream().write(answer.apply(line));
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		return raw;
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
