package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.dialogs.SelectAlbumArtActivity;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanFiles;
import com.lanvobex.widget.player.list.AAImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/** Albums -> an album by a finger from the launched main screen: its rows show an art file picked for it, and mark the track played from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayingRowAndArtTest extends PlayerServiceHarness {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private MainActivity main;
	private ListWidget list;

	/** An album without art: a track row's selection menu -> Album art -> Load from disk, a blue picture picked; the album's rows show it once the user is back on them, and after the album is reopened */
	@Test
	public void aPickedArtFileShowsOnTheAlbumsRows() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File days = new File(tmp.newFolder("Music"), "Days");
		days.mkdir();
		ScanFiles.mp3(new File(days, "01 Harbour.mp3"), "TIT2", "Harbour", "TPE1", "Ann", "TALB", "Days", "TRCK", "1");
		ScanFiles.mp3(new File(days, "02 Lighthouse.mp3"), "TIT2", "Lighthouse", "TPE1", "Ann", "TALB", "Days", "TRCK", "2");
		TypedPrefs.folders = days.getParent();
		ScanFiles.run(app, new Intent(app, com.lanvobex.audioplayer.scanner.ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS")
				.putExtra("cause", "test").putExtra("onlyIfEmpty", false));
		app.getSystemService("DataCmdExecutor"); // as the player service creates it
		open(RestLibrary.get(app).albums.getContentUri());
		tap(row("Days"));
		assertTrue(!showsBlue(row("Harbour")));

		MainScreenJobsTest.longPress(row("Harbour"));
		idle();
		MainScreenJobsTest.tap(ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Album art"));
		Intent started = null;
		for (int i = 0; i < 100 && (started == null || !started.getComponent().getClassName().equals(SelectAlbumArtActivity.class.getName())); i++) {
			idle();
			started = shadowOf(app).getNextStartedActivity();
		}
		SelectAlbumArtActivity picker = Robolectric.buildActivity(SelectAlbumArtActivity.class, started).setup().get();
		idle();
		ScreenLayoutsTest.layOut(picker);
		ScreenLayoutsTest.tap(picker.findViewById(R.id.select_ok));
		File jpeg = tmp.newFile("picked.jpg");
		Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		blue.eraseColor(0xFF2040E0);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle();
		}

		picker.onBackPressed();
		main.onBackPressed(); // Back ends the selection
		for (int i = 0; i < 30; i++) idle();
		assertTrue(showsBlue(row("Harbour")));
		assertTrue(showsBlue(row("Lighthouse")));

		main.onBackPressed(); // and reopened from Albums
		for (int i = 0; i < 30; i++) idle();
		tap(row("Days"));
		assertTrue(showsBlue(row("Harbour")));
	}

	/** Albums -> Paper Boats -> Low Tide by a finger: the track plays, and its row (it alone) is marked, drawn apart from the other with its white title */
	@Test
	public void theRowPlayedFromAnAlbumPageIsMarkedThere() throws Exception {
		startService();
		libraryAlbums();
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).albums.getContentUri());
		tap(row("Paper Boats"));
		tap(row("Low Tide"));
		waitFor(() -> core.getPlayerState() == 1 && core.getCrossfadeHelper().getCurrentTrack().id == 8);
		settle();
		idle();

		View playing = row("Low Tide"), other = row("Harbour Lights");
		assertTrue(playing.isActivated());
		assertTrue(!other.isActivated());
		int marked = backdrop(playing), plain = backdrop(other);
		assertTrue(Integer.toHexString(marked) + " " + Integer.toHexString(plain), marked != plain);
		assertTrue(Integer.toHexString(marked), Color.red(marked) + Color.green(marked) + Color.blue(marked) < 300); // white text stays readable on it
		assertEquals(255, MainScreenJobsTest.brightest(((ViewGroup) playing).getChildAt(0)));
		MainScreenJobsTest.draw(main, new File("target/album-playing.png"));
	}

	/** The colour that the row draws between its art and its title, on the list's dark ground */
	private static int backdrop(View row) {
		Bitmap b = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		row.draw(new Canvas(b));
		return b.getPixel((int) (52 * row.getResources().getDisplayMetrics().density), row.getHeight() - 2);
	}

	/** Whether the row's art, once the art loader has delivered it, is the blue picture */
	private boolean showsBlue(View row) throws InterruptedException {
		AAImageView art = row.findViewById(R.id.res_7f0d0014);
		for (int i = 0; i < 50 && (art.getBitmap() == null || art.getBitmap().getWidth() != 64); i++) {
			Thread.sleep(20);
			idle();
		}
		Bitmap b = art.getBitmap();
		if (b == null) return false;
		int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.blue(px) > 200 && Color.red(px) < 80;
	}

	/** The main screen launched on uri's page, until its rows show */
	private void open(Uri uri) {
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", uri, RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		list = main.findViewById(R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) idle();
		idle();
	}

	private View row(String title) {
		for (int i = 0; i < list.getChildCount(); i++) if (title.equals(LibraryRowsTest.title(list.getChildAt(i)))) return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	/** A finger's tap on the row, then the page it opens or the play it starts settles */
	private void tap(View row) {
		MainScreenJobsTest.tap(row);
		for (int i = 0; i < 30; i++) idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		shadowOf(((ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}
}
