/*
 * Shows the pictures bundled under the assets folder bigimage in a swipeable full-screen pager,
 * and lets the user set, save or share the one on screen. onCreate starts a worker thread that
 * lists the assets and builds the adapter, then posts message 5 to mLoadingHandler. That message
 * attaches the adapter on the main thread, wires the five buttons and reads the wallpaper size.
 * The adapter decodes a page's bitmap into mBitmap when the page is created and recycles it when
 * the page is dropped, and the button handlers read that array. Background work reports back by
 * posting the result codes that mLoadingHandler handles.
 */
package com.solterix.waterfall.newa.bitmapfun.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import com.solterix.waterfall.newa.Constants;
import com.solterix.waterfall.newa.R;
import com.solterix.waterfall.newa.bitmapfun.util.Utils;
import com.solterix.waterfall.newa.util.ResizeImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

public class LocalDetailPaperActivity extends Activity  {

	public static final String EXTRA_IMAGE = "extra_photo";

	/**
	 * Root folder on external storage; the save button writes under its local subfolder and the
	 * share button under its cache subfolder.
	 */
	private static final String SAVE_PATH = Environment
			.getExternalStorageDirectory()
			+ "/TonePaper";

	private ImagePagerAdapter mImagePageAdapter;
	/**
	 * One slot per asset, indexed by pager position and allocated by the adapter's constructor. A
	 * slot is null until its page is first created or when decoding failed, and may hold a
	 * recycled bitmap after its page was dropped.
	 */
	private Bitmap[] mBitmap;
	private ArrayList<String> mImageUrls;
	private AssetManager assetManager;
	private String mImageUrl;

	private ProgressBar mLoadingBar;

	private AdView adView; 

	/**
	 * Page to open, taken from the launching intent; the click handler resyncs it with the pager
	 * before using it.
	 */
	private int AtPosition;

	HackyViewPager pager;

	private ImageButton pagerSet, pagerSave, pagerShare, pagerPrev, pagerNext;

	WallpaperManager wallpaperManager;

	private Toast toast;

	//init ad
	private void initAd() {
		adView = new AdView(this, AdSize.SMART_BANNER, Constants.ADMOB);
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.adlayout);
		// The banner is only added and loaded when the layout has an adlayout container.
		if(null != layout) {
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}


	//init data src
	private void initArray() {
		String[] images = null;
		mImageUrls = new ArrayList<String>();
		try {
			assetManager = getAssets();
			// list returns the bare file names inside bigimage, which the loop below prefixes with
			// the scheme and folder.
			images = assetManager.list("bigimage");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		for(int i = 0; i < images.length ;i++)
		{
			mImageUrls.add("assets://bigimage/"+images[i]);
		}

	}

	@Override
	protected void onDestroy() {
		if(adView != null) 
			adView.destroy();
		// Frees the bitmaps still held by pages that were not dropped before the activity ends.
		// The null check in the loop condition covers a destroy that comes before the adapter was
		// built.
		for(int i=0;mBitmap != null && i<mBitmap.length;i++) {
			if(mBitmap != null && mBitmap[i] != null && !mBitmap[i].isRecycled()) {
				mBitmap[i].recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		for(int i=0;mBitmap != null && i<mBitmap.length;i++) {
			if(mBitmap != null && mBitmap[i] != null && mBitmap[i].isRecycled()) {
				mBitmap[i].recycle();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		//init ad
		initAd();
		//init pager 
		pager = (HackyViewPager) findViewById(R.id.pager);

		// Defaults to the first picture when the caller passes no position.
		AtPosition = getIntent().getIntExtra("AtPosition", 0);

		Log.i("ATPOSITION", "POSITION"+AtPosition);

		//init loadingbar
		mLoadingBar = (ProgressBar) findViewById(R.id.loadingbar);

		//init pagerbuttons
		pagerSet = (ImageButton) findViewById(R.id.pagerset);
		pagerSave = (ImageButton) findViewById(R.id.pagersave);
		pagerPrev = (ImageButton) findViewById(R.id.pagerprev);
		pagerNext = (ImageButton) findViewById(R.id.pagernext);
		pagerShare = (ImageButton) findViewById(R.id.pagershare);
		// Listing the assets runs off the main thread, and the adapter and buttons are only
		// connected once message 5 arrives, so until then the buttons have no listeners.
		new Thread() {
			public void run() {
				initArray();//init data

				mImagePageAdapter = new ImagePagerAdapter();

				mLoadingHandler.sendEmptyMessage(5);
			}

		}.start();
		// The early return below only skips the full-screen flag and the title; the loader thread
		// is already running, so the pager still fills.
		if (Utils.hasHoneycomb()) {
			ActionBar actionBar = getActionBar();
			if(actionBar == null) {
				Log.i("no actionbar","return");
				return;
			}
			//initMenu
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			String cateTitle = getIntent().getStringExtra("cateName");
			actionBar.setTitle(cateTitle);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves like the back key.
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<String> images;
		private LayoutInflater inflater;

		/**
		 * Shares the activity's list rather than copying it and sizes mBitmap to match, so it must
		 * be built after initArray finishes.
		 */
		ImagePagerAdapter() {
			inflater = getLayoutInflater();
			images = mImageUrls;
			mBitmap = new Bitmap[images.size()];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Frees the bitmap of a page as it leaves the pager's loaded range; a page whose asset
			// failed to decode has none.
			if(mBitmap[position] != null && !mBitmap[position].isRecycled()) {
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

		@Override
		public View instantiateItem(ViewGroup view, int position) {
			PhotoView photoView = new PhotoView(view.getContext());

			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			String imagePath = images.get(position);
			Log.i("imagePath", imagePath);
			InputStream inputs = null;
			try {
				inputs = assetManager.open(imagePath.substring(9));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A slot left null here is why every button checks for a null bitmap before using it.
			mBitmap[position] = BitmapFactory.decodeStream(inputs);
			try {
				if (inputs != null) {
					inputs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			photoView.setImageBitmap(mBitmap[position]);

			view.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the page key, so the key and the
			// view are the same object.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	private Handler mLoadingHandler = new Handler() {

		public void dispatchMessage(Message msg) {
			// Codes: 0 and 1 are wallpaper failure and success, 2 and 4 are save success and
			// failure, -1 is already saved, 5 is data loaded.
			switch (msg.what) {
			case 0:
				// toast is the progress toast the set button showed before starting its worker, so
				// it exists when codes 0 and 1 arrive; cancelling it makes room for the result.
				toast.cancel();
				Toast.makeText(LocalDetailPaperActivity.this, R.string.setwallresult_f, 100).show();
				break;
			case 1:
				toast.cancel();
				Toast.makeText(LocalDetailPaperActivity.this, R.string.setwallresult_s, 100).show();
				break;
			case 2://save ok
				Toast.makeText(LocalDetailPaperActivity.this, R.string.saveok, 100).show();
				break;
			case 4://save fail
				Toast.makeText(LocalDetailPaperActivity.this, R.string.savefail, 100).show();
				break;
			case 5:
				// Runs on the main thread, where the handler was created, which is where the pager
				// and buttons may be touched.
				pager.setAdapter(mImagePageAdapter);
				pager.setCurrentItem(AtPosition);
				pager.setOffscreenPageLimit(0);

				clickListen click = new clickListen();
				pagerSet.setOnClickListener(click);
				pagerSave.setOnClickListener(click);
				pagerPrev.setOnClickListener(click);
				pagerNext.setOnClickListener(click);
				pagerShare.setOnClickListener(click);

				wallpaperManager = WallpaperManager.getInstance(LocalDetailPaperActivity.this);
				// The wallpaper size the system asks for is also stored in Constants for code
				// outside this class.
				int preferredWidth = wallpaperManager.getDesiredMinimumWidth();
				int preferredHeight = wallpaperManager.getDesiredMinimumHeight();
				wallpaperManager.suggestDesiredDimensions(preferredWidth, preferredHeight);

				Constants.wallpaperHeight = preferredHeight;
				Constants.wallpaperWidth = preferredWidth;
				break;
			case -1:
				Toast.makeText(LocalDetailPaperActivity.this, R.string.alreadysaved, 100).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * One listener serves all five buttons and picks the action by view id.
	 */
	class clickListen implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// A swipe changes the page shown without touching AtPosition.
			AtPosition = pager.getCurrentItem();
			switch (v.getId()) {
			case R.id.pagerset:
				LayoutInflater inflater = LayoutInflater.from(LocalDetailPaperActivity.this);
				// 引入窗口配置文件
				inflater.inflate(R.layout.toast,
						(ViewGroup) findViewById(R.id.toast_layout_root));
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast, null);
				TextView tv = (TextView) layout.findViewById(R.id.tv_toast);
				// A page whose decode failed has nothing to set, so the click does nothing.
				if(mBitmap[pager.getCurrentItem()] == null ) {
					return;
				}
				// The worker gets its own copy of the page shown now: a swipe may change the page,
				// and destroyItem recycle its bitmap, while the wallpaper is being set.
				final Bitmap wallpaper = mBitmap[pager.getCurrentItem()].copy(Bitmap.Config.ARGB_8888, false);
				tv.setText(R.string.nowsetting);

				toast = new Toast(getApplicationContext());
				// 设置toast的布局
				toast.setView(layout);
				toast.setGravity(Gravity.BOTTOM, 0, 300);
				toast.show();
				new Thread() {
					public void run() {
						// 图片缩放处理
						try {
							// The copy is resized before being handed to WallpaperManager; an
							// IOException posts code 0, success posts code 1.
							wallpaperManager.setBitmap(ResizeImageUtil.zoomBitmap(wallpaper));
							mLoadingHandler.sendEmptyMessage(1);
						} catch (IOException e) {
							mLoadingHandler.sendEmptyMessage(0);
						}
					}

				}.start();
				break;
			case R.id.pagersave:
				// 获取sd卡的装载状态
				// 如果sd卡不存在或者异常
				String state = Environment.getExternalStorageState();
				// Saving needs mounted external storage; otherwise the user is told and nothing is
				// written.
				if( ! Environment.MEDIA_MOUNTED.equals(state)) {
					Toast.makeText(LocalDetailPaperActivity.this, R.string.sdcard, 100).show();
					return ;
				}
				if(mBitmap[pager.getCurrentItem()] == null ) {
					return;
				}
				new Thread() {
					public void run() {
						Log.i("RUN", "IN RUN");
						// Checked again on the worker because the shown page can change between
						// the click and the run.
						if(mBitmap[pager.getCurrentItem()] == null ) {
							return;
						}
						File saveFolder = new File(SAVE_PATH);
						// TonePaper and then its local subfolder are created one level at a time,
						// since mkdir does not create missing parents.
						if(!saveFolder.exists()) {
							saveFolder.mkdir();
						} else {
							if(saveFolder.isFile()) {
								saveFolder.mkdir();
							}
						}
						File subFolder = new File(SAVE_PATH + "/" +"local" );
						if(!subFolder.exists()) {
							subFolder.mkdir();
						} else {
							if(subFolder.isFile()) {
								subFolder.mkdir();
							}
						}
						String filename = SAVE_PATH + "/" +"local"+"/"+
								mImageUrls.get(AtPosition).substring("assets://bigimage".length());
						Log.i("filename", filename);
						File bitfilename = new File(filename);
						// An existing file means this picture was saved before, so code -1 reports
						// that instead of overwriting it.
						if((bitfilename.exists()) && (bitfilename.isFile())) {
							mLoadingHandler.sendEmptyMessage(-1);
							return ;
						}

						try {
							bitfilename.createNewFile();
							FileOutputStream outPutBit = new FileOutputStream(filename);
							// Written as PNG whatever the asset's extension; the quality value 100
							// does not matter because PNG is lossless.
							mBitmap[pager.getCurrentItem()].compress(Bitmap.CompressFormat.PNG, 100, outPutBit);
							outPutBit.close();
							mLoadingHandler.sendEmptyMessage(2);
						} catch (FileNotFoundException e) {
							mLoadingHandler.sendEmptyMessage(4);
						} catch (IOException e) {
							mLoadingHandler.sendEmptyMessage(4);
						}
					}
				}.start();
				break;
			case R.id.pagerprev:
				AtPosition = pager.getCurrentItem();
				// Stops at the first page with a message rather than wrapping around.
				if(AtPosition <= 0 ) {
					Toast.makeText(LocalDetailPaperActivity.this, R.string.firstpaper, 100).show();
					return ;
				} 
				AtPosition--;
				pager.setCurrentItem(AtPosition);

				break;
			case R.id.pagernext:
				AtPosition = pager.getCurrentItem();
				// The last index is size minus one: with 5 pictures, pressing next at index 4
				// shows the last-picture message.
				if(AtPosition >= (mImageUrls.size()-1 )) {
					Toast.makeText(LocalDetailPaperActivity.this, R.string.lastpaper, 100).show();
					return ;
				}
				AtPosition++;
				pager.setCurrentItem(AtPosition);
				break;
			case R.id.pagershare:
				// Share writes the current picture into the cache subfolder on every click,
				// truncating any earlier copy, and sends its file URI. If writing fails the URI
				// stays null and the chooser still opens with the subject and text.
				Uri rawFileUri = null;
				if(mBitmap[pager.getCurrentItem()] == null ) {
					return;
				}
					File saveFolder = new File(SAVE_PATH);
					if(!saveFolder.exists()) {
						saveFolder.mkdir();
					} else {
						if(saveFolder.isFile()) {
							saveFolder.mkdir();
						}
					}
					File subFolder = new File(SAVE_PATH + "/" +"cache" );
					if(!subFolder.exists()) {
						subFolder.mkdir();
					} else {
						if(subFolder.isFile()) {
							subFolder.mkdir();
						}
					}
					String filename = SAVE_PATH + "/" +"cache"+"/"+
							mImageUrls.get(AtPosition).substring("assets://bigimage".length());
						
					try {
						new File(filename).createNewFile();
						FileOutputStream outPutBit = new FileOutputStream(filename);
						mBitmap[pager.getCurrentItem()].compress(Bitmap.CompressFormat.PNG, 100, outPutBit);
						outPutBit.close();
						rawFileUri = Uri.fromFile(new File(filename));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM,rawFileUri);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubpaper));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharetxtpaper)+"https://play.google.com/store/apps/details?id="+getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
				break;
			}
		}

	}

}
