package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.FastTextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's sleep-timer popup, opened by a tap: its slider picks the minutes, start sets the timer and the
 * player pauses when it runs out; stop cancels the timer, close only closes the popup.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SleepTimerPopupTest extends PlayerServiceHarness {
	@After
	public void forgetTheSavedChoice() {
		UITypedPrefs.sleep_seekbar = 0;
		UITypedPrefs.sleep_play_to_end = false;
	}

	/** The main screen, while a ten-minute track plays, with its sleep timer popup opened by a tap */
	private SleepTimerPopupLayout openPopup(MainActivity main) {
		SleepTimerPopupLayout popup = main.findViewById(R.id.sleep_timer);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(popup);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(main, new java.io.File("target/main-sleep-timer.png"));
		assertEquals(1, popup.state);
		assertTrue(popup.findViewById(R.id.start_counting).isShown());
		return popup;
	}

	private void tap(SleepTimerPopupLayout popup, int button) {
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(popup.findViewById(button));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(core.getPlayerThread().getLooper()).idle();
		assertEquals(0, popup.state); // each button closes the popup
	}

	@Test
	public void startSetsTheChosenMinutesAndThePlayerPausesWhenTheyRunOut() throws Exception {
		startService();
		SleepTimerPopupLayout popup = openPopup(launchMain(track("long.mp3", 600)));
		SeekBar slider = popup.findViewById(R.id.rsb);
		assertEquals(8, slider.getMax());
		slider.setProgress(1);
		assertEquals("Sleep timer: 5 minutes", ((FastTextView) popup.findViewById(R.id.sleep_in_label)).getText().toString());

		tap(popup, R.id.start_counting);
		assertTrue(core.getSleepTimer().isRunning);
		assertEquals(1, UITypedPrefs.sleep_seekbar);

		shadowOf(core.getPlayerThread().getLooper()).idleFor(Duration.ofMinutes(4));
		assertEquals(1, core.getPlayerState());
		shadowOf(core.getPlayerThread().getLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(() -> core.getPlayerState() == 2);
		assertFalse(core.getSleepTimer().isRunning);
	}

	@Test
	public void theButtonIsLitWhileTheTimerRunsAndUnlitWhenItRunsOut() throws Exception {
		startService();
		SleepTimerPopupLayout popup = openPopup(launchMain(track("long.mp3", 600)));
		((SeekBar) popup.findViewById(R.id.rsb)).setProgress(1);
		tap(popup, R.id.start_counting);
		assertTrue(popup.isActivated());

		shadowOf(core.getPlayerThread().getLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> !core.getSleepTimer().isRunning);
		assertFalse(popup.isActivated()); // without the popup opened again
	}

	/** With the play-to-end box the player pauses at the track's end, also when the pipeline reaches that end before the timer's pause */
	@Test
	public void playToEndPausesAtTheTracksEndThoughThePipelineEndsItFirst() throws Exception {
		startService();
		SleepTimerPopupLayout popup = openPopup(launchMain(libraryAlbums().buildUpon().appendEncodedPath("7").build()));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(popup.findViewById(R.id.play_to_ned_checkbox));
		tap(popup, R.id.start_counting); // the slider at Off: the timer waits for the end of the 30 s track
		assertTrue(core.getSleepTimer().isRunning);

		// the player's thread held while the clock runs past the track's end, until the pipeline has posted that end
		Looper player = core.getPlayerThread().getLooper();
		shadowOf(player).pause();
		org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		for (int i = 0; i < 2000 && !core.getHandler().hasMessages(6); i++) Thread.sleep(10);
		shadowOf(player).unPause();
		waitFor(() -> core.getCrossfadeHelper().track.id == 8); // the list's next, Low Tide
		settle();
		assertEquals(2, core.getPlayerStateBus().getIntState(R.id.state_player_playing_state));
		assertFalse(core.getSleepTimer().isRunning);
	}

	/** The span of columns where the view draws its light text */
	private static int drawnWidth(android.view.View label) {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(label.getWidth(), label.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		label.draw(new android.graphics.Canvas(b));
		int left = b.getWidth(), right = -1;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (android.graphics.Color.alpha(b.getPixel(x, y)) > 0x80) {
					left = Math.min(left, x);
					right = x;
				}
		return right - left + 1;
	}

	@Test
	public void theLabelsDrawnWidthFollowsItsTextAsTheSliderMoves() throws Exception {
		startService();
		MainActivity main = launchMain(track("long.mp3", 600));
		SleepTimerPopupLayout popup = openPopup(main);
		SeekBar slider = popup.findViewById(R.id.rsb);
		FastTextView label = popup.findViewById(R.id.sleep_in_label);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTextSize(16 * label.getResources().getDisplayMetrics().scaledDensity);
		int shortWidth = drawnWidth(label); // "Sleep timer: Off"
		assertEquals(paint.measureText(label.getText()), shortWidth, shortWidth / 10f);

		// A finger on the slider's 3rd of 8 steps: 15 minutes, a longer text drawn whole
		float at = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 3 / 8f;
		int[] xy = new int[2];
		slider.getLocationInWindow(xy);
		long t = android.os.SystemClock.uptimeMillis();
		android.view.View root = slider.getRootView();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, xy[0] + at, xy[1] + slider.getHeight() / 2f, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, xy[0] + at, xy[1] + slider.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Sleep timer: 15 minutes", label.getText());
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(main, new java.io.File("target/main-sleep-timer-15.png"));
		assertEquals(paint.measureText(label.getText()), drawnWidth(label), shortWidth / 10f);
	}

	@Test
	public void stopCancelsTheTimerAndCloseKeepsIt() throws Exception {
		startService();
		MainActivity main = launchMain(track("long.mp3", 600));
		SleepTimerPopupLayout popup = openPopup(main);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(popup.findViewById(R.id.play_to_ned_checkbox));
		((SeekBar) popup.findViewById(R.id.rsb)).setProgress(2);
		tap(popup, R.id.start_counting);
		assertTrue(core.getSleepTimer().isRunning);
		assertTrue(UITypedPrefs.sleep_play_to_end);

		tap(openPopup(main), R.id.cancel);
		assertTrue(core.getSleepTimer().isRunning);

		tap(openPopup(main), R.id.cancel_counting);
		assertFalse(core.getSleepTimer().isRunning);
	}
}
