/*
 * Fills a thumbnail grid for one wallpaper category. onCreate sets up an ImageFetcher with the
 * "thumbs" disk folder and a quarter of the app's memory, then starts a thread that fetches the
 * category's JSON list. mHandler stores the full paths and thumbnail URLs in Constants and mThumbs
 * and refreshes the adapter, which loads each thumbnail through the fetcher. onResume and onPause
 * switch the fetcher's early exit off and on, and onDestroy closes its cache.
 */
package com.solterix.waterfall.newa.bitmapfun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.solterix.waterfall.newa.Constants;
import com.solterix.waterfall.newa.R;
import com.solterix.waterfall.newa.bitmapfun.util.ImageCache;
import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

/**
 * The images of one wallpaper category (the code ImageGridActivity was given) as a grid of
 * thumbnails. The list is asked of the server on a worker thread; a tap opens
 * ImageDetailPaperActivity, which pages through Constants.mNowOneCatePath.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ImageGridFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ImageFetcher mImageFetcher;
	private ImageAdapter mAdapter = new ImageAdapter();
	/**
	 * Empty until the server answers, so the grid has no cells before that, or at all when the
	 * request fails.
	 */
	private String[] mThumbs = new String[0];

	/**
	 * Bound to the main looper; message 0 carries the category's paths and thumbnails.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String[][] result = (String[][]) msg.obj;
			// Paths and thumbnails are stored together, before the adapter learns of any cell, so
			// every position that can be tapped already has its entry in
			// Constants.mNowOneCatePath.
			Constants.mNowOneCatePath = result[0];
			Constants.mNowOneCateThumbPath = result[1];
			mThumbs = result[1];
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageFetcher = new ImageFetcher(getActivity(), thumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(getActivity(), 0.25f);
		mImageFetcher.addImageCache(getActivity(), cacheParams);

		// The thread runs once per fragment creation; a non-200 reply or a parse error leaves the
		// grid empty, and only errors are logged.
		final String code = getActivity().getIntent().getStringExtra("cateCode");
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse httpRes = new DefaultHttpClient().execute(new HttpPost(Constants.getOneCateInfo + code));
					if (httpRes.getStatusLine().getStatusCode() != 200) {
						return;
					}
					JSONArray jsonArray = new JSONArray(EntityUtils.toString(httpRes.getEntity()));
					String[] path = new String[jsonArray.length()];
					String[] thumb = new String[jsonArray.length()];
					// The server gives paths relative to baseTomcatURL.
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each JSON object needs both "path" and "thumb"; if either is missing,
						// JSONException drops the whole list.
						path[i] = Constants.baseTomcatURL + jsonArray.getJSONObject(i).getString("path");
						thumb[i] = Constants.baseTomcatURL + jsonArray.getJSONObject(i).getString("thumb");
					}
					// Both arrays reach the main thread in one message, so Constants and mThumbs
					// change only there, where the grid reads them.
					mHandler.obtainMessage(0, new String[][] { path, thumb }).sendToTarget();
				} catch (IOException e) {
					Log.w(TAG, "category " + code + ": " + e);
				} catch (JSONException e) {
					Log.w(TAG, "category " + code + ": " + e);
				}
			}
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_grid_fragment, container, false);
		GridView grid = (GridView) view.findViewById(R.id.gridView);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads that gave up while paused set nothing, so refreshing makes the visible cells ask
		// again; memory-cache hits show at once.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Loads still running now drop their result instead of setting it on a view.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once closed, loads still in flight get no disk cache file and return nothing.
		mImageFetcher.closeCache();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), ImageDetailPaperActivity.class);
		// The position indexes Constants.mNowOneCatePath, which the handler filled in the same
		// order as the thumbnails.
		intent.putExtra("AtPosition", position);
		intent.putExtra("cateName", getActivity().getIntent().getStringExtra("cateName"));
		startActivity(intent);
	}

	private class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return mThumbs.length;
		}

		public Object getItem(int position) {
			return mThumbs[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemimage, parent, false);
			}
			// loadImage tags the view with this URL, so a recycled cell only ever shows the image
			// it asked for last.
			mImageFetcher.loadImage(mThumbs[position], (ImageView) convertView.findViewById(R.id.image));
			return convertView;
		}
	}
}
