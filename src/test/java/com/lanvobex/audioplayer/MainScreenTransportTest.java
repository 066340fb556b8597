package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's transport: its play/pause button toggles the playing track through the player's public API. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenTransportTest extends PlayerServiceHarness {
	/** The transport shows: no visualizer mode (a static setting) left over it by an earlier test */
	@org.junit.Before
	public void leaveTheVisualizerMode() {
		com.lanvobex.widget.player.UITypedPrefs.vis_mode = 0;
	}

	/** The main screen, launched while a library track plays */
	private MainActivity launchWhilePlaying() throws Exception {
		startService();
		return launchMain(libraryTrack());
	}

	@Test
	public void theShuffleAndRepeatButtonsStepThroughThePlayersModes() throws Exception {
		MainActivity main = launchWhilePlaying();
		for(int mode : new int[] {1, 2}) {
			MainScreenJobsTest.tap(main.findViewById(R.id.shuffle_button));
			command(startedService(API_COMMAND));
			waitFor(() -> core.getCrossfadeHelper().queue.getShuffleMode() == mode);
		}
		for(int mode : new int[] {5, 3}) {
			MainScreenJobsTest.tap(main.findViewById(R.id.repeat_button));
			command(startedService(API_COMMAND));
			waitFor(() -> core.getCrossfadeHelper().queue.getRepeatMode() == mode);
		}
	}

	@Test
	public void theNextAndPreviousButtonsSkipThroughTheFolder() throws Exception {
		startService();
		MainActivity main = launchMain(libraryAlbums());
		MainScreenJobsTest.tap(main.findViewById(R.id.btn_next));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
		MainScreenJobsTest.tap(main.findViewById(R.id.btn_prev));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Harbour Lights.mp3"));
	}

	@Test
	public void aTapOnTheRatingBarsFourthStarRatesThePlayingTrack() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		android.view.View bar = main.findViewById(R.id.rating_bar);
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f, y = bar.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		command(startedService(API_COMMAND));
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		Looper data = ((unnamed.ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper();
		waitFor(() -> {
			shadowOf(data).idle();
			try (android.database.Cursor c = db.rawQuery("SELECT rating FROM folder_files WHERE _id = 7", null)) {
				return c.moveToFirst() && c.getInt(0) == 4;
			}
		});
	}

	@Test
	public void theRatingBarShowsEachPlayingTracksStoredRating() throws Exception {
		startService();
		Uri tracks = libraryAlbums();
		((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase().execSQL("UPDATE folder_files SET rating=_id-3");
		MainActivity main = launchMain(tracks);
		android.widget.RatingBar bar = main.findViewById(R.id.rating_bar);
		assertEquals(4f, bar.getRating(), 0f);
		tapNext(main, "/Low Tide.mp3");
		assertEquals(5f, bar.getRating(), 0f);
	}

	/** A finger's tap on the next button, through the window's root at its place; the player takes its command */
	private void tapNext(MainActivity main, String nextPath) {
		android.view.View next = main.findViewById(R.id.btn_next);
		int[] at = new int[2];
		next.getLocationInWindow(at);
		float x = at[0] + next.getWidth() / 2f, y = at[1] + next.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		main.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		main.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith(nextPath));
	}

	@Test
	public void theElapsedTimeAdvancesWhileATrackPlaysAndStartsAgainOnTheNext() throws Exception {
		startService();
		MainActivity main = launchMain(libraryAlbums());
		android.widget.TextView elapsed = main.findViewById(R.id.player_current_time);
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 4800);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals("0:0" + (core.getForegroundHelper().getPosition(null) + 100) / 1000, elapsed.getText().toString());
		tapNext(main, "/Low Tide.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals("0:00", elapsed.getText().toString());
	}

	@Test
	public void theElapsedTimeRunsWhenPlayStartsTheTrackAgainAtTheListsEnd() throws Exception {
		startService();
		MainActivity main = launchMain(libraryAlbums());
		tapNext(main, "/Low Tide.mp3");
		playOnUntil(() -> core.getPlayerState() == 0);
		MainScreenJobsTest.tap(main.findViewById(R.id.play_pause));
		command(startedService(API_COMMAND));
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 1000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals("0:01", ((android.widget.TextView) main.findViewById(R.id.player_current_time)).getText().toString());
	}

	@Test
	public void aTapOnTheSeekBarSeeksATrackStartedAfterTheScreenOpened() throws Exception {
		startService();
		MainActivity main = launchMain(null);
		play(libraryTrack());
		shadowOf(Looper.getMainLooper()).idle();
		android.view.ViewGroup seek = main.findViewById(R.id.seekbar);
		android.view.View bar = seek.getChildAt(0).findViewById(R.id.player_seekbar);
		float x = bar.getLeft() + bar.getWidth() * 0.75f, y = bar.getTop() + bar.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getForegroundHelper().getPosition(null) > 20000); // about 3/4 of the 30 s track
	}

	@Test
	public void thePlayingListsTrackRowsReadLightOnDark() throws Exception {
		MainActivity main = launchWhilePlaying();
		// The nav bar's files opens the files page, where the playing track is
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_files));
		com.lanvobex.audioplayer.list.ListWidget list = main.findViewById(R.id.bus_library);
		Looper data = ((unnamed.ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper();
		waitFor(() -> {
			shadowOf(data).idle();
			return list.getChildCount() > 0;
		});
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		MainScreenJobsTest.draw(main, new java.io.File("target/main-playing.png"));
		assertEquals(true, MainScreenJobsTest.brightest(((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0)) > 0xC0);
	}

	@Test
	public void theNavBarsVisualizerButtonShowsTheVisualizerWhileATrackPlays() throws Exception {
		MainActivity main = launchWhilePlaying();
		android.view.View vis = main.findViewById(R.id.vis_mode_visualizer_milk);
		assertEquals(android.view.View.GONE, vis.getVisibility());
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_waterfall));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		MainScreenJobsTest.draw(main, new java.io.File("target/main-visualizer.png"));
		assertEquals(android.view.View.VISIBLE, vis.getVisibility());
		assertEquals(main.getWindow().getDecorView().getHeight() > 0, vis.getHeight() > main.findViewById(R.id.navbar).getHeight());
	}

	@Test
	public void thePlayPauseButtonPausesAndResumesThePlayingTrack() throws Exception {
		MainActivity main = launchWhilePlaying();
		MainScreenJobsTest.tap(main.findViewById(R.id.play_pause));
		Intent toggle = startedService(API_COMMAND);
		assertEquals(1, toggle.getIntExtra("cmd", 0));
		command(toggle);
		waitFor(() -> core.getPlayerState() != 1);

		MainScreenJobsTest.tap(main.findViewById(R.id.play_pause));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 1);
	}
}
