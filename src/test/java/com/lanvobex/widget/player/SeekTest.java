package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;
import unnamed.TrackEntry;

/** The player screen's seek bar shows the player's position and a drag on it sends the player a seek. */
@RunWith(RobolectricTestRunner.class)
public class SeekTest {
	private static final int PLAYER_CMD_BUS = 2131558452, SEEK = 2131558611;

	private static MotionEvent event(int action, float x) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, 5, 0);
	}

	private final List<int[]> sent = new ArrayList<>();
	private final MessageBus.BusMessageListener player = (bus, msgId, arg1, arg2, obj) -> { if (msgId == SEEK) sent.add(new int[] {arg1, arg2}); };

	private Activity activity;
	private ScreenStates screen;

	/** A screen whose player progress state holds a 200 s track, paused (not 0: stopped, not 1: playing) at 50 s. */
	private void playerScreen() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		screen = new ScreenStates(activity);
		TrackEntry track = new TrackEntry(1, 2, 3, 4, 5, 6, 7, 8, 9, "/m/a.mp3", null, 10, "cat", 0, 0,
				"title", "album", "artist", "albumArtist", 200000, 0, 0, 0, 0, null, null, null, false, null,
				11, true, 12, 0L, null, null, Uri.parse("content://x/files/1"), Uri.parse("content://x/playlists/2"), 13, null);
		screen.state(R.id.ui_state_bus_progress).put(R.id.ui_state_player_track, true).put(R.id.ui_state_progress_playing, 2)
				.put(R.id.ui_state_progress_track, track).put(R.id.ui_state_progress_value, 50000);
	}

	private Seek attachedBar() {
		playerScreen();
		Seek seek = new Seek(screen, null);
		activity.setContentView(seek);
		ShadowLooper.idleMainLooper();
		seek.layout(0, 0, 1000 + seek.getPaddingLeft() + seek.getPaddingRight(), 40);
		return seek;
	}

	@Test
	public void draggingTheBarSendsThePressedPositionAtOnceAndTheDraggedOneWhenReleased() {
		Seek seek = attachedBar();
		assertEquals(2500, seek.getProgress()); // a quarter of the track
		MessageBus cmds = ScreenStates.bus(PLAYER_CMD_BUS);
		cmds.subscribe(player);
		try {
			float left = seek.getPaddingLeft();
			assertTrue(seek.onTouchEvent(event(MotionEvent.ACTION_DOWN, left + 500)));
			seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, left + 600));
			seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, left + 750));
			assertEquals(100000, sent.get(0)[0]); // the press's position goes out at once, later moves at most every 250 ms
			seek.onTouchEvent(event(MotionEvent.ACTION_UP, left + 750));
			ShadowLooper.idleMainLooper();
		} finally {
			cmds.unsubscribe(player);
		}
		assertEquals(150000, sent.get(sent.size() - 1)[0]);
		assertEquals(1, sent.get(sent.size() - 1)[1]);
		assertEquals(7500, seek.getProgress());
	}

	@Test
	public void aStoppedPlayerDisablesTheBarAndAReleaseWithoutAPressSeeksWhereItLands() {
		Seek seek = attachedBar();
		MessageBus progress = ScreenStates.bus(R.id.ui_state_bus_progress);
		progress.postNow(this, 2131558551, 0, 0, null); // stopped
		assertFalse(seek.isEnabled());
		assertEquals(0, seek.getProgress());
		assertFalse(seek.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100)));

		progress.postNow(this, 2131558551, 2, 0, null); // paused again
		MessageBus cmds = ScreenStates.bus(PLAYER_CMD_BUS);
		cmds.subscribe(player);
		try {
			seek.onTouchEvent(event(MotionEvent.ACTION_UP, seek.getPaddingLeft() + 250));
		} finally {
			cmds.unsubscribe(player);
		}
		assertEquals(50000, sent.get(0)[0]);
		assertEquals(50000, sent.get(sent.size() - 1)[0]);
	}

	@Test
	public void theWaveformBarSendsItsSeekWhenReleased() {
		playerScreen();
		// its bar art, which it requires, and the seek mode (1; 0 scrolls the bars): styleable aP's indices 20 and 1
		Waveseek wave = new Waveseek(screen, Robolectric.buildAttributeSet().addAttribute(R.attr.numColumns, "@drawable/album_art_placeholder")
				.addAttribute(R.attr.barColorBlack_, "#00000001").build());
		activity.setContentView(wave);
		ShadowLooper.idleMainLooper();
		wave.layout(0, 0, 1000 + wave.getPaddingLeft() + wave.getPaddingRight(), 40);
		MessageBus cmds = ScreenStates.bus(PLAYER_CMD_BUS);
		cmds.subscribe(player);
		try {
			float left = wave.getPaddingLeft();
			wave.onTouchEvent(event(MotionEvent.ACTION_DOWN, left + 500));
			wave.onTouchEvent(event(MotionEvent.ACTION_MOVE, left + 250));
			assertEquals(100000, sent.get(0)[0]); // the press's position goes out at once
			wave.onTouchEvent(event(MotionEvent.ACTION_UP, left + 250));
			ShadowLooper.idleMainLooper();
		} finally {
			cmds.unsubscribe(player);
		}
		assertEquals(50000, sent.get(sent.size() - 1)[0]);
	}
}
