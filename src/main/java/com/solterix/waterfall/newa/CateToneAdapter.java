/*
 * Supplies one row per ringtone category, showing the name from Constants.mToneCateName beside a
 * fixed ringtone icon. The count is read from that static array on every call, so it tracks
 * whatever array Constants holds at the time, and a null array yields an empty list.
 */
package com.solterix.waterfall.newa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solterix.waterfall.newa.bitmapfun.util.ImageFetcher;

public class CateToneAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	public ImageFetcher mImageFetcher;

	public CateToneAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return Constants.mToneCateName == null ? 0 : Constants.mToneCateName
				.length;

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
			holder.text = (TextView) convertView.findViewById(R.id.catename);
			holder.categoryIcon = (ImageView) convertView
					.findViewById(R.id.cateicon);
			convertView.setTag(holder);
			// The name comes straight from the shared array by position; no image is loaded, and
			// every row gets the same drawable.
			holder.text.setText(Constants.mToneCateName[position]);
			holder.categoryIcon.setImageResource(R.drawable.ringtone);
		} else {
			// Recycled rows keep their holder but get this position's name.
			holder = (ViewHolder) convertView.getTag();
			holder.text.setText(Constants.mToneCateName[position]);
			holder.categoryIcon.setImageResource(R.drawable.ringtone);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		ImageView categoryIcon;

	}
}
