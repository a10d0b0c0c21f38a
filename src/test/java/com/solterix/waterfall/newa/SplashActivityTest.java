package com.solterix.waterfall.newa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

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

		stopServer();
		launch();
		assertSampleData();
	}
}
