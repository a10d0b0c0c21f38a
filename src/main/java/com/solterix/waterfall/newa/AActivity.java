package com.solterix.waterfall.newa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wallpapers saved under savePath/net and savePath/local, where the viewers save them,
 * and opens SaveDetailActivity for the one tapped.
 */
public class AActivity extends Activity {

	private String savePath = Environment.getExternalStorageDirectory()
			+ "/TonePaper";
	private ArrayList<String> localImages;
	private GridView mLocalGridView = null;

	@Override
	protected void onResume() {
		// Rescans on every resume so wallpapers saved while away show up.
		localImages = (ArrayList<String>) getImages(savePath);
		mLocalGridView.setAdapter(new SavePaperAdapter(this));
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savepaper);
		mLocalGridView = (GridView) findViewById(R.id.gridViewpaper);
		mLocalGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AActivity.this,
						SaveDetailActivity.class);
				intent.putExtra("localposition", position);
				intent.putExtra("localimages", localImages);
				intent.putExtra("localname", localImages.get(position));
				startActivity(intent);
				// As BActivity does, this closes the collection; Back from the detail screen
				// opens it again.
				finish();
			}
		});
	}

	/**
	 * Collects the files in strPath/net and strPath/local. Shows a toast and returns an empty list
	 * when storage is not mounted or nothing is found.
	 */
	public List<String> getImages(String strPath) {
		List<String> images = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			for (String folder : new String[] { "net", "local" }) {
				File[] files = new File(strPath, folder).listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isFile()) {
						images.add(files[i].getAbsolutePath());
					}
				}
			}
		}
		if (images.isEmpty()) {
			Toast.makeText(this, R.string.store, Toast.LENGTH_SHORT).show();
		}
		return images;
	}

	/**
	 * Thumbnails of localImages, decoded from the saved files.
	 */
	public class SavePaperAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mImageThumbSize;

		public SavePaperAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
			mImageThumbSize = c.getResources().getDimensionPixelSize(
					R.dimen.image_thumbnail_size);
		}

		public int getCount() {
			return localImages.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.itemimage, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(ImageFetcher
					.decodeSampledBitmapFromFile(localImages.get(position), mImageThumbSize));
			return convertView;
		}
	}
}
