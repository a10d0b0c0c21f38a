/*
 * Shows a ringtone category as a list once the server answers. onCreate sets the title and the
 * click listener, then starts a thread that reads the JSON list and posts the paths and names as
 * one message. mHandler saves both arrays in Constants and sets an adapter over the names. Until
 * that message arrives, the list has no adapter and shows nothing.
 */
package com.solterix.waterfall.newa.bitmapfun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solterix.waterfall.newa.Constants;
import com.solterix.waterfall.newa.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

/**
 * The tones of one ringtone category (extras cateName, cateCode). The list is asked of the server
 * on a worker thread and kept in Constants.mNowOneCateTonePath / mNowOneCateToneName, which
 * ToneDetailActivity plays from; a tap opens it.
 */
public class ToneListActivity extends Activity {
	private static final String TAG = "ToneListActivity";

	private ListView mListView;
	/**
	 * Used for the title and passed on unchanged to ToneDetailActivity.
	 */
	private String cateName;

	/**
	 * Bound to the main looper; message 0 carries the category's tone paths and names.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String[][] result = (String[][]) msg.obj;
			Constants.mNowOneCateTonePath = result[0];
			Constants.mNowOneCateToneName = result[1];
			// A new adapter is made for each message; row i shows name i, and the same index finds
			// its file in Constants.mNowOneCateTonePath.
			mListView.setAdapter(new ArrayAdapter<String>(ToneListActivity.this, R.layout.tonelist,
					R.id.catename, result[1]) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// ArrayAdapter has already filled R.id.catename with the name, so only the
					// icon is set here, the same for every row.
					View row = super.getView(position, convertView, parent);
					((ImageView) row.findViewById(R.id.cateicon)).setImageResource(R.drawable.ringtone);
					return row;
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tone_list_fragment);
		cateName = getIntent().getStringExtra("cateName");
		setTitle(cateName);
		mListView = (ListView) findViewById(R.id.ListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ToneListActivity.this, ToneDetailActivity.class);
				// ToneDetailActivity takes one off AtPosition.
				intent.putExtra("AtPosition", position + 1);
				intent.putExtra("cateName", cateName);
				startActivity(intent);
			}
		});

		final String code = getIntent().getStringExtra("cateCode");
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse httpRes = new DefaultHttpClient().execute(new HttpPost(Constants.getOneCateToneInfo + code));
					// A non-200 reply ends the thread without logging, and the list stays empty.
					if (httpRes.getStatusLine().getStatusCode() != 200) {
						return;
					}
					JSONArray jsonArray = new JSONArray(EntityUtils.toString(httpRes.getEntity()));
					String[] path = new String[jsonArray.length()];
					String[] name = new String[jsonArray.length()];
					// The server gives paths relative to baseTomcatURL.
					for (int i = 0; i < jsonArray.length(); i++) {
						path[i] = Constants.baseTomcatURL + jsonArray.getJSONObject(i).getString("path");
						// Names are shown exactly as given; only the paths get the server base
						// prepended.
						name[i] = jsonArray.getJSONObject(i).getString("name");
					}
					// Paths and names reach the main thread in one message, so Constants changes
					// only there, before the rows that index it appear.
					mHandler.obtainMessage(0, new String[][] { path, name }).sendToTarget();
				} catch (IOException e) {
					Log.w(TAG, "category " + code + ": " + e);
				} catch (JSONException e) {
					Log.w(TAG, "category " + code + ": " + e);
				}
			}
		}.start();
	}
}
