/*
 * Main screen: a four-page ViewPager of TestFragment pages (suggest, netpaper, nettone, more) with
 * tappable title tabs, a banner ad and a back-press dialog. onCreate restores the shared Constants
 * arrays from saved state and binds the header views. onResume then builds a fresh pager, wires
 * the tabs and a new ad, and returns to the page held in currIndex, which onPause records before
 * removing and destroying that ad. MyOnPageChangeListener keeps the highlighted tab, the title
 * text and the paper button image in step with the visible page.
 */
package com.solterix.waterfall.newa;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";
	private ImageView btnLocal, btnTone, btnPaper, btnMore;
	/**
	 * Carries the page across pause and resume: onPause stores the pager's page here and onResume
	 * jumps back to it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int position_one, position_two, position_three;

	private TextView Apptitle;

	private ViewPager mPager;

	private ArrayList<Fragment> fragmentsList;
	private TextView tvTabChat;
	private TextView tvTabFriends;
	private TextView tvTabGroups;
	private TextView tvTabActivity;

	private MyOnPageChangeListener pagerListener;

	private ImageView saveButton;
	private Resources resources;
	private AdView adview;

	/**
	 * Each call makes a new banner view with the ad unit in Constants.ADMOB; it is attached and
	 * loaded only when the layout has an ad container.
	 */
	private void initAd() {
		adview = new AdView(this, AdSize.SMART_BANNER, Constants.ADMOB);
		Log.i("admob", Constants.ADMOB);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		if (layout != null) {
			layout.addView(adview);

			adview.loadAd(new AdRequest());
		}
	}

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when the category path array was saved non-null; otherwise Constants keeps
		// its current values.
		if (savedInstanceState != null
				&& savedInstanceState.getStringArray("mCatePathURL") != null) {
			Constants.ADMOB = savedInstanceState.getString("ADMOB");
			Constants.mCatePathURL = savedInstanceState
					.getStringArray("mCatePathURL");
			Constants.mCateName = savedInstanceState
					.getStringArray("mCateName");
			Constants.mCateCode = savedInstanceState
					.getStringArray("mCateCode");
			Constants.mNowOneCatePath = savedInstanceState
					.getStringArray("mNowOneCatePath");
			Constants.mNowOneCateThumbPath = savedInstanceState
					.getStringArray("mNowOneCateThumbPath");
			Constants.mToneCateName = savedInstanceState
					.getStringArray("mToneCateName");
			Constants.mToneCateCode = savedInstanceState
					.getStringArray("mToneCateCode");
			Constants.mNowOneCateTonePath = savedInstanceState
					.getStringArray("mNowOneCateTonePath");
			Constants.mNowOneCateToneName = savedInstanceState
					.getStringArray("mNowOneCateToneName");
		}
		Log.i("onCreate in activity", "onCreate in activity");
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		btnLocal = (ImageView) findViewById(R.id.iv_sugguest);
		btnPaper = (ImageView) findViewById(R.id.iv_paper);
		btnTone = (ImageView) findViewById(R.id.iv_tone);
		btnMore = (ImageView) findViewById(R.id.iv_more);
		Apptitle = (TextView) findViewById(R.id.apptitle);
		pagerListener = new MyOnPageChangeListener();
		fragmentsList = new ArrayList<Fragment>();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume in activity", "onResume in activity");
		// Order matters: the pager must exist before setCurrentItem at the end, and the header
		// views bound in onCreate must exist before the tab listeners are attached.
		InitViewPager();
		resources = getResources();
		InitWidth();
		InitTextView();
		initAd();
		mPager.setCurrentItem(currIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the shared static arrays, so a recreated process gets them back through onCreate
		// or onRestoreInstanceState.
		super.onSaveInstanceState(outState);
		outState.putStringArray("mCatePathURL", Constants.mCatePathURL);
		outState.putStringArray("mCateName", Constants.mCateName);
		outState.putStringArray("mCateCode", Constants.mCateCode);
		outState.putStringArray("mNowOneCatePath", Constants.mNowOneCatePath);
		outState.putStringArray("mNowOneCateThumbPath",
				Constants.mNowOneCateThumbPath);
		outState.putStringArray("mToneCateName", Constants.mToneCateName);
		outState.putStringArray("mToneCateCode", Constants.mToneCateCode);
		outState.putStringArray("mNowOneCateTonePath",
				Constants.mNowOneCateTonePath);
		outState.putStringArray("mNowOneCateToneName",
				Constants.mNowOneCateToneName);
		outState.putString("ADMOB", Constants.ADMOB);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate and copies every saved array back again; a key saved as null sets
		// the matching array to null.
		Constants.mCatePathURL = savedInstanceState
				.getStringArray("mCatePathURL");
		Constants.mCateName = savedInstanceState.getStringArray("mCateName");
		Constants.mCateCode = savedInstanceState.getStringArray("mCateCode");
		Constants.mNowOneCatePath = savedInstanceState
				.getStringArray("mNowOneCatePath");
		Constants.mNowOneCateThumbPath = savedInstanceState
				.getStringArray("mNowOneCateThumbPath");
		Constants.mToneCateName = savedInstanceState
				.getStringArray("mToneCateName");
		Constants.mToneCateCode = savedInstanceState
				.getStringArray("mToneCateCode");
		Constants.mNowOneCateTonePath = savedInstanceState
				.getStringArray("mNowOneCateTonePath");
		Constants.mNowOneCateToneName = savedInstanceState
				.getStringArray("mNowOneCateToneName");

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Remembers the visible page before leaving, so onResume can show it again on the newly
		// built pager.
		currIndex = mPager.getCurrentItem();
		// onResume adds a new ad view each time, so this one is taken out and destroyed.
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		if (layout != null) {
			layout.removeView(adview);
		}
		// Called whether or not a container was found, on the view made by the last initAd.
		adview.destroy();
	}

	private void InitTextView() {
		saveButton = (ImageView) findViewById(R.id.button);

		// Title views 1 to 4 select pages 0 to 3.
		findViewById(R.id.title1).setOnClickListener(
				new MyOnClickListener(0));
		findViewById(R.id.title2).setOnClickListener(
				new MyOnClickListener(1));
		findViewById(R.id.title3).setOnClickListener(
				new MyOnClickListener(2));
		findViewById(R.id.title4).setOnClickListener(
				new MyOnClickListener(3));
		// Opens DemoActivity on top, leaving this screen on the stack.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MainActivity.this,
						DemoActivity.class);
				startActivity(intent);
			}

		});
	}

	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		// Cleared first because onResume calls this on every return; without it the list would
		// grow by four fragments each time.
		fragmentsList.clear();
		getLayoutInflater().inflate(R.layout.lay_tuijian, null);
		Fragment suggestFragment = TestFragment.newInstance("suggest");
		Fragment netPaperFragment = TestFragment.newInstance("netpaper");
		Fragment netToneFragment = TestFragment.newInstance("nettone");
		Fragment moreFragment = TestFragment.newInstance("more");

		fragmentsList.add(suggestFragment);
		fragmentsList.add(netPaperFragment);
		fragmentsList.add(netToneFragment);
		fragmentsList.add(moreFragment);
		// A new adapter is set each time, holding four new fragment instances.
		mPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentsList));
		mPager.setOnPageChangeListener(pagerListener);
	}

	private void InitWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// A quarter of the screen width and its multiples, e.g. 1080 px gives 270, 540 and 810.
		position_one = (int) (screenW / 4.0);
		position_two = position_one * 2;
		position_three = position_one * 3;
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}

	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageSelected(int position) {
			currIndex = position;
			// Each case gives one title the backtitle background and makes the other three
			// transparent; only page 1 shows the alternate paper icon, the others reset it.
			switch (position) {
			case 0:
				findViewById(R.id.title1).setBackgroundResource(
						R.drawable.backtitle);
				Apptitle.setText(R.string.tab_1);
				findViewById(R.id.title2).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title3).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title4).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				btnPaper.setImageResource(R.drawable.title_paper);
				break;
			case 1:
				findViewById(R.id.title2).setBackgroundResource(
						R.drawable.backtitle);
				btnPaper.setImageResource(R.drawable.title_paper_d);
				Apptitle.setText(R.string.tab_2);
				findViewById(R.id.title1).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title3).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title4).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				break;
			case 2:

				findViewById(R.id.title3).setBackgroundResource(
						R.drawable.backtitle);
				Apptitle.setText(R.string.tab_3);
				findViewById(R.id.title1).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title2).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title4).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				btnPaper.setImageResource(R.drawable.title_paper);
				break;
			case 3:

				findViewById(R.id.title4).setBackgroundResource(
						R.drawable.backtitle);
				Apptitle.setText(R.string.tab_4);
				findViewById(R.id.title1).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title2).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				findViewById(R.id.title3).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				btnPaper.setImageResource(R.drawable.title_paper);
				break;
			}
			currIndex = position;
		}

		@Override
		public void onPageScrolled(int position, float arg1, int i2) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MainActivity.this);
		builder.setTitle(getString(R.string.notice));
		builder.setIcon(R.drawable.icon);
		builder.setMessage(getString(R.string.message_notice));
		builder.setPositiveButton(getString(R.string.ratete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tries the store app's market URI first; if no app handles it, the catch
						// opens the store's web page through a chooser.
						String str = "market://details?id="
								+ getPackageName();
						Intent localIntent = new Intent(
								Intent.ACTION_VIEW);
						localIntent.setData(Uri.parse(str));
						try {
							startActivity(localIntent);
						} catch (ActivityNotFoundException e) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("https://play.google.com/store/apps/details?id="
											+ getPackageName()));
							startActivity(Intent.createChooser(
									intent, getTitle()));
						}
					}
				});
		builder.setNegativeButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Exit ends the whole process, not just this activity, so the static state
						// in Constants is lost too.
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				});
		// The dialog replaces the default back behaviour, so back never closes this screen
		// directly.
		builder.create().show();
	}
}
