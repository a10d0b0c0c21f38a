/*
 * Checks how category thumbnails and saved wallpapers are loaded and sized. firstIcon builds a
 * fresh CateListAdapter over one-entry Constants arrays and returns row 0's icon, so each call
 * starts a new load. The tests then run the main looper through waitFor until the icon shows the
 * expected bitmap, or they call ResizeImageUtil directly.
 */
package com.solterix.waterfall.newa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solterix.waterfall.newa.util.ResizeImageUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ImageLoadingTest extends HostTestBase {
	private final Context context = RuntimeEnvironment.getApplication();

	/** The icon of the first row of a new category grid adapter. */
	private ImageView firstIcon(String path) {
		// The adapter reads these static arrays, so every call overwrites them before the adapter
		// is built.
		Constants.mCatePathURL = new String[] { path };
		Constants.mCateName = new String[] { "City" };
		return (ImageView) new CateListAdapter(context).getView(0, null, new FrameLayout(context))
				.findViewById(R.id.cateicon);
	}

	private static Bitmap shown(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static boolean showsNight(ImageView icon) {
		Bitmap bitmap = shown(icon);
		// Only the top-left pixel is compared, against the colour this test expects from
		// night.png. A null bitmap means no image is shown yet.
		return bitmap != null && bitmap.getPixel(0, 0) == 0xff6a1b9a;
	}

	@Test
	public void categoryIconIsDownloadedScaledAndThenServedFromTheDiskCache() throws Exception {
		ImageView icon = firstIcon("files/wallpaper/102-City/night.png");
		waitFor("the icon", () -> showsNight(icon));
		// 240x400 scaled down by two, as 100 (the thumbnail size) still fits in half.
		assertEquals(120, shown(icon).getWidth());
		assertEquals(200, shown(icon).getHeight());

		// With the server gone, the second adapter can only get the icon from the disk cache that
		// the first load filled.
		stopServer();
		ImageView offline = firstIcon("files/wallpaper/102-City/night.png");
		waitFor("the cached icon", () -> showsNight(offline));
	}

	@Test
	public void missingImageKeepsTheLoadingImageAndLeavesNoCacheEntry() throws Exception {
		ImageView icon = firstIcon("files/wallpaper/102-City/missing.png");
		Bitmap loading = shown(icon);
		// The sleep lets the failed download end on its worker thread. waitFor with an always-true
		// condition then idles the main looper once, so any posted result is applied before the
		// check.
		Thread.sleep(500);
		waitFor("the load to end", () -> true);
		assertSame(loading, shown(icon));
		// Zero entries in catethumbs means the failed load wrote nothing to the cache.
		assertEquals(0, new File(context.getCacheDir(), "catethumbs").list().length);
	}

	@Test
	public void wallpaperIsFittedToTheHintedSizeOnlyOnceItIsKnown() {
		Bitmap bitmap = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		Constants.wallpaperWidth = Constants.wallpaperHeight = 0;
		assertSame(bitmap, ResizeImageUtil.zoomBitmap(bitmap));
		Constants.wallpaperWidth = 480;
		Constants.wallpaperHeight = 800;
		Bitmap fitted = ResizeImageUtil.zoomBitmap(bitmap);
		// The hint is reset before the asserts, so a failing assert can't leave a size set for
		// later tests.
		Constants.wallpaperWidth = Constants.wallpaperHeight = 0;
		assertEquals(480, fitted.getWidth());
		assertEquals(800, fitted.getHeight());
	}
}
