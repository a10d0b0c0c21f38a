/*
 * Exercises MainActivity. Tab clicks and pager moves keep the title in step, the save button and
 * the more list open DemoActivity, and Back shows a notice dialog instead of finishing. Static
 * Constants must come back through the saved Bundle, and a suggested wallpaper is set and saved
 * from LocalDetailPaperActivity. Screens are reached through launchMain and follow, so each step
 * starts from the Intent the previous activity fired. waitFor runs the main looper while the app's
 * threads do network and file work.
 */
package com.solterix.waterfall.newa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solterix.waterfall.newa.bitmapfun.ui.LocalDetailPaperActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends HostTestBase {

	@Test
	public void tabsSelectPagesSaveButtonOpensCollectionAndBackAsksRateOrExit() throws Exception {
		MainActivity main = launchMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		// title3 must select page index 2 and set the title to the third tab's text.
		main.findViewById(R.id.title3).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(main.getString(R.string.tab_3),
				((TextView) main.findViewById(R.id.apptitle)).getText().toString());
		// The page is set on the pager directly, so the title must follow the pager's own page
		// change and not only tab clicks.
		pager.setCurrentItem(1);
		assertEquals(main.getString(R.string.tab_2),
				((TextView) main.findViewById(R.id.apptitle)).getText().toString());

		main.findViewById(R.id.button).performClick();
		assertEquals(DemoActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Back must leave the activity running and only show the dialog whose message is
		// message_notice.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.message_notice), shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void constantsComeBackWhenTheActivityIsRecreated() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Constants.mCateName = new String[] { "Nature" };
		Constants.mCatePathURL = new String[] { "files/wallpaper/101-Nature/forest.png" };
		Constants.mNowOneCateTonePath = new String[] { "http://x/a.mp3" };
		Constants.ADMOB = "ad";
		Bundle state = new Bundle();
		// The state is saved while Constants hold these values. They are then cleared, so the
		// second activity can only get them back from the Bundle.
		controller.saveInstanceState(state);
		Constants.mCateName = Constants.mCatePathURL = Constants.mNowOneCateTonePath = null;
		Constants.ADMOB = "";

		// A new activity set up with that Bundle must restore the static fields during creation.
		Robolectric.buildActivity(MainActivity.class).setup(state);
		assertArrayEquals(new String[] { "Nature" }, Constants.mCateName);
		assertArrayEquals(new String[] { "files/wallpaper/101-Nature/forest.png" }, Constants.mCatePathURL);
		assertArrayEquals(new String[] { "http://x/a.mp3" }, Constants.mNowOneCateTonePath);
		assertEquals("ad", Constants.ADMOB);

		// Coming back to the screen shows one banner, not one more each time.
		controller.pause().resume().pause().resume();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.adlayout)).getChildCount());
	}

	@Test
	public void suggestedWallpaperIsSetAndSavedOnceAfterASwipe() throws Exception {
		MainActivity main = launchMain();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.staticgridView);
		assertEquals(3, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(0);
		// follow fails unless the item click started LocalDetailPaperActivity, then builds that
		// activity from the same Intent.
		LocalDetailPaperActivity detail = follow(main, LocalDetailPaperActivity.class);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// The pager's adapter may be set after setup, so pages are only switched once it exists.
		waitFor("the pager", () -> pager.getAdapter() != null);

		// A swipe to the second image: set and save act on it, not on the one first opened.
		pager.setCurrentItem(1);
		detail.findViewById(R.id.pagerset).performClick();
		WallpaperManager wallpaper = WallpaperManager.getInstance(detail);
		waitFor("the wallpaper", () -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		Bitmap set = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The top-left pixel must be the colour expected of the second image, which shows that set
		// used the page swiped to.
		assertEquals(0xff5c6bc0, set.getPixel(0, 0));

		// The file saved from page 1 is expected at local/dusk.png under the save folder.
		File saved = new File(saveDir(), "local/dusk.png");
		detail.findViewById(R.id.pagersave).performClick();
		waitFor("the saved file", () -> detail.getString(R.string.saveok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(saved.isFile());
		// Only the shown page is written; the first image must not have been saved with it.
		assertFalse(new File(saveDir(), "local/dawn.png").exists());
		detail.findViewById(R.id.pagersave).performClick();
		// Saving the same page again must find the file and report alreadysaved instead of writing
		// it again.
		waitFor("already saved", () -> detail.getString(R.string.alreadysaved).equals(ShadowToast.getTextOfLatestToast()));

		// A folder where the first image's file would go: the write fails, and only that is told.
		new File(saveDir(), "local/dawn.png").mkdirs();
		detail.findViewById(R.id.pagerprev).performClick();
		detail.findViewById(R.id.pagersave).performClick();
		waitFor("the failed save", () -> detail.getString(R.string.savefail).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, a pause and one more looper idle give any later toast time to
		// appear. The latest toast must still be savefail.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(detail.getString(R.string.savefail), ShadowToast.getTextOfLatestToast());

		// With storage removed, the sdcard toast must be shown at once by the click itself, before
		// any looper idle.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		saved.delete();
		detail.findViewById(R.id.pagersave).performClick();
		assertEquals(detail.getString(R.string.sdcard), ShadowToast.getTextOfLatestToast());
		// One more idle lets any posted save run. The file was deleted first, so its absence shows
		// that nothing was written.
		waitFor("no save", () -> true);
		assertFalse(saved.exists());
	}

	@Test
	public void moreOpensEachPageOfTheSavedCollection() throws Exception {
		MainActivity main = launchMain();
		// title4 shows the more list. Item 1 must open DemoActivity on tab 1 and item 0 on tab 0,
		// each checked on the activity built from the started Intent.
		main.findViewById(R.id.title4).performClick();
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.listapp);
		shadowOf(list).performItemClick(1);
		assertEquals(1, follow(main, DemoActivity.class).getTabHost().getCurrentTab());
		shadowOf(list).performItemClick(0);
		assertEquals(0, follow(main, DemoActivity.class).getTabHost().getCurrentTab());
	}
}
