/*
 * Shows the user's saved images full-screen in a swipeable pager, starting at the position passed
 * in the launching intent, with a banner ad. The pager adapter decodes each file into a shared
 * bitmap array when its page is created and recycles it when the page is destroyed. The
 * set-wallpaper, back and delete paths read that same array. Button taps and the thread that sets
 * the wallpaper report back through one handler, which also wires up the pager and buttons once
 * onCreate has queued its setup message. Every way out returns to DemoActivity and finishes this
 * screen.
 */
package com.solterix.waterfall.newa;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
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
import com.solterix.waterfall.newa.bitmapfun.util.Utils;
import com.solterix.waterfall.newa.util.ResizeImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

public class SaveDetailActivity extends Activity {
	private ArrayList<String> localImage;
	private String localname;
	private int localposition;
	/**
	 * One slot per image path, indexed like the pager. A slot is null until its page is created
	 * and may hold a recycled bitmap after that page is destroyed.
	 */
	private Bitmap[] mBitmap;
	private ImagePagerAdapter mImagePageAdapter;
	private ImageButton mShareBtn;
	private ProgressBar mLoadingBar;
	private HackyViewPager pager;
	private ImageButton pagerDelete;
	private ImageButton pagerNext;
	private ImageButton pagerPrev;
	private ImageButton pagerSet;
	WallpaperManager wallpaperManager;

	/**
	 * Created on the thread that builds the activity, so the wallpaper worker can post its result
	 * here and the toasts are shown on the UI thread. Codes: 0 and 1 are wallpaper failure and
	 * success, 2 and 4 are save success and failure, -1 is already saved, and 5 is initial setup.
	 */
	private Handler mLoadingHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case -1:// 图片已收藏
				Toast.makeText(SaveDetailActivity.this, R.string.alreadysaved, 100).show();
				break;
			case 0:// 设置失败
				// toast is the progress toast created in the set-wallpaper branch before the
				// worker starts, so it is non-null when code 0 or 1 arrives.
				toast.cancel();
				Toast.makeText(SaveDetailActivity.this, R.string.setwallresult_f, 100).show();
				break;
			case 1:// 设置成功
				toast.cancel();
				Toast.makeText(SaveDetailActivity.this, R.string.setwallresult_s, 100).show();
				break;
			case 2:// 收藏成功
				Toast.makeText(SaveDetailActivity.this, R.string.saveok, 100).show();
				break;
			case 4:
				Toast.makeText(SaveDetailActivity.this, R.string.savefail, 100).show();
				break;
			case 5:// 绑定适配器和按钮，并设置壁纸尺寸
				// Message 5 is dispatched only after onCreate returns, so mShareBtn, which is
				// assigned after the message was queued, is already set here.
				pager.setAdapter(mImagePageAdapter);
				pager.setCurrentItem(localposition);
				pager.setOffscreenPageLimit(0);
				clickListen clicklisten = new clickListen();
				pagerSet.setOnClickListener(clicklisten);
				pagerDelete.setOnClickListener(clicklisten);
				pagerPrev.setOnClickListener(clicklisten);
				pagerNext.setOnClickListener(clicklisten);
				mShareBtn.setOnClickListener(clicklisten);
				wallpaperManager = WallpaperManager.getInstance(SaveDetailActivity.this);
				int desiredMinWidth = wallpaperManager.getDesiredMinimumWidth();
				int desiredMinHeight = wallpaperManager.getDesiredMinimumHeight();
				// The wallpaper's desired minimum size is stored globally in Constants for other
				// code to read, and the same values are then suggested back to the manager.
				Constants.wallpaperHeight = desiredMinHeight;
				Constants.wallpaperWidth = desiredMinWidth;
				wallpaperManager.suggestDesiredDimensions(desiredMinWidth, desiredMinHeight);
				break;

			}
		}
	};
	private Toast toast;
	private AdView adView;

	@Override
	public void onBackPressed() {

		// Recycles every decoded page that is still alive. Slots that destroyItem already
		// recycled, or that were never decoded, are skipped.
		for (int i = 0; i < mBitmap.length; i++) {
			if (mBitmap[i] != null && !mBitmap[i].isRecycled()) {
				mBitmap[i].recycle();
			}
		}
		// Returns to DemoActivity at its first page by starting it afresh.
		DemoActivity.currentpage = 0;
		Intent intent = new Intent(this, DemoActivity.class);
		startActivity(intent);
		// Finished, so Back from the collection can't return to pages whose bitmaps are recycled.
		finish();
	}

	class clickListen implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 我收藏的主题设置逻辑
			case R.id.pagerset:
				LayoutInflater inflater = LayoutInflater.from(SaveDetailActivity.this);
				inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast, null);
				TextView text = (TextView) layout.findViewById(R.id.tv_toast);

				// decodeFile yields null for an unreadable file; in that case nothing happens and
				// no toast is shown.
				if (mBitmap[pager.getCurrentItem()] != null) {
					// The worker gets its own copy of the page shown now: a swipe may change the
					// page, and destroyItem recycle its bitmap, while the wallpaper is being set.
					final Bitmap wallpaper = mBitmap[pager.getCurrentItem()].copy(Bitmap.Config.ARGB_8888, false);
					text.setText(R.string.nowsetting);
					toast = new Toast(getApplicationContext());
					toast.setView(layout);

					toast.setGravity(Gravity.BOTTOM, 0, 300);
					toast.show();
					// The wallpaper is set off the UI thread. Success posts message 1, and only an
					// IOException is caught and turned into message 0.
					new Thread() {
						public void run() {
							try {
								wallpaperManager.setBitmap(ResizeImageUtil.zoomBitmap(wallpaper));
								mLoadingHandler.sendEmptyMessage(1);
							} catch (IOException e) {
								mLoadingHandler.sendEmptyMessage(0);
							}
						};
					}.start();

				}

				break;
			// 点击删除按钮，删除保存的图片，（无提示框）
			case R.id.pagerdelete:
				// Deletes the current page's file without asking, then leaves through
				// onBackPressed. That recycles the bitmaps and reopens DemoActivity, so the pager
				// never shows the removed entry.
				File file = new File(localImage.get(pager.getCurrentItem()));
				file.delete();
				Toast.makeText(SaveDetailActivity.this, R.string.deletesuccess, 100).show();

				onBackPressed();
				break;
			// 点击下一张
			case R.id.pagernext:
				localposition = pager.getCurrentItem();
				// Example: with 5 images and page 4 shown, 4 < 4 fails and the last-image toast
				// appears; from page 2 the pager moves to 3.
				if (localposition < localImage.size() - 1) {
					localposition += 1;
					pager.setCurrentItem(localposition);
				} else {
					Toast.makeText(SaveDetailActivity.this, R.string.lastpaper, 100).show();
				}
				break;
			// 点击上一张
			case R.id.pagerprev:
				localposition = pager.getCurrentItem();
				// At page 0 the first-image toast appears instead of moving.
				if (localposition > 0) {
					localposition -= 1;
					pager.setCurrentItem(localposition);
				} else {
					Toast.makeText(SaveDetailActivity.this, R.string.firstpaper, 100).show();
				}

				break;
			case R.id.pagershare:
				// Sends the current file as a file Uri, with a subject and a store link built from
				// this app's package name, through a chooser titled with the activity title.
				Uri imgUri = Uri.fromFile(new File(localImage.get(pager.getCurrentItem())));
				Intent mIntent = new Intent(Intent.ACTION_SEND);
				mIntent.setType("image/*");
				mIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
				mIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubpaper));
				mIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharetxtpaper) + "https://play.google.com/store/apps/details?id=" + getPackageName());
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(mIntent, getTitle()));
				break;
			}

		}
	}

	private void initAd() {
		adView = new AdView(this, AdSize.SMART_BANNER, Constants.ADMOB);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		// If the layout has no ad container, the ad view is created but never added or loaded.
		// onDestroy still destroys it.
		if (layout != null) {
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_image_detail_pager);
		Intent mIntent = getIntent();
		// The path list, the start index (0 when absent) and a name come from the launching
		// intent. The list must be set before the adapter is built, because the adapter keeps this
		// reference.
		localImage = mIntent.getStringArrayListExtra("localimages");
		localname = mIntent.getStringExtra("localname");
		localposition = mIntent.getIntExtra("localposition", 0);
		initAd();
		// 视图加载
		pager = (HackyViewPager) findViewById(R.id.pager);
		mLoadingBar = (ProgressBar) findViewById(R.id.loadingbar);
		pagerSet = (ImageButton) findViewById(R.id.pagerset);
		pagerDelete = (ImageButton) findViewById(R.id.pagerdelete);
		pagerPrev = (ImageButton) findViewById(R.id.pagerprev);
		pagerNext = (ImageButton) findViewById(R.id.pagernext);
		mImagePageAdapter = new ImagePagerAdapter();
		// Only queued here; the pager and buttons are wired when the handler runs after onCreate.
		mLoadingHandler.sendEmptyMessage(5);
		mShareBtn = (ImageButton) findViewById(R.id.pagershare);
		// 增加actionbar的显示控制
		if (Utils.hasHoneycomb()) {
			ActionBar actionBar = getActionBar();
			// Without an action bar, onCreate stops here, so the full-screen flag and title are
			// applied only when an action bar exists.
			if (actionBar == null) {
				Log.i("no actionbar", "return");
				return;
			}
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.titlesave);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar's up button leaves the same way as Back.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// 从本地加载图片适配器
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private ArrayList<String> images = localImage;

		/**
		 * Sizes the shared bitmap array to the image count, replacing any earlier array.
		 */
		ImagePagerAdapter() {
			mBitmap = new Bitmap[images.size()];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Recycles the page's bitmap once ViewPager drops the page. The slot keeps the
			// recycled reference, which onBackPressed skips through isRecycled.
			container.removeView((View) object);
			// 释放图片空间
			if (mBitmap[position] != null
					&& !mBitmap[position].isRecycled()) {
				mBitmap[position].recycle();
			}
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		// 重写 instantiateItem

		@Override
		public View instantiateItem(ViewGroup view, int position) {
			PhotoView photoView = new PhotoView(view.getContext());
			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			Log.i("imagePath", images.get(position));
			// Decodes the whole file each time the page is created, overwriting any slot left by
			// an earlier destroyItem.
			mBitmap[position] = BitmapFactory
					.decodeFile(images.get(position));
			photoView.setImageBitmap(mBitmap[position]);
			view.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the page key, so a view matches only
			// its own key.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so restoreState has nothing to apply and the adapter restores no
			// page state.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

}
