package com.solterix.waterfall.newa;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

/**
 * The saved collection: saved wallpapers (AActivity) and saved tones (BActivity) as two tabs,
 * switched by the radio buttons of main_radio. It opens on currentpage, which its callers set
 * first: 0 for wallpapers, 1 for tones.
 */
public class DemoActivity extends TabActivity {
	public static int currentpage = 0;

	private TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save);
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("paper").setIndicator(getString(R.string.downloadpaper))
				.setContent(new Intent(this, AActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("tone").setIndicator(getString(R.string.downloadtone))
				.setContent(new Intent(this, BActivity.class)));
		RadioGroup radio = (RadioGroup) findViewById(R.id.main_radio);
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				currentpage = checkedId == R.id.radio_btn_category ? 1 : 0;
				mTabHost.setCurrentTab(currentpage);
			}
		});
		// Checking the button switches to its tab.
		radio.check(currentpage == 1 ? R.id.radio_btn_category : R.id.radio_btn_suggest);
	}
}
