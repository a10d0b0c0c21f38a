package com.solterix.waterfall.newa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;

import com.solterix.waterfall.newa.bitmapfun.ui.ToneDetailActivity;
import com.solterix.waterfall.newa.bitmapfun.ui.ToneListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class RingtoneTest extends HostTestBase {

	private static final String BELLS = "http://wallpaper-server.example:8080/walltone/files/ringtone/201-Bells/";

	@Test
	public void categoryTonesAreListedPlayedSavedSetAndShared() throws Exception {
		MainActivity main = launchMain();
		main.findViewById(R.id.title3).performClick();
		shadowOf((AdapterView<?>) main.findViewById(R.id.categorytone)).performItemClick(0);
		ToneListActivity list = follow(main, ToneListActivity.class);
		AdapterView<?> tones = (AdapterView<?>) list.findViewById(R.id.ListView);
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
		assertEquals(DataSource.toDataSource(BELLS + "Chime.mp3"), shadowOf(player).getDataSource());

		detail.findViewById(R.id.savetone).performClick();
		File chime = new File(saveDir(), "Chime.mp3");
		byte[] served = Files.readAllBytes(new File("stubs/data/ringtone/201-Bells/Chime.mp3").toPath());
		waitFor("the download", () -> chime.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(chime.toPath()));

		// The next tone is not saved yet: setting it downloads it first.
		detail.findViewById(R.id.nexttone).performClick();
		detail.findViewById(R.id.setsong).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(detail,
				RingtoneManager.TYPE_RINGTONE) != null);
		ContentValues row = mediaStore.rows.get(mediaStore.rows.size() - 1);
		assertEquals(new File(saveDir(), "Gong.mp3").getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(detail, RingtoneManager.TYPE_RINGTONE);
		assertEquals(mediaStore.rows.size(), Integer.parseInt(ringtone.getLastPathSegment()));

		detail.findViewById(R.id.sharetone).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(detail.getString(R.string.sharesubtone), share.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
