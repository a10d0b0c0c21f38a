package com.solterix.waterfall.newa.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from their URLs into ImageViews through an ImageCache. A memory hit shows at once;
 * otherwise the loading image shows while a worker thread takes the disk copy or downloads the
 * URL into the disk cache, decodes it scaled down to about the requested size and hands it to the
 * main thread, which sets it if the view still wants that URL.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	private static final int FADE_IN_TIME = 200;

	public ImageCache mImageCache;
	private Resources mResources;
	private int mImageSize;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = false;
	private volatile boolean mExitTasksEarly = false;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageFetcher(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void addImageCache(Context context, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** While true, loads not yet finished give up and set nothing. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
		// Each download is written to the disk cache as it completes, so nothing waits here to
		// be written out.
	}

	public void closeCache() {
		mImageCache.close();
	}

	public void loadImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(mLoadingBitmap);
		new Thread() {
			@Override
			public void run() {
				final Bitmap loaded = mExitTasksEarly ? null : processBitmap(url);
				if (loaded == null) {
					return;
				}
				mImageCache.addBitmapToMemCache(url, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mExitTasksEarly && url.equals(imageView.getTag())) {
							setImageBitmap(imageView, loaded);
						}
					}
				});
			}
		}.start();
	}

	/** The disk copy of url, downloaded first when missing, decoded at about mImageSize. */
	private Bitmap processBitmap(String url) {
		File file = mImageCache.getDiskCacheFile(url);
		if (file == null || (!file.isFile() && !download(url, file))) {
			return null;
		}
		return decodeSampledBitmapFromFile(file.getPath(), mImageSize);
	}

	private boolean download(String url, File file) {
		// Written beside the entry and renamed, so a broken download leaves no entry behind.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.w(TAG, "download " + url + ": " + e);
			tmp.delete();
			return false;
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (!mFadeInBitmap) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		TransitionDrawable fade = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
		imageView.setImageDrawable(fade);
		fade.startTransition(FADE_IN_TIME);
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps both sides at least
	 * reqSize, e.g. 240x400 at reqSize 100 decodes to 120x200.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqSize
				&& options.outHeight / (inSampleSize * 2) >= reqSize) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
