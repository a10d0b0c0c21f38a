/*
 * Plays one tone out of a category list held in static Constants arrays, and lets the user step to
 * its neighbours, save its MP3 under a TonePaper folder, share a store link, or register it as a
 * ringtone, notification, alarm or music. For playback, onCreate and the prev/next buttons start a
 * thread running startPlay, which prepares a streaming player off the main thread and passes it to
 * handler in a message tagged with the thread id; handler starts it and posts the progressbar
 * poller. For saving and setting, down_file runs on a worker thread and reports to setToneHandler
 * on the main thread, whose SETTING message calls setMyRingtone again once the file exists. The
 * Constants arrays must be filled before onCreate indexes them, and they are carried through the
 * saved instance state for that reason.
 */
package com.solterix.waterfall.newa.bitmapfun.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.solterix.waterfall.newa.Constants;
import com.solterix.waterfall.newa.R;
import com.solterix.waterfall.newa.bitmapfun.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ToneDetailActivity extends Activity {
	public static final String Tone_IMAGE = "extra_tone";
	private static final String Tone_CACHE_DIR = "tone";

	private ImageButton setTone;
	private ImageButton mPrevTone;
	private ImageButton mNextTone;
	private ImageButton mShareTone;
	private ImageButton mSaveTone;

	private CheckBox mPlaybtn;

	private TextView mBufferTextView;
	private MediaPlayer mediaPlayer;
	private ProgressBar mDownloadBar;
	private TextView DownloadText;
	SeekBar mProgressBar;
	private TextView tvName;
	private int position;
	private String toneName;
	String filename;
	String fileNa;
	String fileEx;
	private String tonePath;
	private String cateName;
	private Animation rightin;
	private Animation leftin;
	/**
	 * Computed once when the activity object is built; both saving and setting a tone read and
	 * write files under this folder.
	 */
	private String savePath = Environment.getExternalStorageDirectory()
			+ File.separator + "TonePaper";
	Thread startPlayThread;
	Handler progressHandler = new Handler();
	private AdView adView;

	private int actionHeight;
	/**
	 * Written by the download thread and read on the main thread when a DOWNLOADING message is
	 * handled, so the bar shows the count at handling time, not at send time.
	 */
	private static int downLoadFileSize;
	private static int fileSize;

	clickListen clickDo;
	/**
	 * Created as a field initializer, so it is bound to the main thread's looper. what 0 resets
	 * the seek bar, and 1 takes the prepared player in obj, starts playback and begins progress
	 * polling.
	 */
	Handler handler = new Handler() {
		@Override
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
				mediaPlayer = (MediaPlayer) msg.obj;
				mediaPlayer.start();
				mediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mPlaybtn.setChecked(false);
							}
						});
				progressbarUpdate();
				break;

			}
		}
	};
	/**
	 * Runs off the main thread because prepare() blocks on the network. The player stays local to
	 * this thread until message 1, tagged with the thread's id, hands it to the thread that owns
	 * handler. A rejected source or a failed prepare sends nothing.
	 */
	Runnable startPlay = new Runnable() {

		@Override
		public void run() {

			MediaPlayer player = createNetMp3();
			if (player == null) {
				return;
			}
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
	};
	/**
	 * Runs on progressHandler, which the activity builds on the main thread, and reschedules
	 * itself every 100 ms.
	 */
	Runnable progressbar = new Runnable() {
		public void run() {
			if (null != mediaPlayer && mediaPlayer.isPlaying()) {
				int currentPosition = mediaPlayer.getCurrentPosition();
				int max = mediaPlayer.getDuration();
				mProgressBar.setMax(max);// 设置滚动条的总长度
				mProgressBar.setProgress(currentPosition);// 设置滚动条的进度
				if (currentPosition >= 0) {
					mBufferTextView.setVisibility(View.INVISIBLE);
				}
				// 未播放完时100ms后再次更新进度
				if (currentPosition < max - 1) {
					// With a 30000 ms tone, position 29998 reschedules, and 29999 or more ends the
					// chain and sends message 0 to zero the bar.
					progressHandler.postDelayed(progressbar, 100);

				} else {
					Log.i("send 0", "send :0");
					handler.sendEmptyMessage(0);
				}
			} else {
				// A paused or not yet started player keeps the poll alive, so progress resumes
				// with no further progressbarUpdate call; onDestroy removes it.
				progressHandler.postDelayed(progressbar, 100);
			}

		}
	};

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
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

	/**
	 * The banner is created even when adlayout is absent and is only loaded when the layout
	 * exists; onDestroy destroys it either way.
	 */
	private void initAd() {
		adView = new AdView(this, AdSize.SMART_BANNER, Constants.ADMOB);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		if (layout != null) {
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("mToneCateName", Constants.mToneCateName);
		outState.putStringArray("mToneCateCode", Constants.mToneCateCode);
		outState.putStringArray("mNowOneCateTonePath",
				Constants.mNowOneCateTonePath);
		outState.putStringArray("mNowOneCateToneName",
				Constants.mNowOneCateToneName);
		outState.putString("ADMOB", Constants.ADMOB);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getStringArray("mToneCateName") != null) {
			Constants.ADMOB = savedInstanceState.getString("ADMOB");
			Constants.mToneCateName = savedInstanceState
					.getStringArray("mToneCateName");
			Constants.mToneCateCode = savedInstanceState
					.getStringArray("mToneCateCode");
			Constants.mNowOneCateTonePath = savedInstanceState
					.getStringArray("mNowOneCateTonePath");
			Constants.mNowOneCateToneName = savedInstanceState
					.getStringArray("mNowOneCateToneName");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume", "onResume");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tone_detail_pager);
		Log.i("oncretae", "oncreate");
		initAd();
		// AtPosition is 1-based: an extra of 3 shows index 2. Without the extra, position is -1
		// and the array read below throws.
		position = getIntent().getIntExtra("AtPosition", 0) - 1;
		// The restore must come before the arrays are indexed a few lines down.
		if (savedInstanceState != null) {
			if (savedInstanceState.getStringArray("mToneCateName") != null) {
				Constants.ADMOB = savedInstanceState.getString("ADMOB");
				Constants.mToneCateName = savedInstanceState
						.getStringArray("mToneCateName");
				Constants.mToneCateCode = savedInstanceState
						.getStringArray("mToneCateCode");
				Constants.mNowOneCateTonePath = savedInstanceState
						.getStringArray("mNowOneCateTonePath");
				Constants.mNowOneCateToneName = savedInstanceState
						.getStringArray("mNowOneCateToneName");
			}
		}
		Log.i("position" + position, Constants.mNowOneCateTonePath[position]);
		cateName = getIntent().getStringExtra("cateName");
		tonePath = Constants.mNowOneCateTonePath[position];
		toneName = Constants.mNowOneCateToneName[position];
		DownloadText = (TextView) findViewById(R.id.downloadsize);
		mDownloadBar = (ProgressBar) findViewById(R.id.downloadBar);
		tvName = (TextView) findViewById(R.id.songname);
		mShareTone = (ImageButton) findViewById(R.id.sharetone);
		mNextTone = (ImageButton) findViewById(R.id.nexttone);
		mPrevTone = (ImageButton) findViewById(R.id.prevtone);
		mSaveTone = (ImageButton) findViewById(R.id.savetone);
		mBufferTextView = (TextView) findViewById(R.id.buffering);
		mProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		mPlaybtn = (CheckBox) findViewById(R.id.play);
		setTone = (ImageButton) findViewById(R.id.setsong);

		tvName.setText(toneName);
		if (Utils.hasHoneycomb()) {
			ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				Log.i("no actionbar", "return");
				// Playback and every button listener below depend on an action bar being present
				// on Honeycomb and later.
				return;
			}
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(cateName);
			actionHeight = actionBar.getHeight();
		}
		// startPlay reads tonePath when it runs, so tonePath is set before the thread starts, here
		// and in prev/next.
		startPlayThread = new Thread(startPlay);
		startPlayThread.start();
		mPlaybtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// prepare() on a player that is already prepared throws IllegalStateException.
					// It is caught here, and start() still runs. Before message 1 there is no
					// player yet, and message 1 starts it.
					try {
						if (mediaPlayer != null) {
							mediaPlayer.prepare();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (mediaPlayer != null) {
						mediaPlayer.start();
					}
				} else {
					// Before message 1 arrives mediaPlayer is null, so unchecking does nothing and
					// message 1 still starts playback.
					if (mediaPlayer != null) {
						mediaPlayer.pause();
					}
				}
			}
		});
		mProgressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The fromUser test keeps progressbar's own setProgress calls from seeking the
				// player.
				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
				}
			}
		});
		clickDo = new clickListen();
		setTone.setOnClickListener(clickDo);
		mPrevTone.setOnClickListener(clickDo);
		mNextTone.setOnClickListener(clickDo);
		mSaveTone.setOnClickListener(clickDo);
		mShareTone.setOnClickListener(clickDo);
		rightin = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		leftin = AnimationUtils.loadAnimation(this, R.anim.push_left_in);

	}

	/**
	 * One listener serves five buttons and dispatches on the view id.
	 */
	class clickListen implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setsong:
				// setMyRingtone writes under savePath, so the dialog is offered only while
				// external storage is mounted.
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					showDialog(1);
				} else {
					Toast.makeText(ToneDetailActivity.this, R.string.sdcardsetone,
							100).show();
				}

				break;
			case R.id.savetone:
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File filepath = new File(savePath);
					// mkdir creates only TonePaper itself, whose parent is the storage root.
					if (!filepath.exists() && !filepath.isDirectory()) {
						filepath.mkdir();
					}
					// resolveInside in down_file rejects a toneName that leads outside savePath,
					// for example one containing "../".
					final String fileToneStr = toneName + ".mp3";
					File file = new File(savePath + File.separator
							+ fileToneStr);
					// Any existing regular file with this name counts as saved, and nothing is
					// downloaded.
					if (file.isFile()) {
						Toast.makeText(ToneDetailActivity.this,
								R.string.saveok, 100).show();
					} else {
						new Thread() {
							@Override
							public void run() {
								try {
									// which -1 matches no branch in setMyRingtone, so the SETTING
									// message after the download only adds the file to the media
									// store, and DOWNLOADED then shows the saved toast.
									down_file(tonePath, savePath, fileToneStr,
											-1);
									setToneHandler.sendEmptyMessage(DOWNLOADED);
								} catch (IOException e) {
									e.printStackTrace();
									setToneHandler.sendEmptyMessage(FAILED);
								}
							}
						}.start();
					}
				} else {
					Toast.makeText(ToneDetailActivity.this, R.string.sdcard,
							100).show();
				}
				break;
			case R.id.sharetone:
				// The share carries a text link to the app's store page, not the tone file.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubtone));
				intent.putExtra(
						Intent.EXTRA_TEXT,
						getString(R.string.sharetxttone)
								+ "https://play.google.com/store/apps/details?id="
								+ getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
				break;
			case R.id.nexttone:
				// With 5 tones the indices run 0 to 4, so moving on is allowed while position is
				// below 4.
				if (position < (Constants.mNowOneCateToneName.length - 1)) {
					position = position + 1;
					// A playing player is stopped and released. Otherwise it is released as it is.
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							try {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							} catch (Exception ex) {

							}
						} else {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						// Interrupts the previous preparing thread before a new one is started for
						// the new tonePath. That does not stop prepare(); message 1 releases
						// what the old thread still hands over.
						if (!startPlayThread.isInterrupted() && startPlayThread.isAlive()) {
							startPlayThread.interrupt();
						}
					}
					tonePath = Constants.mNowOneCateTonePath[position];
					mBufferTextView.setVisibility(View.VISIBLE);
					// Message 0 zeroes the seek bar for the new tone before its player is ready.
					handler.sendEmptyMessage(0);
					startPlayThread = new Thread(startPlay);
					startPlayThread.start();
					// This fires the checkbox listener while mediaPlayer is null, so it only shows
					// the playing state; message 1 starts the new player.
					mPlaybtn.setChecked(true);
					toneName = Constants.mNowOneCateToneName[position];
					tvName.setText(toneName);
					// leftin is used for next and rightin for previous.
					tvName.startAnimation(leftin);
				} else {
					Toast.makeText(ToneDetailActivity.this, R.string.lastsone,
							100).show();
				}
				break;

			case R.id.prevtone:
				// Mirrors nexttone: going back is allowed while position is above 0.
				if (position > 0) {
					position = position - 1;
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							try {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							} catch (Exception ex) {

							}
						} else {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						if (!startPlayThread.isInterrupted() && startPlayThread.isAlive()) {
							startPlayThread.interrupt();
						}
					}
					tonePath = Constants.mNowOneCateTonePath[position];
					mBufferTextView.setVisibility(View.VISIBLE);
					handler.sendEmptyMessage(0);
					startPlayThread = new Thread(startPlay);
					startPlayThread.start();
					mPlaybtn.setChecked(true);
					toneName = Constants.mNowOneCateToneName[position];
					tvName.setText(toneName);
					tvName.startAnimation(rightin);
				} else {
					Toast.makeText(ToneDetailActivity.this, R.string.firstsone,
							100).show();
				}
				break;
			default:
				break;
			}
		}
	}

	public void progressbarUpdate() {
		progressHandler.post(progressbar);
	}

	/**
	 * Returns null when the source is rejected, and startPlay then ends without sending a message.
	 */
	public MediaPlayer createNetMp3() {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(tonePath);
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			mp = null;
		}
		return mp;
	}

	@Override
	public void onBackPressed() {
		// Unchecking after super pauses any player through the checkbox listener; onDestroy later
		// releases it.
		super.onBackPressed();
		mPlaybtn.setChecked(false);
	}

	/**
	 * which is the index of the chosen dialog item: 0 ringtone, 1 notification, 2 alarm, 3 music.
	 * The first call, without the file, only starts a download; the SETTING message calls this
	 * again with the same which once the file is in place.
	 */
	public void setMyRingtone(final int which) {
		File filepath = new File(savePath);
		if (!filepath.exists() && !filepath.isDirectory()) {
			filepath.mkdir();
		}
		final String fileToneStr = toneName + ".mp3";
		File file = new File(savePath + File.separator + fileToneStr);
		if (file.isFile()) {
			ContentValues values = new ContentValues();
			values.put(Media.DATA, file.getAbsolutePath());
			Log.i("setMyRingtone", file.getAbsolutePath());
			values.put(Media.MIME_TYPE, "audio/mp3");
			values.put(Media.TITLE, file.getName());
			values.put(Media.SIZE, file.length());
			// These flags decide which system sound pickers list the inserted row.
			if (which == 0) {
				values.put(Media.IS_ALARM, false);
				values.put(Media.IS_NOTIFICATION, false);
				values.put(Media.IS_RINGTONE, true);
			} else if (which == 1) {
				values.put(Media.IS_ALARM, false);
				values.put(Media.IS_NOTIFICATION, true);
				values.put(Media.IS_RINGTONE, false);
			} else if (which == 2) {
				values.put(Media.IS_ALARM, true);
				values.put(Media.IS_NOTIFICATION, false);
				values.put(Media.IS_RINGTONE, false);
			} else if (which == 3) {
				values.put(Media.IS_ALARM, false);
				values.put(Media.IS_NOTIFICATION, false);
				values.put(Media.IS_RINGTONE, false);
				values.put(Media.IS_MUSIC, true);
			}

			// 插入到数据库，注意新Uri newUri返回值即表示新Uri在这个数据库中的Uri
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());
			Uri newUri = getContentResolver().insert(uri, values);
			// The media store may refuse the row; then there is nothing to set.
			if (newUri == null) {
				Toast.makeText(ToneDetailActivity.this, R.string.savefail, 100).show();
				return;
			}
			Log.i("newUri", newUri.getPath());
			// 通过RingtoneManager类去设置响铃
			if (which == 0) {
				RingtoneManager.setActualDefaultRingtoneUri(
						ToneDetailActivity.this, RingtoneManager.TYPE_RINGTONE,
						newUri);
				Toast.makeText(ToneDetailActivity.this, R.string.settone,
						100).show();
			} else if (which == 1) {
				RingtoneManager.setActualDefaultRingtoneUri(
						ToneDetailActivity.this,
						RingtoneManager.TYPE_NOTIFICATION, newUri);
				Toast.makeText(ToneDetailActivity.this, R.string.setnotifitone,
						100).show();
			} else if (which == 2) {
				RingtoneManager.setActualDefaultRingtoneUri(
						ToneDetailActivity.this, RingtoneManager.TYPE_ALARM,
						newUri);
				Toast.makeText(ToneDetailActivity.this, R.string.setalarmtone,
						100).show();
			} else if (which == 3) {
				Toast.makeText(ToneDetailActivity.this, R.string.setmusictone,
						100).show();
			}
		} else {
			// On success down_file itself sends SETTING, so this thread sends only FAILED.
			new Thread() {
				@Override
				public void run() {
					try {
						down_file(tonePath, savePath, fileToneStr, which);
					} catch (IOException e) {
						e.printStackTrace();
						setToneHandler.sendEmptyMessage(FAILED);
					}
				}
			}.start();
		}
	}

	/**
	 * Runs on a worker thread and streams url into path/filename in 1024-byte reads, through
	 * filename.part, which takes the name only once complete. Progress goes to setToneHandler as
	 * DOWNLOADING messages, and SETTING is sent after the last read with which in arg1. A
	 * non-positive Content-Length aborts with an IOException before the output file is opened.
	 */
	public void down_file(String url, String path, String filename, int which)
			throws IOException {
		// 下载函数
		// 网址和本地存储路径
		File target = resolveInside(path, filename);
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		fileSize = conn.getContentLength();// 根据响应获取文件大小
		if (fileSize <= 0) {
			is.close();
			throw new IOException("无法获知文件大小 ");
		}
		if (is == null)
			throw new RuntimeException("stream is null");
		File part = new File(target.getPath() + ".part");
		FileOutputStream fos = new FileOutputStream(part);
		// 把数据存入路径+文件名
		byte buf[] = new byte[1024];
		downLoadFileSize = 0;
		// The first DOWNLOADING message shows the bar at 0% before any data arrives.
		sendMsg(DOWNLOADING, which);
		try {
			do {
				// 循环读取
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;
				// One message per read: a 300000-byte file sends at least 293 of them, as each
				// read returns at most 1024 bytes.
				sendMsg(DOWNLOADING, which);
				// 更新进度条
			} while (true);
		} finally {
			try {
				fos.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
			try {
				is.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
		}
		// If Content-Length is 50000 and the stream ends at 48000, this throws and the target name
		// is never created.
		if (downLoadFileSize < fileSize || !part.renameTo(target)) {
			throw new IOException("incomplete download: " + part);
		}
		sendMsg(SETTING, which);

	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the target must lie strictly below dir, so
	 * "../x.mp3", which resolves to the parent folder, is rejected.
	 */
	private static File resolveInside(String base, String name)
			throws IOException {
		File dir = new File(base).getCanonicalFile();
		File target = new File(dir, name).getCanonicalFile();
		if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Codes for setToneHandler; DOWNLOADING and SETTING carry which in arg1 through sendMsg.
	 */
	private final int DOWNLOADING = 0;
	private final int SETTING = 1;
	private final int FAILED = 2;
	private final int DOWNLOADED = 3;
	/**
	 * Created as a field initializer on the main thread, so setMyRingtone, called from SETTING,
	 * runs on the main thread after a worker-thread download.
	 */
	private Handler setToneHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case DOWNLOADING:// 表示下载中
					mDownloadBar.setVisibility(View.VISIBLE);
					mDownloadBar.setMax(fileSize);
					mDownloadBar.setProgress(downLoadFileSize);
					Log.i("downLoadFileSize", downLoadFileSize+"fileSize"+fileSize);
					// For 51200 of 204800 bytes: 5120000 / 204800 = 25%. fileSize is above 0
					// whenever this runs, as down_file throws before sending otherwise, and the
					// int product stays in range for files up to 21474836 bytes.
					int percent = (downLoadFileSize * 100)
							/ fileSize;
					DownloadText.setText(String.valueOf(percent) + "%");
					break;

				case SETTING:// 表示下载完成，可以设置铃声了。
					// arg1 is the which from down_file; -1 on the save path.
					setMyRingtone(msg.arg1);
					DownloadText.setVisibility(View.INVISIBLE);
					mDownloadBar.setVisibility(View.INVISIBLE);
					break;
				case FAILED:
					DownloadText.setVisibility(View.INVISIBLE);
					mDownloadBar.setVisibility(View.INVISIBLE);
					Toast.makeText(ToneDetailActivity.this, R.string.savefail,
							100).show();
					break;
				case DOWNLOADED:
					Toast.makeText(ToneDetailActivity.this, R.string.saveok,
							100).show();
					break;
				}
			}
		}

	};

	// 向UI主线程发送消息
	private void sendMsg(int flag, int which) {
		// Can be called from the download thread, as sendMessage queues the message on
		// setToneHandler's looper.
		Message msg = new Message();
		msg.what = flag;
		msg.arg1 = which;
		setToneHandler.sendMessage(msg);
	}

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
		default:
			break;
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar's Up arrow behaves like Back, and so also pauses the tone.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
}
