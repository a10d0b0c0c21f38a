/*
 * Builds the pager page its name argument selects and sends each tap to the next screen.
 * newInstance stores the name in the fragment's arguments, and onCreateView reads it back, so a
 * page rebuilt by the pager's FragmentManager keeps its kind. Each branch inflates its own layout
 * and gives its grid or list an adapter and a click listener that starts an activity with extras.
 * The "more" branch instead sets DemoActivity.currentpage before starting DemoActivity, which
 * reads it when it is created.
 */
package com.solterix.waterfall.newa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solterix.waterfall.newa.bitmapfun.ui.ImageGridActivity;
import com.solterix.waterfall.newa.bitmapfun.ui.LocalDetailPaperActivity;
import com.solterix.waterfall.newa.bitmapfun.ui.ToneListActivity;
import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of MainActivity's pager, chosen by the name given to newInstance: "suggest" (the
 * wallpapers bundled in assets/bigimage), "netpaper" (the server's wallpaper categories),
 * "nettone" (the server's ringtone categories) or "more" (the saved collection's two pages).
 */
public class TestFragment extends Fragment {
	/**
	 * Argument key shared by newInstance and onCreateView.
	 */
	private static final String KEY_NAME = "name";

	public static TestFragment newInstance(String name) {
		TestFragment fragment = new TestFragment();
		// The name goes in the arguments rather than a field because the platform recreates
		// fragments through the empty constructor and restores only their arguments.
		Bundle args = new Bundle();
		args.putString(KEY_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any name other than the three tested below, null included, falls through to the
		// bundled-wallpaper page.
		String name = getArguments().getString(KEY_NAME);
		View view;
		if ("netpaper".equals(name)) {
			view = inflater.inflate(R.layout.lay_net_paper, container, false);
			GridView grid = (GridView) view.findViewById(R.id.categorypaper);
			grid.setAdapter(new CateListAdapter(getActivity()));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(getActivity(), ImageGridActivity.class);
					// The position indexes Constants.mCateName and mCateCode together, so both
					// arrays have to line up with the rows CateListAdapter shows.
					intent.putExtra("cateName", Constants.mCateName[position]);
					intent.putExtra("cateCode", Constants.mCateCode[position]);
					startActivity(intent);
				}
			});
		} else if ("nettone".equals(name)) {
			view = inflater.inflate(R.layout.lay_net_tone, container, false);
			ListView list = (ListView) view.findViewById(R.id.categorytone);
			list.setAdapter(new CateToneAdapter(getActivity()));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(getActivity(), ToneListActivity.class);
					intent.putExtra("cateName", Constants.mToneCateName[position]);
					intent.putExtra("cateCode", Constants.mToneCateCode[position]);
					startActivity(intent);
				}
			});
		} else if ("more".equals(name)) {
			view = inflater.inflate(R.layout.lay_more, container, false);
			ListView list = (ListView) view.findViewById(R.id.listapp);
			// Row 0 opens the saved wallpapers, row 1 the saved tones (DemoActivity.currentpage).
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			rows.add(row(R.drawable.icon, R.string.downloadpaper));
			rows.add(row(R.drawable.catetone, R.string.downloadtone));
			list.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.list_app,
					new String[] { "img", "tv" }, new int[] { R.id.img, R.id.tv }));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Set before DemoActivity starts, because its onCreate checks the radio button
					// for this value; a third row would give 2, which DemoActivity treats as 0.
					DemoActivity.currentpage = position;
					startActivity(new Intent(getActivity(), DemoActivity.class));
				}
			});
		} else {
			view = inflater.inflate(R.layout.lay_tuijian, container, false);
			GridView grid = (GridView) view.findViewById(R.id.staticgridView);
			grid.setAdapter(new SuggestAdapter());
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(getActivity(), LocalDetailPaperActivity.class);
					intent.putExtra("AtPosition", position);
					// Unlike the category grids, this passes no category code: the detail screen
					// gets only the position and this page's title.
					intent.putExtra("cateName", getString(R.string.tab_1));
					startActivity(intent);
				}
			});
		}
		return view;
	}

	/**
	 * One row for the SimpleAdapter: the keys "img" and "tv" match its from array, which binds the
	 * drawable id to R.id.img and the text to R.id.tv.
	 */
	private Map<String, Object> row(int icon, int text) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("img", icon);
		row.put("tv", getString(text));
		return row;
	}

	/**
	 * Thumbnails of the wallpapers bundled in assets/bigimage, in the order LocalDetailPaperActivity
	 * pages through them.
	 */
	private class SuggestAdapter extends BaseAdapter {
		private String[] images;
		/**
		 * Read when the adapter is built inside onCreateView, while the fragment is attached;
		 * getResources throws on a fragment that is not attached.
		 */
		private int size = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

		SuggestAdapter() {
			try {
				// The listing holds names without the folder, so getView adds "bigimage/" back; if
				// listing fails, the grid is simply empty.
				images = getActivity().getAssets().list("bigimage");
			} catch (IOException e) {
				images = new String[0];
			}
		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.itemimage, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			image.setImageBitmap(decode("bigimage/" + images[position]));
			return convertView;
		}

		/**
		 * Two passes over the asset: the first, with inJustDecodeBounds, fills only outWidth and
		 * outHeight; the second decodes at the sample size chosen from them. A 1080x1920 asset at
		 * size 100 doubles the sample while both sides stay at least 100: 2 gives 540x960, 4 gives
		 * 270x480, 8 gives 135x240, and 16 would give 67 wide, so 8 is used. If opening fails, the
		 * result is null and the cell shows no image.
		 */
		private Bitmap decode(String asset) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				options.inJustDecodeBounds = true;
				decodeAsset(asset, options);
				options.inSampleSize = ImageFetcher.calculateInSampleSize(options, size);
				options.inJustDecodeBounds = false;
				return decodeAsset(asset, options);
			} catch (IOException e) {
				return null;
			}
		}

		private Bitmap decodeAsset(String asset, BitmapFactory.Options options) throws IOException {
			// Each pass opens a fresh stream because the first pass consumes it; finally closes it
			// even when decoding throws.
			InputStream in = getActivity().getAssets().open(asset);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		}
	}
}
