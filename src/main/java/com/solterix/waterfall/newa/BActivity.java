/*
 * Lists the .mp3 files saved under a TonePaper folder on external storage and opens a detail
 * screen for the one tapped. getTones scans that folder and one level of subfolders, keeps only
 * .mp3 files and fills localMp3, which SaveToneAdapter reads for its rows. onCreate and onResume
 * both rescan, so files added while the screen was away show up on return. A tap hands the whole
 * list and the chosen position to SaveToneDetailActivity and closes this screen.
 */
package com.solterix.waterfall.newa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BActivity extends Activity {

	private static final String SAVE_PATH = Environment
			.getExternalStorageDirectory() + "/TonePaper";
	/**
	 * Static, so other classes can reach the adapter of the latest instance; it is replaced on
	 * every onResume.
	 */
	public static SaveToneAdapter toneAdapter;
	private ArrayList<String> localMp3;
	private int count;
	private ListView mLocalListView = null;

	@Override
	protected void onResume() {
		Log.i("onResume", "onResume");
		// Rescans storage on each return and builds a new adapter on that list; mLocalListView is
		// set in onCreate, which always runs before the first onResume.
		localMp3 = (ArrayList<String>) getTones(SAVE_PATH);
		toneAdapter = new SaveToneAdapter(this);
		mLocalListView.setAdapter(toneAdapter);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savetone);
		localMp3 = (ArrayList<String>) getTones(SAVE_PATH);
		mLocalListView = (ListView) findViewById(R.id.savetonelist);
		toneAdapter = new SaveToneAdapter(this);
		mLocalListView.setAdapter(toneAdapter);
		mLocalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("onitemclick", "onitemclick");
				Intent intent = new Intent(BActivity.this,
						SaveToneDetailActivity.class);
				// The detail screen gets the full path list plus the index, so it can move to
				// neighbouring tones; finish() then takes this screen off the back stack, and a
				// later visit rescans in onCreate.
				intent.putExtra("localposition", position);
				intent.putExtra("localimages", localMp3);
				intent.putExtra("localname", localMp3.get(position));
				startActivity(intent);
				finish();
				System.gc();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	public List<String> getTones(String strPath) {
		List<String> listToneCanDecode = new ArrayList<String>();
		String state = Environment.getExternalStorageState();
		/* 进行SD卡状态检测 */
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Creates the folder when it is absent, so later saves have a place; the list is then
			// empty for this scan.
			File fileSrc = new File(strPath);
			if (!fileSrc.exists()) {
				fileSrc.mkdir();
			}
			File[] files = fileSrc.listFiles();
			// listFiles gives null for a folder that can't be read; it then counts as empty.
			if (files == null) {
				files = new File[0];
			}
			for (File temp : files) {
				if (temp.isDirectory()) {
					// Walks only one level down: files inside a subfolder are added, while deeper
					// folders are added as paths and then dropped by the filter below.
					for (int i = 0; temp.listFiles() != null && i < temp.listFiles().length; i++) {
						listToneCanDecode.add(temp.listFiles()[i]
								.getAbsolutePath());
					}
				} else {
					listToneCanDecode.add(temp.getAbsolutePath());
				}
			}
			// Keeps only .mp3 files, case ignored; folders and files without a suffix go too.
			for (int i = 0; i < listToneCanDecode.size(); i++) {
				File f = new File(listToneCanDecode.get(i));
				int idx = f.getPath().lastIndexOf(".");
				// The suffix is taken from the last dot of the whole path, e.g.
				// "/x/TonePaper/Rain.MP3" gives ".MP3", which matches after lower-casing.
				String suffix = idx > 0 ? f.getPath().substring(idx) : "";
				if (!f.isFile() || !suffix.toLowerCase().equals(".mp3")) {
					listToneCanDecode.remove(i);
					// Steps back so the entry shifted into slot i by the removal is checked too.
					i--;
				}
			}
			count = listToneCanDecode.size();
			// An empty result and unmounted storage both show the same toast and return an empty,
			// non-null list, so getCount never sees null.
			if (count == 0) {
				Toast.makeText(this, R.string.store, Toast.LENGTH_SHORT).show();
				return listToneCanDecode;
			}
		} else {
			Toast.makeText(this, R.string.store, Toast.LENGTH_SHORT).show();
			return listToneCanDecode;
		}
		return listToneCanDecode;
	}

	/**
	 * Inner class, so it reads the activity's current localMp3 directly; getCount follows that
	 * list's size.
	 */
	public class SaveToneAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ImageFetcher mImageFetcher;

		public SaveToneAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return localMp3.size();

		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tonelist, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.catename);
				holder.categoryIcon = (ImageView) convertView
						.findViewById(R.id.cateicon);
				convertView.setTag(holder);
				String path = localMp3.get(position);
				// Cuts after the last slash and drops the last four characters, which the filter
				// guarantees are ".mp3": "/x/TonePaper/Rain.mp3" shows "Rain".
				String name = path.substring(path.lastIndexOf("/") + 1,
						path.length() - 4);
				holder.text.setText(name);
				holder.categoryIcon.setImageResource(R.drawable.catetone);
			} else {
				// A recycled row keeps its holder but must be rebound, since it last showed
				// another position.
				holder = (ViewHolder) convertView.getTag();
				String path = localMp3.get(position);
				String name = path.substring(path.lastIndexOf("/") + 1,
						path.length() - 4);
				holder.text.setText(name);
				holder.categoryIcon.setImageResource(R.drawable.catetone);
			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView categoryIcon;

		}
	}
}
