/*
 * Tests the tone screens against the server behind BELLS and against raw sockets. A category click
 * on MainActivity loads that category's tone names and URLs into Constants, and ToneDetailActivity
 * plays, saves, sets and shares the tone at its position. openTone skips the list and builds
 * ToneDetailActivity straight from those Constants and an Intent. The player is read from the
 * activity's mediaPlayer field by reflection. holdSource and ShadowMediaPlayer.addException decide
 * how setDataSource behaves for given URLs, so prepares can be refused, delayed or made to
 * overlap.
 */
package com.solterix.waterfall.newa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.solterix.waterfall.newa.bitmapfun.ui.ToneDetailActivity;
import com.solterix.waterfall.newa.bitmapfun.ui.ToneListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class RingtoneTest extends HostTestBase {

	/**
	 * Each tone's URL is this base plus the tone's name and .mp3, for example BELLS + "Gong.mp3".
	 */
	private static final String BELLS = "http://wallpaper-server.example:8080/walltone/files/ringtone/201-Bells/";

	@Test
	public void categoryTonesAreListedPlayedSavedSetAndShared() throws Exception {
		MainActivity main = launchMain();
		main.findViewById(R.id.title3).performClick();
		shadowOf((AdapterView<?>) main.findViewById(R.id.categorytone)).performItemClick(0);
		ToneListActivity list = follow(main, ToneListActivity.class);
		AdapterView<?> tones = (AdapterView<?>) list.findViewById(R.id.ListView);
		// The list's adapter exists only after the category's tones are fetched, which also fills
		// mNowOneCateToneName and mNowOneCateTonePath.
		waitFor("the category's tones", () -> tones.getAdapter() != null);
		assertArrayEquals(new String[] { "Chime", "Gong" }, Constants.mNowOneCateToneName);
		assertEquals(BELLS + "Gong.mp3", Constants.mNowOneCateTonePath[1]);

		shadowOf(tones).performItemClick(0);
		ToneDetailActivity detail = follow(list, ToneDetailActivity.class);
		waitFor("the tone to play", () -> {
			MediaPlayer player = ReflectionHelpers.getField(detail, "mediaPlayer");
			return player != null && player.isPlaying();
		});
		MediaPlayer player = ReflectionHelpers.getField(detail, "mediaPlayer");
		// Row 0 must play Chime, the first name in the list.
		assertEquals(DataSource.toDataSource(BELLS + "Chime.mp3"), shadowOf(player).getDataSource());

		detail.findViewById(R.id.savetone).performClick();
		File chime = new File(saveDir(), "Chime.mp3");
		// The saved file must match, byte for byte, what the server sends from stubs/data for this
		// tone.
		byte[] served = Files.readAllBytes(new File("stubs/data/ringtone/201-Bells/Chime.mp3").toPath());
		// Waiting until the lengths are equal keeps the byte comparison from reading a file that
		// is still being written.
		waitFor("the download", () -> chime.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(chime.toPath()));

		// The next tone is not saved yet: setting it downloads it first.
		detail.findViewById(R.id.nexttone).performClick();
		detail.findViewById(R.id.setsong).performClick();
		// Item 0 of the set dialog must make the tone the default ringtone, as the IS_RINGTONE and
		// TYPE_RINGTONE checks below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(detail,
				RingtoneManager.TYPE_RINGTONE) != null);
		// The last row inserted into the media store must point at the downloaded Gong file and be
		// marked as a ringtone.
		ContentValues row = mediaStore.rows.get(mediaStore.rows.size() - 1);
		assertEquals(new File(saveDir(), "Gong.mp3").getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(detail, RingtoneManager.TYPE_RINGTONE);
		// The assert expects the default ringtone Uri's last path segment to equal the number of
		// rows in the media store.
		assertEquals(mediaStore.rows.size(), Integer.parseInt(ringtone.getLastPathSegment()));

		detail.findViewById(R.id.sharetone).performClick();
		// Share starts a chooser; the actual share Intent is read from its EXTRA_INTENT.
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(detail.getString(R.string.sharesubtone), share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	private static ActivityController<ToneDetailActivity> openTone(String[] names, String[] paths, int index) {
		Constants.mNowOneCateToneName = names;
		Constants.mNowOneCateTonePath = paths;
		// AtPosition is passed one above the array index, so openTone(..., 0) opens names[0], as
		// the next test relies on.
		return Robolectric.buildActivity(ToneDetailActivity.class,
				new Intent().putExtra("AtPosition", index + 1).putExtra("cateName", "Bells")).setup();
	}

	@Test
	public void onlyTheLastChosenTonePlaysAndItStopsWithTheScreen() throws Exception {
		// The first tone's source is refused, the second is slow to prepare.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BELLS + "Bad.mp3"), new IllegalArgumentException());
		// Chime's setDataSource blocks until slow is counted down, so its player is still
		// preparing when a later tone is chosen.
		CountDownLatch slow = holdSource(BELLS + "Chime.mp3");
		ActivityController<ToneDetailActivity> controller = openTone(new String[] { "Bad", "Chime", "Gong" },
				new String[] { BELLS + "Bad.mp3", BELLS + "Chime.mp3", BELLS + "Gong.mp3" }, 0);
		ToneDetailActivity detail = controller.get();
		// Moves from the refused Bad tone to Chime, which now hangs in setDataSource.
		detail.findViewById(R.id.nexttone).performClick();

		// Play and the seek bar wait for the tone.
		detail.findViewById(R.id.play).performClick();
		detail.findViewById(R.id.play).performClick();
		SeekBar bar = (SeekBar) detail.findViewById(R.id.songProgressBar);
		// Play clicks and a user seek before any player is ready must not throw on any thread, or
		// tearDownHost fails the test.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);

		// Gong is chosen while Chime is still held, so two prepares overlap.
		detail.findViewById(R.id.nexttone).performClick();
		waitFor("the third tone", () -> {
			MediaPlayer player = ReflectionHelpers.getField(detail, "mediaPlayer");
			return player != null && player.isPlaying();
		});
		MediaPlayer gong = ReflectionHelpers.getField(detail, "mediaPlayer");
		// Chime is released only now. After its prepare ends and the looper idles, mediaPlayer
		// must still be Gong's player, so the late result is dropped.
		slow.countDown();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(gong, ReflectionHelpers.getField(detail, "mediaPlayer"));
		assertEquals(DataSource.toDataSource(BELLS + "Gong.mp3"), shadowOf(gong).getDataSource());

		controller.pause().stop().destroy();
		// Closing the screen without Back must release the player, which the shadow reports as
		// END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(gong).getState());
	}

	@Test
	public void aDownloadWithoutLengthOrBrokenOffIsNotSaved() throws Exception {
		byte[] mp3 = Files.readAllBytes(new File("stubs/data/ringtone/201-Bells/Chime.mp3").toPath());
		AtomicInteger cuts = new AtomicInteger();
		// Unsized answers have no Content-Length. Cut answers declare the full length, but only
		// the first one sends half the bytes; later ones send the whole file.
		ServerSocket tones = serveRaw(0, request -> {
			boolean cut = request.contains("Cut") && cuts.getAndIncrement() == 0;
			String head = "HTTP/1.1 200 OK\r\nConnection: close\r\n"
					+ (request.contains("Cut") ? "Content-Length: " + mp3.length + "\r\n" : "") + "\r\n";
			byte[] body = cut ? Arrays.copyOf(mp3, mp3.length / 2) : mp3;
			// head.length() serves as a byte count here, which holds because the header is plain
			// ASCII.
			byte[] answer = Arrays.copyOf(head.getBytes(), head.length() + body.length);
			System.arraycopy(body, 0, answer, head.length(), body.length);
			return answer;
		});
		// Port 0 let the system choose a free port; it is read back from the bound socket.
		String base = "http://127.0.0.1:" + tones.getLocalPort() + "/";
		ToneDetailActivity detail = openTone(new String[] { "Unsized", "Cut" },
				new String[] { base + "Unsized.mp3", base + "Cut.mp3" }, 0).get();
		String failed = detail.getString(R.string.savefail);
		try {
			detail.findViewById(R.id.savetone).performClick();
			waitFor("the unsized download to fail", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(saveDir(), "Unsized.mp3").exists());

			detail.findViewById(R.id.nexttone).performClick();
			// Clearing the toasts keeps the next wait from matching the earlier savefail toast.
			ShadowToast.reset();
			File cut = new File(saveDir(), "Cut.mp3");
			detail.findViewById(R.id.savetone).performClick();
			waitFor("the broken download to fail", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
			// A body shorter than its Content-Length must leave no partial file behind.
			assertFalse(cut.exists());
			detail.findViewById(R.id.savetone).performClick();
			// The second request for Cut gets the whole body, so this save must now complete.
			waitFor("the whole download", () -> cut.length() == mp3.length);
		} finally {
			// Closing the socket makes accept throw, which ends the serving thread.
			tones.close();
		}
	}
}
