/*
 * Feeds a category list with one row per server category, showing its name and a thumbnail fetched
 * over the network. The constructor sets up an ImageFetcher with a cache under "catethumbs".
 * getView joins Constants.baseURL with the category's relative path and hands that URL to the
 * fetcher, which fills the row's icon. Constants.mCatePathURL and Constants.mCateName must be set
 * as parallel arrays of equal length before rows are drawn.
 */
package com.solterix.waterfall.newa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solterix.waterfall.newa.bitmapfun.util.ImageCache;
import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;

import java.util.ArrayList;

public class CateListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	private static final String TAG = "category";
	private String[] path;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ArrayList<String> mCategoryName = new ArrayList<String>();
	public ImageFetcher mImageFetcher;
	private static final String IMAGE_CACHE_DIR = "catethumbs";

	public CateListAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		// Keeps the array reference taken now; if Constants later points to a new array, this
		// adapter still counts and reads the old one.
		path = Constants.mCatePathURL;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				mContext, IMAGE_CACHE_DIR);
		// Gives the cache a 0.15 memory share; thumbnails are requested at the
		// image_thumbnail_size dimension.
		cacheParams.setMemCacheSizePercent(mContext, 0.15f);
		mImageThumbSize = mContext.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = mContext.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		mImageFetcher = new ImageFetcher(mContext, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(mContext, cacheParams);
	}

	public int getCount() {
		return path == null ? 0 : path.length;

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
			convertView = mInflater.inflate(R.layout.catelist, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.catename);
			holder.categoryIcon = (ImageView) convertView
					.findViewById(R.id.cateicon);
			convertView.setTag(holder);
			// The stored path is relative, so baseURL is prefixed to make the full address for the
			// fetcher.
			String url = Constants.baseURL + path[position];
			mImageFetcher.loadImage(url, holder.categoryIcon);
			holder.text.setText(Constants.mCateName[position]);
		} else {
			holder = (ViewHolder) convertView.getTag();
			String url = Constants.baseURL + path[position];
			holder.text.setText(Constants.mCateName[position]);
			// Recycled rows are rebound, and a new load is started for this position's URL so the
			// old image is replaced.
			mImageFetcher.loadImage(url, holder.categoryIcon);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		ImageView categoryIcon;

	}
}
