package com.lanvobex.audioplayer.player;

import android.content.Context;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBusHelper;

/**
 * A screen's handle on the player: it is made for a screen and released with it; the commands go
 * to the player service over the player command bus.
 */
public class PlayerClient {
	/** Told of the player's changes while the client is held. */
	public interface PlaybackCallbacks {
	}

	private Context context;
	private PlaybackCallbacks callbacks;

	public PlayerClient(Context context, PlaybackCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void release() {
		context = null;
		callbacks = null;
	}

	/** Starts the sleep timer for seconds (0: at the end of the current track), or stops the player then with playToEnd. */
	public static void setSleepTimer(int seconds, boolean playToEnd) {
		MsgBusHelper.fromContextOrThrow(BaseApplication.getInstance(), R.id.bus_player_cmd)
				.post(R.id.cmd_player_set_sleep_timer, seconds, playToEnd ? 1 : 0, null);
	}
}
