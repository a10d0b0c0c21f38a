/*
 * Walks a user through a wallpaper category from the main screen to the image grid and then the
 * image pager. On the pager it sets, saves, swipes and shares images, and checks that next and
 * previous stop at the ends. The top-left pixel of the wallpaper or shared file shows which image
 * was used.
 */
package com.solterix.waterfall.newa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solterix.waterfall.newa.bitmapfun.ui.ImageDetailPaperActivity;
import com.solterix.waterfall.newa.bitmapfun.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class WallpaperCategoryTest extends HostTestBase {

	/**
	 * URL prefix of the 101-Nature category; the list arrays hold each image's path under it.
	 */
	private static final String NATURE = "http://wallpaper-server.example:8080/walltone/files/wallpaper/101-Nature/";

	/** True once every page the pager holds shows its image (an empty drawable has no width). */
	private static boolean pagesLoaded(ViewPager pager) {
		// Each child is expected to be an ImageView whose drawable's width is positive once its
		// image has loaded.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((ImageView) pager.getChildAt(i)).getDrawable().getIntrinsicWidth() <= 0) {
				return false;
			}
		}
		// With no children the loop above proves nothing, so an empty pager counts as not loaded.
		return pager.getChildCount() > 0;
	}

	private static int wallpaperColour(WallpaperManager wallpaper) {
		// The bitmap is null until a wallpaper is set, which is why the test waits for it to be
		// non-null before first calling this.
		return shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0);
	}

	@Test
	public void categoryImagesAreListedViewedSetSavedAndShared() throws Exception {
		MainActivity main = launchMain();
		main.findViewById(R.id.title2).performClick();
		shadowOf((AdapterView<?>) main.findViewById(R.id.categorypaper)).performItemClick(0);
		ImageGridActivity grid = follow(main, ImageGridActivity.class);
		AdapterView<?> images = (AdapterView<?>) grid.findViewById(R.id.gridView);
		// Beyond the count, index 0 of the path array and index 2 of the thumb array show that the
		// list keeps file order and thumbs share the image paths.
		waitFor("the category's images", () -> images.getAdapter().getCount() == 3);
		assertEquals(NATURE + "forest.png", Constants.mNowOneCatePath[0]);
		assertEquals(NATURE + "sea.png", Constants.mNowOneCateThumbPath[2]);

		shadowOf(images).performItemClick(0);
		ImageDetailPaperActivity detail = follow(grid, ImageDetailPaperActivity.class);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		waitFor("the image", () -> pagesLoaded(pager));
		WallpaperManager wallpaper = WallpaperManager.getInstance(detail);
		detail.findViewById(R.id.pagerset).performClick();
		waitFor("the wallpaper", () -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		assertEquals(0xff2e7d32, wallpaperColour(wallpaper));
		detail.findViewById(R.id.pagersave).performClick();
		// The save goes to a net/ subfolder and keeps the image's file name.
		File saved = new File(saveDir(), "net/forest.png");
		waitFor("the saved file", () -> saved.isFile());

		// After a swipe, set and share take the image shown.
		pager.setCurrentItem(1);
		waitFor("the next image", () -> pagesLoaded(pager));
		detail.findViewById(R.id.pagerset).performClick();
		// A wallpaper is already set, so this waits for the colour to change rather than for a
		// bitmap to appear.
		waitFor("the second wallpaper", () -> wallpaperColour(wallpaper) == 0xff81c784);
		pager.setCurrentItem(2);
		waitFor("the last image", () -> pagesLoaded(pager));
		detail.findViewById(R.id.pagershare).performClick();
		// Sharing starts a chooser, and the actual send intent rides inside it as EXTRA_INTENT.
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(0xff1565c0, BitmapFactory.decodeFile(stream.getPath()).getPixel(0, 0));

		detail.findViewById(R.id.pagernext).performClick();
		// On page 2, the last of three, next leaves the page as it is and shows the last-image
		// toast.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(detail.getString(R.string.lastpaper), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.pagerprev).performClick();
		assertEquals(1, pager.getCurrentItem());
	}
}
