/*
 * Tests SplashActivity's startup loading. It fetches wallpaper categories, the ad id and tone
 * categories, fills Constants, and keeps what it got in the sharepref preferences under iconpath,
 * admob and toneinfo before opening MainActivity. launch clears those Constants first, so only
 * what the new launch loads can pass assertSampleData. Launches after the server stops show that
 * the preferences serve as a cache, and that unreadable bodies don't overwrite it.
 */
package com.solterix.waterfall.newa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

public class SplashActivityTest extends HostTestBase {

	private SplashActivity launch() throws Exception {
		Constants.mCateName = Constants.mCateCode = Constants.mCatePathURL = null;
		Constants.mToneCateName = Constants.mToneCateCode = null;
		Constants.ADMOB = "";
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("MainActivity", () -> splash.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		return splash;
	}

	private void assertSampleData() {
		assertArrayEquals(new String[] { "Nature", "City" }, Constants.mCateName);
		assertArrayEquals(new String[] { "101", "102" }, Constants.mCateCode);
		assertArrayEquals(new String[] { "files/wallpaper/101-Nature/forest.png",
				"files/wallpaper/102-City/night.png" }, Constants.mCatePathURL);
		assertEquals("ca-app-pub-standin/1001", Constants.ADMOB);
		assertArrayEquals(new String[] { "Bells", "Birds" }, Constants.mToneCateName);
		assertArrayEquals(new String[] { "201", "202" }, Constants.mToneCateCode);
	}

	@Test
	public void launchFillsConstantsFromServerThenFromCacheWhenOffline() throws Exception {
		SplashActivity splash = launch();
		assertSampleData();
		assertEquals("ca-app-pub-standin/1001", splash.getSharedPreferences("sharepref",
				Context.MODE_PRIVATE).getString("admob", null));

		// With the server stopped, the second launch can only refill Constants from the saved
		// preferences.
		stopServer();
		launch();
		assertSampleData();
	}

	/**
	 * A server on the app's port that answers 200 to the icons, the ad id and the tone categories
	 * with the given bodies; null is a body cut off before its Content-Length.
	 */
	private static ServerSocket serve(String icons, String ad, String tones) throws Exception {
		return serveRaw(8080, path -> {
			String body = path.contains("getCategoryInfo") ? icons : path.contains("getAds") ? ad : tones;
			// A null body declares 100 bytes but sends only a few, so reading it ends early.
			return ("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + (body == null ? 100 : body.length())
					+ "\r\n\r\n" + (body == null ? "[{\"cN" : body)).getBytes();
		});
	}

	@Test
	public void bodiesThatCantBeReadOrParsedLeaveTheCacheAsItWas() throws Exception {
		SplashActivity splash = launch();
		SharedPreferences cache = splash.getSharedPreferences("sharepref", Context.MODE_PRIVATE);
		String icons = cache.getString("iconpath", null);
		String tones = cache.getString("toneinfo", null);
		stopServer();
		// Each row gives the icons, ad and tones bodies. After each launch all three cached
		// entries must equal those from the first launch, admob included, even though the second
		// row serves a readable ad body.
		String[][] cases = { { "<html>not json</html>", "", null }, { null, "id", "{}" } };
		for (String[] answers : cases) {
			ServerSocket bad = serve(answers[0], answers[1], answers[2]);
			try {
				launch();
			} finally {
				bad.close();
			}
			assertEquals(icons, cache.getString("iconpath", null));
			assertEquals("ca-app-pub-standin/1001", cache.getString("admob", null));
			assertEquals(tones, cache.getString("toneinfo", null));
		}
	}
}
