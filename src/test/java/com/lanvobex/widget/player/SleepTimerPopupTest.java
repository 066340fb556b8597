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
