package com.solterix.waterfall.newa.util;

import android.graphics.Bitmap;

import com.solterix.waterfall.newa.Constants;

/**
 * Fits a bitmap to the wallpaper size that the viewers store in Constants.
 */
public class ResizeImageUtil {

	/**
	 * Scales the bitmap to Constants.wallpaperWidth x wallpaperHeight. While that size is unknown
	 * (0 or less, as WallpaperManager gives when no size is hinted), the bitmap is used as it is.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap) {
		if (Constants.wallpaperWidth <= 0 || Constants.wallpaperHeight <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Constants.wallpaperWidth,
				Constants.wallpaperHeight, true);
	}
}
