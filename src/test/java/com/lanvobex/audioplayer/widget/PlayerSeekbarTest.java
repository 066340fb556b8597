package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.widget.MsgBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The player's seek bar follows the position the player posts while it plays, in 200 ms steps. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSeekbarTest {
	@Test
	public void followsThePlayingPosition() {
		MsgBus player = ((Application) RuntimeEnvironment.getApplication()).getMsgBus(R.id.bus_player);
		PlayerSeekbar seekbar = playingALongSong(player, 61000);

		SeekBar bar = seekbar.findViewById(R.id.player_seekbar);
		assertEquals(900, bar.getMax());
		assertEquals(305, bar.getProgress());
		assertEquals("1:01", ((TextView) seekbar.findViewById(R.id.player_current_time)).getText().toString());
		assertEquals("3:00", ((TextView) seekbar.findViewById(R.id.player_total_time)).getText().toString());

		player.post(R.id.msg_player_track_seek, 90000, 0, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(450, bar.getProgress());
	}

	/** A seek bar on a screen while a 3:00 song plays at the given position */
	private static PlayerSeekbar playingALongSong(MsgBus player, int positionMs) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlayerClient client = new PlayerClient(activity, null);
		PlayerSeekbar seekbar = new PlayerSeekbar(activity);
		seekbar.setPlayerAPIHolder(() -> client);
		activity.setContentView(seekbar);
		player.post(R.id.msg_player_track_changed, 0, 0, lib.TrackInfo.ofFile("/sdcard/Music/Long Song.mp3", "Long Song", 180, unnamed.RestLibrary.get(activity).queueEntity, 0));
		player.post(R.id.msg_player_playing_state_changed, 1, 0, null);
		player.post(R.id.msg_player_track_seek, positionMs, 0, null);
		seekbar.updateDuration(); // as its holder does on a track change
		shadowOf(Looper.getMainLooper()).idle();
		return seekbar;
	}

	/** After a drag, a finger that rests on the thumb and lifts leaves playback where it is */
	@Test
	public void aTapOnTheThumbAfterADragSeeksNowhere() {
		MsgBus player = ((Application) RuntimeEnvironment.getApplication()).getMsgBus(R.id.bus_player);
		PlayerSeekbar seekbar = playingALongSong(player, 0);
		SeekBar bar = seekbar.findViewById(R.id.player_seekbar);
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight(), thumb = Math.round(900f * (width * 3 / 4) / width);

		touch(bar, MotionEvent.ACTION_DOWN, width / 5);
		touch(bar, MotionEvent.ACTION_MOVE, width / 3);
		touch(bar, MotionEvent.ACTION_UP, width / 3);
		player.post(R.id.msg_player_track_seek, thumb * 200, 0, null); // playback goes on to 3/4 of the bar
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(thumb, bar.getProgress());
		touch(bar, MotionEvent.ACTION_DOWN, width * 3 / 4);
		touch(bar, MotionEvent.ACTION_UP, width * 3 / 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(thumb, bar.getProgress());
	}

	/** A finger's event on the window at x pixels into the bar's track */
	private static void touch(SeekBar bar, int action, int x) {
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + bar.getPaddingLeft() + x, at[1] + bar.getHeight() / 2f, 0));
	}
}