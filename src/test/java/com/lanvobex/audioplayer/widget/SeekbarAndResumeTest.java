package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The player panel's seek bar as the main screen draws it while a track plays, and the position it shows after a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeekbarAndResumeTest extends PlayerServiceHarness {
	@org.junit.Before
	public void leaveTheVisualizerMode() {
		com.lanvobex.widget.player.UITypedPrefs.vis_mode = 0;
	}

	@org.junit.After
	public void noRestorePos() {
		com.lanvobex.audioplayer.preference.TypedPrefs.restore_pos = false;
	}

	@Test
	public void theSeekBarDrawsItsProgressAndThumbFollowingPlayback() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack()); // 30 s
		SeekBar bar = main.findViewById(R.id.player_seekbar);
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 6000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int early = thumbAt(bar);
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 18000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int late = thumbAt(bar);
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(main, new java.io.File("target/main-seekbar.png"));
		int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		assertEquals(bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax(), late, track / 20);
		assertTrue(early + " -> " + late, late - early > track / 4);
	}

	/** With restore_pos, the player started again holds the track where it was left: the panel shows that place, where Play resumes */
	@Test
	public void afterARestartThePanelShowsTheResumedPosition() throws Exception {
		com.lanvobex.audioplayer.preference.TypedPrefs.restore_pos = true;
		startService();
		play(libraryTrack()); // 30 s
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 12700);
		stopService();

		startService();
		MainActivity main = launchMain(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int held = core.getForegroundHelper().getPosition(null);
		assertTrue(String.valueOf(held), held >= 12000);
		assertEquals("0:" + (held + 100) / 200 / 5, ((android.widget.TextView) main.findViewById(R.id.player_current_time)).getText().toString());
		assertEquals((held + 100) / 200, ((SeekBar) main.findViewById(R.id.player_seekbar)).getProgress());
	}

	/** A finger's long press on the playlists page's row, then the selection menu's Delete: the question says what goes */
	@Test
	public void theDeleteQuestionSaysWhatGoes() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		((unnamed.DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase().execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (5, 'Evening', 1)");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending();
		android.content.Intent open = new android.content.Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", unnamed.RestLibrary.get(app).playlists.getContentUri(), app, MainActivity.class);
		MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, open).setup().get();
		android.view.ViewGroup list = main.findViewById(R.id.bus_library);
		Looper data = ((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper();
		for (int i = 0; i < 20 || list.getChildCount() == 0 && i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(data).idle();
		}
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.press(list.getChildAt(0), 1000);
		shadowOf(Looper.getMainLooper()).idle();
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.tap(com.lanvobex.audioplayer.list.ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Delete"));
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Activity question = org.robolectric.Robolectric.buildActivity(com.lanvobex.widget.AlertDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		android.view.View title = question.findViewById(R.id.title);
		assertEquals("Delete item", String.valueOf(title instanceof android.widget.TextView ? ((android.widget.TextView) title).getText() : ((com.lanvobex.widget.FastTextView) title).getText()));
		assertEquals("The selected playlist will be deleted.", ((android.widget.TextView) question.findViewById(R.id.message)).getText().toString());
	}

	/** Where the bar's drawn thumb stands: the column of the most drawn pixels; the played track left of it is drawn unlike the rest */
	private static int thumbAt(SeekBar bar) {
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		int blank = b.getPixel(0, 0), most = 0, at = 0, y = b.getHeight() / 2;
		for (int x = 0; x < b.getWidth(); x++) {
			int drawn = 0;
			for (int row = 0; row < b.getHeight(); row++) if (b.getPixel(x, row) != blank) drawn++;
			if (drawn > most) {
				most = drawn;
				at = x;
			}
		}
		int played = b.getPixel((bar.getPaddingLeft() + at) / 2, y), unplayed = b.getPixel((at + bar.getWidth() - bar.getPaddingRight()) / 2, y);
		assertTrue(Integer.toHexString(played) + " " + Integer.toHexString(unplayed), played != unplayed && played != blank);
		return at;
	}
}
