package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's transport: its play/pause button toggles the playing track through the player's public API. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenTransportTest extends PlayerServiceHarness {
	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** The main screen, launched while a library track plays */
	private MainActivity launchWhilePlaying() throws Exception {
		startService();
		return launch(libraryTrack());
	}

	/** The main screen, launched while track plays */
	private MainActivity launch(Uri track) {
		play(track);
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void theShuffleAndRepeatButtonsSetThePlayersModes() throws Exception {
		MainActivity main = launchWhilePlaying();
		main.findViewById(R.id.shuffle_button).performClick();
		waitFor(() -> core.getCrossfadeHelper().queue.getShuffleMode() == 1);
		main.findViewById(R.id.repeat_button).performClick();
		waitFor(() -> core.getCrossfadeHelper().queue.getRepeatMode() == 1);
	}

	@Test
	public void theNextAndPreviousButtonsSkipThroughTheFolder() throws Exception {
		startService();
		MainActivity main = launch(libraryAlbums());
		main.findViewById(R.id.btn_next).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
		main.findViewById(R.id.btn_prev).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Harbour Lights.mp3"));
	}

	@Test
	public void aTapOnTheRatingBarsFourthStarRatesThePlayingTrack() throws Exception {
		startService();
		MainActivity main = launch(libraryTrack());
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
	public void theRatingBarShowsThePlayingTracksStoredRating() throws Exception {
		startService();
		Uri track = libraryTrack();
		((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase().execSQL("UPDATE folder_files SET rating=4");
		android.widget.RatingBar bar = launch(track).findViewById(R.id.rating_bar);
		assertEquals(4f, bar.getRating(), 0f);
	}

	@Test
	public void aTapOnTheSeekBarSeeksThePlayingTrack() throws Exception {
		MainActivity main = launchWhilePlaying();
		android.view.ViewGroup seek = main.findViewById(R.id.seekbar);
		android.view.View bar = seek.getChildAt(0).findViewById(R.id.player_seekbar);
		float x = bar.getLeft() + bar.getWidth() * 0.5f, y = bar.getTop() + bar.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getForegroundHelper().getPosition(null) > 12000); // about half of the 30 s track
	}

	@Test
	public void thePlayPauseButtonPausesAndResumesThePlayingTrack() throws Exception {
		MainActivity main = launchWhilePlaying();
		MainScreenJobsTest.draw(main, new java.io.File("target/main-playing.png"));
		main.findViewById(R.id.play_pause).performClick();
		Intent toggle = startedService(API_COMMAND);
		assertEquals(1, toggle.getIntExtra("cmd", 0));
		command(toggle);
		waitFor(() -> core.getPlayerState() != 1);

		main.findViewById(R.id.play_pause).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 1);
	}
}
