package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlayerClient client = new PlayerClient(activity, null);
		PlayerSeekbar seekbar = new PlayerSeekbar(activity);
		seekbar.setPlayerAPIHolder(() -> client);
		activity.setContentView(seekbar);

		player.post(R.id.msg_player_track_changed, 0, 0, lib.TrackInfo.ofFile("/sdcard/Music/Long Song.mp3", "Long Song", 180, unnamed.RestLibrary.get(activity).queueEntity, 0));
		player.post(R.id.msg_player_playing_state_changed, 1, 0, null);
		player.post(R.id.msg_player_track_seek, 61000, 0, null);
		seekbar.updateDuration(); // as its holder does on a track change
		shadowOf(Looper.getMainLooper()).idle();

		SeekBar bar = seekbar.findViewById(R.id.player_seekbar);
		assertEquals(900, bar.getMax());
		assertEquals(305, bar.getProgress());
		assertEquals("1:01", ((TextView) seekbar.findViewById(R.id.player_current_time)).getText().toString());
		assertEquals("3:00", ((TextView) seekbar.findViewById(R.id.player_total_time)).getText().toString());

		player.post(R.id.msg_player_track_seek, 90000, 0, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(450, bar.getProgress());
	}
}
