/*
 * Shows the images named in the shared array Constants.mNowOneCatePath in a full-screen swipeable
 * pager, starting at the intent's "AtPosition" index. Each page is loaded asynchronously through
 * an ImageFetcher backed by memory and disk caches. The set-wallpaper, save and share buttons each
 * take the current page's bitmap from the fetcher's memory cache, falling back to its disk cache.
 * Wallpaper and save work runs on plain threads that report back through mLoadingHandler with
 * small integer codes, which become toasts on the UI thread. onResume, onPause and onDestroy keep
 * the fetcher's work and cache state in step with the activity lifecycle.
 */
package com.solterix.waterfall.newa.bitmapfun.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.solterix.waterfall.newa.Constants;
import com.solterix.waterfall.newa.R;
import com.solterix.waterfall.newa.bitmapfun.util.ImageCache;
import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;
import com.solterix.waterfall.newa.bitmapfun.util.Utils;
import com.solterix.waterfall.newa.util.ResizeImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

public class ImageDetailPaperActivity extends Activity {
	public static final String EXTRA_IMAGE = "extra_photo";
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private static final String IMAGE_CACHE_DIR = "photo";

	private ImageFetcher mImageFetcher;
	private ProgressBar mLoadingBar;
	private ImageButton pagerSet, pagerSave, pagerNext, pagerPrev,pagerShare;
	private String mImageUrl;
	private Toast toast;
	private Bitmap mBitmap;
	WallpaperManager wallpaperManager;
	/**
	 * Created while the activity is built, so it runs on the UI thread. The wallpaper and save
	 * threads post codes here: 1 and 0 are wallpaper success and failure, 2 and 4 are save success
	 * and failure, and -1 means the file already exists. Any other code is ignored.
	 */
	private Handler mLoadingHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Cancels the "now setting" toast that was shown when the wallpaper thread
				// started, before the result toast appears.
				toast.cancel();
				Toast.makeText(ImageDetailPaperActivity.this,
						R.string.setwallresult_f, 100).show();
				break;
			case 1:
				toast.cancel();
				Toast.makeText(ImageDetailPaperActivity.this,
						R.string.setwallresult_s, 100).show();
				break;
			case 2:
				Toast.makeText(ImageDetailPaperActivity.this, R.string.saveok,
						100).show();
				break;
			case 4:
				Toast.makeText(ImageDetailPaperActivity.this, R.string.savefail,
						100).show();
				break;
			case -1:
				Toast.makeText(ImageDetailPaperActivity.this,
						R.string.alreadysaved, 100).show();
				break;
			default:
				break;
			}
		}
	};
	private AdView adView;

	/**
	 * The banner is added and loaded only if the layout has an ad container; without one, the
	 * AdView is still created and later destroyed but never loaded.
	 */
	private void initAd() {
		adView = new AdView(this, AdSize.SMART_BANNER, Constants.ADMOB);
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.adlayout);
		if (mLayout != null) {
			mLayout.addView(adView);
			adView.loadAd(new AdRequest());
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		initAd();
		pager = (HackyViewPager) findViewById(R.id.pager);
		mLoadingBar = (ProgressBar) findViewById(R.id.loadingbar);
		pagerSet = (ImageButton) findViewById(R.id.pagerset);
		
		pagerSave = (ImageButton) findViewById(R.id.pagersave);
		pagerPrev = (ImageButton) findViewById(R.id.pagerprev);
		pagerNext = (ImageButton) findViewById(R.id.pagernext);
		pagerShare=(ImageButton)findViewById(R.id.pagershare);

		// Set up ImageCache and ImageFetcher. ImageCache Is used for caching
		// images within the UI itself
		// ImageFetcher is used to fetch the images outside of the UI thread.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(this, 0.35f);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		int wh;
		// The longer screen side is halved and passed to the ImageFetcher as its size. A 1080x1920
		// portrait screen gives wh = 960, and so does the same screen in landscape.
		if (height > width) {
			wh = height/2;
		} else {
			wh = width/2;
		}
		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(this, wh);
		mImageFetcher.addImageCache(this, cacheParams);
		mImageFetcher.setImageFadeIn(true);
		// Set up ViewPager and backing adapter
		
		pager.setAdapter(new ImagePagerAdapter(Constants.mNowOneCatePath));
		// A missing extra defaults to the first image. The pager is moved to this index before any
		// button can read its current item.
		AtPosition = getIntent().getIntExtra("AtPosition", 0);
		Log.i("ATPOSITION", "POSITION" + AtPosition);

		pager.setCurrentItem(AtPosition);

		// Keeps one page on each side of the current one built, so a neighbour has already started
		// loading when the user swipes to it.
		pager.setOffscreenPageLimit(1);
		// Set up activity to go full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Enable some additional newer visibility and ActionBar features to
		// create a more
		// immersive photo viewing experience
		if (Utils.hasHoneycomb()) {
			// Returning here when there is no ActionBar also skips the button listeners and the
			// wallpaper dimension setup that follow.
			final ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				Log.i("no actionbar", "return");
				return;
			}
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			String cateTitle = getIntent().getStringExtra("cateName");
			actionBar.setTitle(cateTitle);

			// Hide and show the ActionBar as the visibility changes
			pager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int vis) {
					// Hides the ActionBar while the low-profile flag is set and shows it again
					// when the flag clears, so it follows the system UI visibility.
					if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
						actionBar.hide();
					} else {
						actionBar.show();
					}
				}
			});
		}

		clickListen click = new clickListen();

		pagerSet.setOnClickListener(click);

		pagerSave.setOnClickListener(click);
		pagerPrev.setOnClickListener(click);
		pagerNext.setOnClickListener(click);
		pagerShare.setOnClickListener(click);
		 // Suggests the wallpaper manager's own minimum dimensions back to it and records them in
		 // shared Constants fields for other code to read.
		 wallpaperManager = WallpaperManager.getInstance(this);
		 int wallw=wallpaperManager.getDesiredMinimumWidth();
		 int wallh=wallpaperManager.getDesiredMinimumHeight();
		 wallpaperManager.suggestDesiredDimensions(wallw, wallh);
		 Constants.wallpaperHeight=wallh;
		 Constants.wallpaperWidth=wallw;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher resume the work that onPause told it to abandon.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While the activity is not visible, pending fetch work is told to stop early and cached
		// data is flushed; onResume undoes the first step.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		
		mImageFetcher.closeCache();
	}

	/**
	 * The adapter that backs the ViewPager. Each page is a PhotoView whose
	 * image is loaded asynchronously by the ImageFetcher.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Pages index into the array given at construction, while the buttons read
		 * Constants.mNowOneCatePath again on each click. Positions line up only while both hold
		 * the same paths in the same order.
		 */
		private  String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the PhotoView returned by instantiateItem, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public View instantiateItem(ViewGroup view, int position) {
			// Each page gets a fresh PhotoView that loadImage fills asynchronously. The view
			// itself is returned as the page key that isViewFromObject compares.
			PhotoView photoView = new PhotoView(view.getContext());
			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			String imagePath = images[position];
			Log.i("imagePath", imagePath);
			mImageFetcher.loadImage(imagePath, photoView);
			view.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	HackyViewPager pager;
	private int AtPosition;

	class clickListen implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A swipe changes the page shown without touching AtPosition.
			AtPosition = pager.getCurrentItem();
			switch (v.getId()) {
			case R.id.pagerset:
				LayoutInflater inflater = LayoutInflater
						.from(ImageDetailPaperActivity.this);
				View layout = inflater.inflate(R.layout.toast,
						(ViewGroup) findViewById(R.id.toast_layout_root));
				LinearLayout mLin = (LinearLayout) inflater.inflate(
						R.layout.toast, null);
				TextView txt = (TextView) mLin.findViewById(R.id.tv_toast);
				// 设置当前壁纸
				mBitmap = mImageFetcher.mImageCache
						.getBitmapFromMemCache(Constants.mNowOneCatePath[AtPosition]);
				// Checks the memory cache first, then the disk cache. If neither holds the current
				// image, for example because it has not finished loading, nothing happens and no
				// toast is shown.
				if(mBitmap==null){
					mBitmap=mImageFetcher.mImageCache.getBitmapFromDiskCache(Constants.mNowOneCatePath[AtPosition]);
				}
				if (mBitmap != null) {
					txt.setText(R.string.nowsetting);
					// The toast is kept in a field so the handler can cancel it once the wallpaper
					// thread reports. Its view is the separately inflated mLin, not the layout
					// inflated with the root above.
					toast = new Toast(getApplicationContext());
					toast.setView(mLin);
					toast.setGravity(Gravity.BOTTOM, 0, 300);
					toast.show();

					new Thread() {
						@Override
						public void run() {
							try {
								// Scaling by ResizeImageUtil.zoomBitmap and setting the wallpaper
								// both run off the UI thread. Only an IOException is reported as
								// failure code 0.
								wallpaperManager.setBitmap(ResizeImageUtil.zoomBitmap(mBitmap));
								 
								mLoadingHandler.sendEmptyMessage(1);
							} catch (IOException e) {
								mLoadingHandler.sendEmptyMessage(0);
							}
						}
					}.start();

				}
				break;

			case R.id.pagersave:
				String status = Environment.getExternalStorageState();
				// Saving needs mounted external storage; otherwise a toast is shown and nothing is
				// written.
				if (!Environment.MEDIA_MOUNTED.equals(status)) {
					Toast.makeText(ImageDetailPaperActivity.this, R.string.sdcard,
							100).show();
					break;
				}
				mBitmap = mImageFetcher.mImageCache
						.getBitmapFromMemCache(Constants.mNowOneCatePath[AtPosition]);
				if(mBitmap==null){
					mBitmap=mImageFetcher.mImageCache.getBitmapFromDiskCache(Constants.mNowOneCatePath[AtPosition]);
				}

				// The thread reads mBitmap and AtPosition when it runs, not when it is started. If
				// neither cache had the bitmap, it ends without sending any message.
				new Thread() {
					@Override
					public void run() {
						 
						 Log.i("RUN","IN RUN");
						if (mBitmap != null) {
							// Both SAVE_PATH and its "net" subfolder are created if they are
							// missing before the file is written.
							File saveFolder = new File(SAVE_PATH);
							if (!saveFolder.exists()) {
								saveFolder.mkdir();
							} else if (saveFolder.isFile()) {
								saveFolder.mkdir();
							}

							// 得到文件夹
							File subFolder = new File(SAVE_PATH + "/" + "net");
							if (!subFolder.exists()) {
								subFolder.mkdir();
							} else if (subFolder.isFile()) {
								subFolder.mkdir();
							}

							// 得到路径
							String filename = Constants.mNowOneCatePath[AtPosition];
							// The name keeps the last "/", so a path ending in "/a/b.jpg" gives
							// "/b.jpg" and the target ".../TonePaper/net//b.jpg".
							String name = filename.substring(filename.lastIndexOf("/"));
							String bitfilename = SAVE_PATH + "/" + "net" + "/" + name;
							Log.i("filename", bitfilename);

							File filetest = new File(bitfilename);
							// An existing file is never overwritten; code -1 reports it as already
							// saved.
							if (filetest.exists() && filetest.isFile()) {
								mLoadingHandler.sendEmptyMessage(-1);
							} else {
							
							try {
								filetest.createNewFile();
								FileOutputStream outPutBit = new FileOutputStream(
										bitfilename);
								// The bitmap is written as PNG whatever the source format. PNG is
								// lossless, so the quality value of 100 has no effect.
								mBitmap
										.compress(Bitmap.CompressFormat.PNG, 100,
												outPutBit);
								outPutBit.close();
								mLoadingHandler.sendEmptyMessage(2);
							} catch (FileNotFoundException e) {
								mLoadingHandler.sendEmptyMessage(4);
							} catch (IOException e) {
								mLoadingHandler.sendEmptyMessage(4);
							}
							}
						}
					}
				}.start();
				break;
			case R.id.pagerprev:
				AtPosition = pager.getCurrentItem();
				// At index 0 a toast is shown instead of moving; otherwise the pager moves back
				// one page and AtPosition follows.
				if (AtPosition <= 0) {
					Toast.makeText(ImageDetailPaperActivity.this, R.string.firstpaper,
							100).show();
				} else {
					pager.setCurrentItem(--AtPosition);
				}
				break;
			case R.id.pagernext:
				AtPosition = pager.getCurrentItem();
				// With 10 paths, index 9 is the last, so Next shows the "last" toast; any lower
				// index moves one page forward.
				if (AtPosition >= Constants.mNowOneCatePath.length - 1) {
					Toast.makeText(ImageDetailPaperActivity.this, R.string.lastpaper,
							100).show();
				} else {
					pager.setCurrentItem(++AtPosition);
				}
				break;
			case R.id.pagershare:
				Uri bmpSavedUri = null;
				// The shown image is looked up in the caches, as for saving.
					mBitmap = mImageFetcher.mImageCache
						.getBitmapFromMemCache(Constants.mNowOneCatePath[AtPosition]);
				if(mBitmap==null){
					mBitmap=mImageFetcher.mImageCache.getBitmapFromDiskCache(Constants.mNowOneCatePath[AtPosition]);
					}
				// Sharing runs on the UI thread. The bitmap is written as PNG to SAVE_PATH's
				// "cache" subfolder, replacing any earlier file of the same name, and that file's
				// URI is attached to a send intent.
				if (mBitmap != null) {
                    	File saveFolder = new File(SAVE_PATH);
						if (!saveFolder.exists()) {
							saveFolder.mkdir();
						} else if (saveFolder.isFile()) {
							saveFolder.mkdir();
						}

						// 得到文件夹
						File subFolder = new File(SAVE_PATH + "/" + "cache");
						if (!subFolder.exists()) {
							subFolder.mkdir();
						} else if (subFolder.isFile()) {
							subFolder.mkdir();
						}
						
						String filename = Constants.mNowOneCatePath[AtPosition];
						// As when saving, the name keeps its leading "/". A path with no "/" gives
						// index -1, which substring rejects with an exception.
						String name = filename.substring(filename.lastIndexOf("/"));
						String bitfilename = SAVE_PATH + "/" + "cache" + "/" + name;
						
						try {
							File file = new File(bitfilename);
							file.createNewFile();
							FileOutputStream ostream = new FileOutputStream(file);
							mBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
							ostream.close();
							// The URI is set only after the write succeeds. If the write throws,
							// it stays null and the chooser still opens without a stream.
							bmpSavedUri = Uri.fromFile(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, bmpSavedUri);
					intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.sharesubpaper));
					
					// The extra text ends with a store link built from this app's package name.
					intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.sharetxtpaper)+"https://play.google.com/store/apps/details?id="+getPackageName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity(Intent.createChooser(intent, getTitle()));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Built once, when the class loads, from the external storage root.
	 */
	private static final String SAVE_PATH = Environment.getExternalStorageDirectory()+"/TonePaper";

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The ActionBar's up button behaves the same as Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
}
