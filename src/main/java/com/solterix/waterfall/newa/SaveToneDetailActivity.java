/*
 * Plays one tone from a list of saved tones, steps through the list, and can set the current tone
 * as ringtone, notification, alarm or music. The list, the index and the first path come from the
 * starting intent. A worker thread builds and prepares a MediaPlayer from tonePath and hands it to
 * the UI thread through message 1, after which a runnable polls it every 100 ms to move the seek
 * bar. Setting a tone goes through setMyRingtone. If the file is not yet in savePath, it is
 * downloaded on a thread whose progress reaches setToneHandler through the static counters, and
 * the final SETTING message calls setMyRingtone again, now finding the file.
 */
package com.solterix.waterfall.newa;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.solterix.waterfall.newa.bitmapfun.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class SaveToneDetailActivity extends Activity {
	String fileEx, fileNa, filename;
	private ImageButton setTone;
	private Animation rightin, leftin;
	private clickListen clickDo;
	private TextView mBufferTextView;
	SeekBar mProgressBar;
	private TextView tvName;
	/**
	 * Source handed to setDataSource and to the download; replaced by prev/next from localTone.
	 */
	private String tonePath;
	private CheckBox mPlaybtn;
	Thread startPlayThread;
	private MediaPlayer mediaPlayer;
	private ArrayList<String> localTone;
	/**
	 * Index into localTone; prev/next keep it within 0..size-1, and share and delete use it.
	 */
	private int position = 0;
	private ImageButton mPrevTone, mNextTone, mDeleteLocalBtn, mShareTone;
	private String toneName;
	private AdView adview;
	/**
	 * Directory that setMyRingtone checks for an existing copy and that down_file writes into.
	 */
	private String savePath = Environment.getExternalStorageDirectory()
			+ File.separator + "TonePaper";
	private String cateName;
	private TextView DownloadText;
	private ProgressBar mDownloadBar;

	@Override
	public void onDestroy() {
		if (adview != null) {
			adview.destroy();
		}
		// Stops the polling and the tone; a player still preparing is released by message 1.
		progressHandler.removeCallbacks(progressbar);
		startPlayThread = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private void initAd() {
		// Create the adView
		adview = new AdView(this, AdSize.SMART_BANNER, Constants.ADMOB);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		if (layout != null) {
			layout.addView(adview);
			// Initiate a generic request to load it with an ad
			adview.loadAd(new AdRequest());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_tone_detail_pager);
		initAd();
		// get the data from intent
		Intent mIntent = getIntent();
		localTone = mIntent.getStringArrayListExtra("localimages");
		position = mIntent.getIntExtra("localposition", 0);
		tonePath = mIntent.getStringExtra("localname");

		// Drops everything up to the last "/" and the last four characters, e.g.
		// "/sdcard/TonePaper/Rain.mp3" gives "Rain"; a path without "/" keeps its start, since
		// lastIndexOf returns -1.
		toneName = tonePath.substring(tonePath.lastIndexOf("/") + 1,
				tonePath.length() - 4);

		DownloadText = (TextView) findViewById(R.id.downloadsize);
		mDownloadBar = (ProgressBar) findViewById(R.id.downloadBar);

		tvName = (TextView) findViewById(R.id.songname);
		mBufferTextView = (TextView) findViewById(R.id.buffering);
		mProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		mPlaybtn = (CheckBox) findViewById(R.id.play);
		setTone = (ImageButton) findViewById(R.id.setsong);

		tvName.setText(toneName);
		mPrevTone = (ImageButton) findViewById(R.id.prevtone);
		mNextTone = (ImageButton) findViewById(R.id.nexttone);
		mDeleteLocalBtn = (ImageButton) findViewById(R.id.savetone);
		mShareTone = (ImageButton) findViewById(R.id.sharetone);
		Log.i("tonePath", tonePath);
		// If the action bar is missing, onCreate returns here, before the player thread starts and
		// before any listener is set, so nothing plays and the buttons do nothing.
		if (Utils.hasHoneycomb()) {
			ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				Log.i("no actionbar", "return");
				return;
			}
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.downloadtone));
		}// end of has_honeycomb
		// Preparing can block on a network source, so it runs off the UI thread; startPlayThread
		// is kept so message 1 can tell its player from a stale one.
		startPlayThread = new Thread(startPlay);
		startPlayThread.start();
		mPlaybtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking resumes the current player after a prepare whose exceptions are only
				// logged; unchecking pauses. Before message 1 has delivered a player, both
				// branches do nothing.
				if (isChecked) {
					try {
						if (mediaPlayer != null)
							mediaPlayer.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (mediaPlayer != null)
						mediaPlayer.start();
				} else {
					if (mediaPlayer != null)
						mediaPlayer.pause();
				}
			}
		});
		mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek; setProgress from the polling runnable reports
				// fromUser false, so it does not seek back into the player. Progress is in
				// milliseconds, because max is set to the duration.
				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
				}
			}
		});
		rightin = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		leftin = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		clickDo = new clickListen();
		setTone.setOnClickListener(clickDo);
		mPrevTone.setOnClickListener(clickDo);
		mNextTone.setOnClickListener(clickDo);
		mDeleteLocalBtn.setOnClickListener(clickDo);
		mShareTone.setOnClickListener(clickDo);

	}

	// updates the seek bar while the tone is playing
	Handler progressHandler = new Handler();
	/**
	 * Reschedules itself every 100 ms. While paused or before a player exists it keeps polling, so
	 * the bar resumes on play. It stops once the position reaches max - 1 and then sends message
	 * 0; e.g. duration 30000 and position 29999 end the loop.
	 */
	Runnable progressbar = new Runnable() {
		public void run() {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				int currentPosition = mediaPlayer.getCurrentPosition();
				int max = mediaPlayer.getDuration();
				mProgressBar.setMax(max);
				mProgressBar.setProgress(currentPosition);
				if (currentPosition >= 0)
					mBufferTextView.setVisibility(View.INVISIBLE);
				if (currentPosition < max - 1) {
					progressHandler.postDelayed(progressbar, 100);
				} else {
					Log.i("send 0", "send :0");
					handler.sendEmptyMessage(0);
				}
			} else {
				progressHandler.postDelayed(progressbar, 100);
			}
		}
	};
	/**
	 * Message 0 resets the seek bar. Message 1 takes the prepared player in obj, starts it,
	 * unchecks the play box when it finishes and starts the bar polling.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 0:
				mProgressBar.setProgress(0);
				break;
			case 1:
				// Only the player of the thread started last is played. One prepared for an
				// earlier tone, or arriving once the screen is closing or gone, is released.
				if (isFinishing() || startPlayThread == null
						|| msg.arg1 != (int) startPlayThread.getId()) {
					((MediaPlayer) msg.obj).release();
					break;
				}
				// From here the handed-over player is the shared mediaPlayer that the play box,
				// seek bar, prev/next and onDestroy act on.
				mediaPlayer = (MediaPlayer) msg.obj;
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// Unchecking fires the play box listener, which pauses the completed
						// player and leaves the box ready to start it again.
						mPlaybtn.setChecked(false);
					}
				});
				progressbarUpdate();
				break;
			}
		}

	};
	Runnable startPlay = new Runnable() {
		public void run() {
			// A null player means the source was rejected; then no message is sent and nothing
			// plays, as when prepare fails. The player stays local to this thread until message
			// 1, tagged with the thread's id, hands it over.
			MediaPlayer player = createNetMp3();
			if (player != null) {
				try {
					player.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					player.release();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					player.release();
					return;
				}
				handler.obtainMessage(1, (int) Thread.currentThread().getId(), 0, player).sendToTarget();
			}
		}
	};

	public void progressbarUpdate() {
		progressHandler.post(progressbar);
	}

	/**
	 * Returns an unprepared player whose source is tonePath, which setDataSource accepts as a file
	 * path or a URL, or null when the source is rejected.
	 */
	public MediaPlayer createNetMp3() {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(tonePath);
		} catch (IllegalArgumentException e) {
			mp = null;
		} catch (IllegalStateException e) {
			mp = null;
		} catch (IOException e) {
			mp = null;
		}
		return mp;
	}

	@Override
	public void onBackPressed() {
		// The player is released before leaving. super.onBackPressed is not called; DemoActivity
		// is opened on page 1 instead, and this screen is finished.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		DemoActivity.currentpage = 1;
		startActivity(new Intent(SaveToneDetailActivity.this, DemoActivity.class));
		finish();
	}

	// set the ringtone, downloading the file first if it is not saved yet
	public void setMyRingtone(final int which) {
		// Entered twice for a tone not yet saved: first it starts the download, then
		// setToneHandler calls it again with the same which once the file has been renamed into
		// place.
		File filepath = new File(savePath);
		// create the directory if it does not exist
		if (!filepath.exists() && !filepath.isDirectory()) {
			filepath.mkdir();
		}
		final String fileToneStr = toneName + ".mp3";
		File fileTone = new File(savePath + File.separator + fileToneStr);
		if (!fileTone.isFile()) {
			// The network transfer runs on its own thread; an IOException from it becomes a FAILED
			// message for the UI thread.
			new Thread() {
				public void run() {
					try {
						down_file(tonePath, savePath, fileToneStr, which);
					} catch (IOException e) {
						e.printStackTrace();
						sendMsg(FAILED, which);
					}
				}
			}.start();
		} else {
			File file = new File(savePath + File.separator + fileToneStr);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Log.i("setMyRingtone", file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());

			// which: 0 ringtone, 1 notification, 2 alarm, 3 music
			if (which == 0) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			} else if (which == 1) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			} else if (which == 2) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			} else if (which == 3) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, true);
			}
			// getContentUriForPath chooses the external or internal audio table by whether the
			// path lies under external storage, which savePath does.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());
			Uri newUri = getContentResolver().insert(uri, values);
			// The media store may refuse the row; then there is nothing to set.
			if (newUri == null) {
				Toast.makeText(SaveToneDetailActivity.this, R.string.savefail, 100).show();
				return;
			}

			Log.i("newUri", newUri.getPath());
			if (which == 0) {
				RingtoneManager.setActualDefaultRingtoneUri(
						SaveToneDetailActivity.this,
						RingtoneManager.TYPE_RINGTONE, newUri);
				Toast.makeText(SaveToneDetailActivity.this, R.string.settone,
						100).show();
			} else if (which == 1) {
				RingtoneManager.setActualDefaultRingtoneUri(
						SaveToneDetailActivity.this,
						RingtoneManager.TYPE_NOTIFICATION, newUri);
				Toast.makeText(SaveToneDetailActivity.this,
						R.string.setnotifitone, 100).show();
			} else if (which == 2) {
				RingtoneManager.setActualDefaultRingtoneUri(
						SaveToneDetailActivity.this, RingtoneManager.TYPE_ALARM,
						newUri);
				Toast.makeText(SaveToneDetailActivity.this,
						R.string.setalarmtone, 100).show();
			} else if (which == 3) {
				Toast.makeText(SaveToneDetailActivity.this,
						R.string.setmusictone, 100).show();
			}
		}
	}

	/**
	 * Runs on the worker thread started by setMyRingtone. It reads url in 1 KB chunks into a .part
	 * file and sends DOWNLOADING after each chunk. It sends SETTING only after the byte count
	 * reaches Content-Length and the rename succeeds, and it throws IOException otherwise.
	 */
	public void down_file(String url, String path, final String filename,
			int which) throws IOException {

		// 下载函数
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		// Content-Length is used as the progress maximum; an unknown or zero length aborts with an
		// IOException before the output file is created.
		fileSize = conn.getContentLength();// 根据响应获取文件大小
		if (fileSize <= 0) {
			is.close();
			throw new IOException("无法获知文件大小 ");
		}
		if (is == null)
			throw new RuntimeException("stream is null");
		// Written under a .part name that takes the file's name only once complete, so a download
		// that breaks off leaves nothing that passes for the saved tone.
		File part = new File(path + File.separator + filename + ".part");
		FileOutputStream fos = new FileOutputStream(part);
		byte[] buf = new byte[1024];
		// Reset before the first DOWNLOADING so the bar of a second download starts at zero.
		downLoadFileSize = 0;
		sendMsg(DOWNLOADING, which);
		// 将文件写到本地
		try {
			while (true) {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;
				sendMsg(DOWNLOADING, which);
			}// end of while
		} finally {
			try {
				fos.close();
				is.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
		}
		// A short transfer leaves the .part file in place and throws, so the caller reports FAILED
		// instead of setting a partial tone.
		if (downLoadFileSize < fileSize || !part.renameTo(new File(path + File.separator + filename))) {
			throw new IOException("incomplete download: " + part);
		}
		// Hands the type back to the UI thread, whose SETTING branch calls setMyRingtone, which
		// now takes the branch for an existing file.
		sendMsg(SETTING, which);

	}// end of down file

	private final int DOWNLOADING = 0;
	private final int SETTING = 1;
	private final int FAILED = 2;
	/**
	 * Static and shared: the download thread writes both counters and setToneHandler reads them on
	 * the UI thread for the bar and percentage.
	 */
	private static int downLoadFileSize;// 已经下载的文件大小
	private static int fileSize;// 文件大小

	/**
	 * Sends the state flag and the tone type to setToneHandler.
	 */
	private void sendMsg(int flag, int which) {
		Message msg = new Message();
		msg.what = flag;
		msg.arg1 = which;
		setToneHandler.sendMessage(msg);
	}

	/**
	 * Created in a field initializer of the activity, so it is bound to the main looper and every
	 * branch may touch views.
	 */
	private Handler setToneHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case DOWNLOADING:
					mDownloadBar.setVisibility(ProgressBar.VISIBLE);
					mDownloadBar.setMax(fileSize);
					mDownloadBar.setProgress(downLoadFileSize);
					Log.i("downLoadFileSize", String.valueOf(downLoadFileSize)
							+ "fileSize" + fileSize);
					// fileSize is positive here, because down_file throws before its first
					// DOWNLOADING when the length is zero or unknown; e.g. 102400 of 250000 bytes
					// shows 40%.
					int percent = (downLoadFileSize * 100) / fileSize;
					DownloadText.setText(String.valueOf(percent) + "%");
					break;
				case FAILED:
					DownloadText.setVisibility(TextView.INVISIBLE);
					mDownloadBar.setVisibility(ProgressBar.INVISIBLE);
					Toast.makeText(SaveToneDetailActivity.this, R.string.savefail, 100).show();
					break;
				case SETTING:
					setMyRingtone(msg.arg1);
					DownloadText.setVisibility(TextView.INVISIBLE);
					mDownloadBar.setVisibility(ProgressBar.INVISIBLE);
					break;
				}
			}
		}
	};

	// dialog for choosing the tone type
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle("set tone");
			builder.setItems(R.array.settonearray,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setMyRingtone(which);
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	class clickListen implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sharetone:
				// Shares the entry at position, the same index prev/next use to pick tonePath.
				Uri toneUri = Uri.fromFile(new File(localTone.get(position)));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("audio/*");
				intent.putExtra(Intent.EXTRA_STREAM, toneUri);
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.sharesubtone));
				intent.putExtra(
						Intent.EXTRA_TEXT,
						getString(R.string.sharetxttone)
								+ "https://play.google.com/store/apps/details?id="
								+ getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
				break;
			case R.id.savetone:
				File savetone = new File(localTone.get(position));
				// After deleting, the user goes back, so this screen never shows a deleted entry.
				// The success toast shows only when the file is gone.
				if (savetone.delete()) {
					Toast.makeText(SaveToneDetailActivity.this, R.string.deletesuccess,
							100).show();
				}
				onBackPressed();
				break;
			case R.id.prevtone:
				// Releases the playing tone and starts a fresh thread. If the old thread is still
				// preparing, mediaPlayer is null here, and its player is later released by message
				// 1, because startPlayThread no longer matches its id.
				if (position > 0) {
					position--;
					tonePath = localTone.get(position);
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
						startPlayThread.interrupt();
					}
					mBufferTextView.setVisibility(TextView.VISIBLE);
					// Resets the bar at once, since the new player takes time to prepare.
					handler.sendEmptyMessage(0);
					startPlayThread = new Thread(startPlay);
					startPlayThread.start();
					toneName = tonePath.substring(
							tonePath.lastIndexOf("/") + 1,
							tonePath.length() - 4);
					tvName.setText(toneName);
					tvName.startAnimation(rightin);
				} else {
					Toast.makeText(SaveToneDetailActivity.this, R.string.firstsone,
							100).show();
				}
				break;
			case R.id.nexttone:
				// Last valid index is size - 1; beyond it only a toast is shown.
				if (position < localTone.size() - 1) {
					position++;
					tonePath = localTone.get(position);
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
						startPlayThread.interrupt();
					}
					mBufferTextView.setVisibility(TextView.VISIBLE);
					handler.sendEmptyMessage(0);
					startPlayThread = new Thread(startPlay);
					startPlayThread.start();
					toneName = tonePath.substring(
							tonePath.lastIndexOf("/") + 1,
							tonePath.length() - 4);
					tvName.setText(toneName);
					tvName.startAnimation(leftin);
				} else {
					Toast.makeText(SaveToneDetailActivity.this, R.string.lastsone,
							100).show();
				}
				break;
			case R.id.setsong:
				showDialog(1);
				break;
			}
		}
	}

	/**
	 *  Initial main menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;
		switch (item.getItemId()) {
		// The up button in the action bar leaves through the same path as the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		return toReturn;
	}
}
