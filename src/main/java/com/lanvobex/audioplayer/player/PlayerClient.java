package com.lanvobex.audioplayer.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.StateBus;

import unnamed.Track;

/**
 * A screen's handle on the player: it is made for a screen and released with it; the commands go
 * to the player service over the player command bus.
 */
public class PlayerClient {
	/** Told of the player's changes while the client is held. */
	public interface PlaybackCallbacks {
		default void onStateChanged(Track track, boolean isPlaying, boolean isStopped) {}
		default void onTrackUpdated(Track track, boolean isNotifyChanged) {}
		default void onTrackChanged(Track track) {}
		default void onPlaybackStarted() {}
		default void onPlaybackPaused() {}
		default void onPlaybackStopped() {}
		default void onPositionChanged() {}
		default void onListChanged() {}
		default void onConnected() {}
		default void onDisconnected() {}
	}

	/** Holds a screen's client, for the views (the seek bar) that command the player through it. */
	public interface PlaybackListener {
		PlayerClient getPlayer();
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

	private ServiceConnection connection;

	/** Binds the player service for as long as the screen holds the client, till disconnect. */
	public void connect() {
		if (connection != null) return;
		connection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder service) {}
			@Override public void onServiceDisconnected(ComponentName name) {}
		};
		context.bindService(new Intent().setComponent(PlayerService.serviceComponent(context)), connection, Context.BIND_AUTO_CREATE);
	}

	public void disconnect() {
		if (connection == null) return;
		context.unbindService(connection);
		connection = null;
	}

	/** The running player's equalizer; null without a player or before its DSP is ready. */
	public static Equalizer getEqualizer() {
		final PlayerService service = PlayerService.getInstance();
		final PlayerServiceCore core = service != null ? service.getServiceCore() : null;
		final lib.DspiController dsp = core != null ? core.getForegroundHelper().getDsp() : null;
		return dsp != null ? new Equalizer(dsp) : null;
	}

	/** Has the player take the stored presets anew (the bound preset of the track or output is loaded). */
	public void applyChanges() {
		final PlayerService service = PlayerService.getInstance();
		final PlayerServiceCore core = service != null ? service.getServiceCore() : null;
		if (core != null) core.onDataChanged(0, new lib.DspChange());
	}

	/** The current track as the player's state bus holds it, where that is a library track; else null. */
	public static Track getCurrentTrack() {
		final Object track = playerState().getObjectState(R.id.state_player_track);
		return track instanceof Track ? (Track) track : null;
	}

	/** The player's playing state (0 stopped, 1 playing, 2 paused), as its state bus holds it. */
	public static int getState() {
		return playerState().getIntState(R.id.state_player_playing_state);
	}

	/** The position in the current track, as the player last posted it. */
	public static int getPositionMs() {
		return playerState().getIntState(R.id.state_player_current_playing_pos_ms);
	}

	public static int getDurationMs() {
		final Object track = playerState().getObjectState(R.id.state_player_track);
		return track instanceof Track ? ((Track) track).getDurationMs() : 0;
	}

	private static StateBus playerState() {
		return StateBus.StateBusHelper.fromContextOrNoop(BaseApplication.getInstance(), R.id.bus_player);
	}

	/** Seeks the current track to ms (whole seconds) through the player service's API command 15. */
	public void seek(int ms, boolean fromUser) {
		context.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerService.serviceComponent(context))
				.putExtra("cmd", 15).putExtra("pos", ms / 1000));
	}

	/** Starts the sleep timer for seconds (0: at the end of the current track), or stops the player then with playToEnd. */
	public static void setSleepTimer(int seconds, boolean playToEnd) {
		MsgBusHelper.fromContextOrThrow(BaseApplication.getInstance(), R.id.bus_player_cmd)
				.post(R.id.cmd_player_set_sleep_timer, seconds, playToEnd ? 1 : 0, null);
	}
}
