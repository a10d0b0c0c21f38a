package com.solterix.waterfall.newa.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The two caches behind ImageFetcher, both keyed by the URL given to loadImage: a memory cache of
 * the decoded bitmaps, sized as a fraction of the app's memory, and a disk cache of the downloaded
 * files under the app's cache folder.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;
	private volatile boolean mDiskCacheClosed = false;

	public ImageCache(ImageCacheParams cacheParams) {
		mDiskCacheDir = cacheParams.diskCacheDir;
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In kilobytes, as memCacheSize is.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public void addBitmapToMemCache(String data, Bitmap bitmap) {
		mMemoryCache.put(data, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/**
	 * Decodes the downloaded file of data at full size; null when it is not on disk or the cache
	 * is closed.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		File file = getDiskCacheFile(data);
		return file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * The file that holds the download of data, named by the MD5 of the key; null once closed.
	 */
	File getDiskCacheFile(String data) {
		if (mDiskCacheClosed) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes());
			return new File(mDiskCacheDir, String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the disk cache: loads still running neither read nor write it any more. */
	public void close() {
		mDiskCacheClosed = true;
	}

	/**
	 * Where and how large the caches are.
	 */
	public static class ImageCacheParams {
		/** Memory cache size in kilobytes. */
		public int memCacheSize = 5 * 1024;
		public File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** Sizes the memory cache as percent (0.15 for 15%) of the memory the app may use. */
		public void setMemCacheSizePercent(Context context, float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
