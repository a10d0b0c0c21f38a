/*
 * Hosts a single ImageGridFragment in the content view. It shows the intent's "cateName" as the
 * ActionBar title, with an up button that acts as Back.
 */
package com.solterix.waterfall.newa.bitmapfun.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solterix.waterfall.newa.bitmapfun.util.Utils;

/**
 * Simple FragmentActivity to hold the main {@link ImageGridFragment} and not much else.
 */
public class ImageGridActivity extends FragmentActivity {
	
	private String titleName;
	private static final String TAG = "ImageGridActivity";
    /**
     * Called when the activity is first created.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleName=getIntent().getStringExtra("cateName");
        
        // On recreation the fragment manager restores the fragment under TAG, so a new one is
        // added only when none exists yet.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, new ImageGridFragment(), TAG);
            ft.commit();
        }
        
      	// Show the category name in the ActionBar with an up button
      	if (Utils.hasHoneycomb()) {
      		final ActionBar actionBar = getActionBar();
      		// With no ActionBar only the title setup is skipped; the fragment has already been
      		// added above.
      		if (actionBar == null) {
      			Log.i("no actionbar", "return");
      			return;
      		}
      		actionBar.setDisplayShowTitleEnabled(true);
      		actionBar.setDisplayHomeAsUpEnabled(true);
      		
      		actionBar.setTitle(titleName);
      		
      	}
    }

      @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning true with no items added lets the options menu be created, but it stays empty.
		return true;
	}
}
