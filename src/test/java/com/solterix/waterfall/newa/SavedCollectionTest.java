package com.solterix.waterfall.newa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class SavedCollectionTest extends HostTestBase {

	private static File copy(String from, String to) throws Exception {
		File target = new File(saveDir(), to);
		target.getParentFile().mkdirs();
		Files.copy(new File("stubs/data", from).toPath(), target.toPath());
		return target;
	}

	private static Intent tab(DemoActivity demo, String tag) {
		return shadowOf(shadowOf(demo.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	@Test
	public void savedWallpapersAndTonesAreShownSetPlayedAndDeleted() throws Exception {
		copy("wallpaper/101-Nature/forest.png", "net/forest.png");
		File night = copy("wallpaper/102-City/night.png", "local/night.png");
		copy("ringtone/201-Bells/Chime.mp3", "Chime.mp3");
		copy("ringtone/202-Birds/Wren.mp3", "Wren.mp3");

		DemoActivity.currentpage = 1;
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		assertEquals(1, demo.getTabHost().getCurrentTab());

		AActivity papers = Robolectric.buildActivity(AActivity.class, tab(demo, "paper")).setup().get();
		AdapterView<?> grid = (AdapterView<?>) papers.findViewById(R.id.gridViewpaper);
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
		assertEquals(0xff6a1b9a, set.getPixel(0, 0));
		paper.findViewById(R.id.pagerdelete).performClick();
		assertFalse(night.exists());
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
		File tapped = new File(tone.getIntent().getStringExtra("localname"));
		assertTrue(tapped.isFile());
		tone.findViewById(R.id.savetone).performClick();
		assertFalse(tapped.exists());
		assertEquals(1, DemoActivity.currentpage);
	}

	@Test
	public void nothingIsListedWhenNothingIsSavedOrStorageIsNotMounted() throws Exception {
		AActivity empty = Robolectric.buildActivity(AActivity.class).setup().get();
		assertEquals(0, ((AdapterView<?>) empty.findViewById(R.id.gridViewpaper)).getAdapter().getCount());
		assertEquals(empty.getString(R.string.store), ShadowToast.getTextOfLatestToast());

		copy("wallpaper/101-Nature/forest.png", "net/forest.png");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AActivity unmounted = Robolectric.buildActivity(AActivity.class).setup().get();
		assertEquals(0, ((AdapterView<?>) unmounted.findViewById(R.id.gridViewpaper)).getAdapter().getCount());
	}
}
