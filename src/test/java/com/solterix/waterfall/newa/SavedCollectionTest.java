/*
 * Covers the saved collection. Files copied from stubs/data into the save folder are what
 * AActivity lists for wallpapers and BActivity lists for tones, and DemoActivity hosts the two as
 * tabs tagged paper and tone. Tab activities are built from the Intent each tab spec holds, and
 * detail screens are reached with follow. DemoActivity.currentpage is static state: it picks the
 * tab DemoActivity opens on, and the asserts show that deleting a wallpaper sets it to 0 and
 * deleting a tone sets it to 1. The last test drives SaveToneDetailActivity through overlapping
 * prepares, a media store that refuses rows, and closing.
 */
package com.solterix.waterfall.newa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import standin.MediaStoreProvider;

public class SavedCollectionTest extends HostTestBase {

	/**
	 * Creates parent folders, then copies the sample. Files.copy throws if the target already
	 * exists, so each path is copied once per test.
	 */
	private static File copy(String from, String to) throws Exception {
		File target = new File(saveDir(), to);
		target.getParentFile().mkdirs();
		Files.copy(new File("stubs/data", from).toPath(), target.toPath());
		return target;
	}

	private static Intent tab(DemoActivity demo, String tag) {
		// Gives the Intent the tab with this tag would start, so the tab's activity can be built
		// with the same extras the TabHost would use.
		return shadowOf(shadowOf(demo.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	@Test
	public void savedWallpapersAndTonesAreShownSetPlayedAndDeleted() throws Exception {
		copy("wallpaper/101-Nature/forest.png", "net/forest.png");
		File night = copy("wallpaper/102-City/night.png", "local/night.png");
		copy("ringtone/201-Bells/Chime.mp3", "Chime.mp3");
		copy("ringtone/202-Birds/Wren.mp3", "Wren.mp3");

		// currentpage is static and read when DemoActivity is built, so it is set first.
		DemoActivity.currentpage = 1;
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		assertEquals(1, demo.getTabHost().getCurrentTab());

		AActivity papers = Robolectric.buildActivity(AActivity.class, tab(demo, "paper")).setup().get();
		AdapterView<?> grid = (AdapterView<?>) papers.findViewById(R.id.gridViewpaper);
		// Two wallpapers were copied, one under net/ and one under local/, and both must be
		// listed.
		assertEquals(2, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(0);
		SaveDetailActivity paper = follow(papers, SaveDetailActivity.class);
		ViewPager pager = (ViewPager) paper.findViewById(R.id.pager);
		waitFor("the pager", () -> pager.getAdapter() != null);
		paper.findViewById(R.id.pagernext).performClick();
		assertEquals(1, pager.getCurrentItem());
		paper.findViewById(R.id.pagerset).performClick();
		WallpaperManager wallpaper = WallpaperManager.getInstance(paper);
		waitFor("the wallpaper", () -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		Bitmap set = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The pixel must be the colour expected of night.png, so page 1 holds local/night.png, the
		// file that the delete below must remove.
		assertEquals(0xff6a1b9a, set.getPixel(0, 0));
		// Delete must remove the shown file, finish the screen, set currentpage to 0 and start
		// DemoActivity.
		paper.findViewById(R.id.pagerdelete).performClick();
		assertFalse(night.exists());
		assertTrue(paper.isFinishing());
		assertEquals(0, DemoActivity.currentpage);
		assertEquals(DemoActivity.class.getName(),
				shadowOf(paper).getNextStartedActivity().getComponent().getClassName());

		BActivity tones = Robolectric.buildActivity(BActivity.class, tab(demo, "tone")).setup().get();
		AdapterView<?> list = (AdapterView<?>) tones.findViewById(R.id.savetonelist);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		SaveToneDetailActivity tone = follow(tones, SaveToneDetailActivity.class);
		waitFor("the tone to play", () -> {
			MediaPlayer player = ReflectionHelpers.getField(tone, "mediaPlayer");
			return player != null && player.isPlaying();
		});
		// localname carries the path of the tapped tone; the test reads it to know which file the
		// delete must remove.
		File tapped = new File(tone.getIntent().getStringExtra("localname"));
		assertTrue(tapped.isFile());
		// On this screen the savetone button deletes the saved file, and currentpage must then be
		// 1, the tone tab's index.
		tone.findViewById(R.id.savetone).performClick();
		assertFalse(tapped.exists());
		assertEquals(1, DemoActivity.currentpage);
	}

	@Test
	public void nothingIsListedWhenNothingIsSavedOrStorageIsNotMounted() throws Exception {
		// A file where the folder should be: it can't be listed.
		saveDir().getParentFile().mkdirs();
		// A plain file at the folder's path can't be listed as a directory; getTones must then
		// return an empty list.
		saveDir().createNewFile();
		BActivity tones = Robolectric.buildActivity(BActivity.class).setup().get();
		assertTrue(tones.getTones(saveDir().getPath()).isEmpty());
		// With the file deleted the folder is absent, so AActivity lists nothing and shows the
		// store toast.
		saveDir().delete();

		AActivity empty = Robolectric.buildActivity(AActivity.class).setup().get();
		assertEquals(0, ((AdapterView<?>) empty.findViewById(R.id.gridViewpaper)).getAdapter().getCount());
		assertEquals(empty.getString(R.string.store), ShadowToast.getTextOfLatestToast());

		copy("wallpaper/101-Nature/forest.png", "net/forest.png");
		// Even with a wallpaper saved, an unmounted state must leave the grid empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AActivity unmounted = Robolectric.buildActivity(AActivity.class).setup().get();
		assertEquals(0, ((AdapterView<?>) unmounted.findViewById(R.id.gridViewpaper)).getAdapter().getCount());
	}

	private static MediaPlayer player(SaveToneDetailActivity tone) {
		return ReflectionHelpers.getField(tone, "mediaPlayer");
	}

	@Test
	public void savedTonePlayerPlaysOnlyTheLastChosenToneAndStopsWithTheScreen() throws Exception {
		String chime = copy("ringtone/201-Bells/Chime.mp3", "Chime.mp3").getPath();
		String wren = copy("ringtone/202-Birds/Wren.mp3", "Wren.mp3").getPath();
		// localimages holds every saved tone's path, localposition the start index, and localname
		// the tone at that index.
		Intent saved = new Intent().putExtra("localimages", new ArrayList<String>(Arrays.asList(chime, wren)))
				.putExtra("localposition", 0).putExtra("localname", chime);
		CountDownLatch slow = holdSource(chime);
		SaveToneDetailActivity tone = Robolectric.buildActivity(SaveToneDetailActivity.class, saved).setup().get();
		SeekBar bar = (SeekBar) tone.findViewById(R.id.songProgressBar);
		// A seek before any player is ready must not end an app thread.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);

		// Next while the first tone prepares: only the second plays, even once the first is ready.
		tone.findViewById(R.id.nexttone).performClick();
		waitFor("the second tone", () -> player(tone) != null && player(tone).isPlaying());
		MediaPlayer second = player(tone);
		// Chime is released after the second tone already plays. Once its prepare ends and the
		// looper idles, the field must still hold the second player.
		slow.countDown();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(second, player(tone));

		// A media store that refuses the row: no tone is set.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider() {
			@Override
			public Uri insert(Uri uri, android.content.ContentValues values) {
				return null;
			}
		});
		tone.findViewById(R.id.setsong).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With no row inserted, the default ringtone must stay unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(tone, RingtoneManager.TYPE_RINGTONE));

		// Back while the first tone prepares again: nothing plays once it is ready.
		slow = holdSource(chime);
		tone.findViewById(R.id.prevtone).performClick();
		// Back is pressed while Chime is held again. Once it is released and the looper idles,
		// mediaPlayer must be null, so the late prepare starts nothing.
		tone.onBackPressed();
		slow.countDown();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(player(tone));

		// Closed by the system rather than by Back: the tone stops too.
		ActivityController<SaveToneDetailActivity> again = Robolectric.buildActivity(SaveToneDetailActivity.class, saved)
				.setup();
		// The new screen starts Chime with the same Intent. It no longer waits, because the latch
		// installed by the last holdSource was already counted down.
		waitFor("the tone", () -> player(again.get()) != null);
		MediaPlayer playing = player(again.get());
		again.pause().stop().destroy();
		// Pause, stop and destroy without Back must still release the player to END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}
}
