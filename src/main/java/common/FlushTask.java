package common;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.output.cc.CcPluginService;
import com.lanvobex.widget.StateBus;

/**
 * Tells the cast device, on the main thread, that the core flushed its output: the playing
 * position goes to it as a seek, so it drops what it buffered and plays on from there.
 */
public final class FlushTask implements Runnable {
	private final CcPluginService cc;
	private final int positionMs;

	public FlushTask(CcPluginService cc, int positionMs) {
		this.cc = cc;
		this.positionMs = positionMs;
	}

	@Override
	public void run() {
		StateBus sb = cc.stateBus;
		cc.onBusMsg(null, R.id.msg_player_track_seek, sb != null ? sb.getIntState(R.id.state_player_current_playing_pos_ms) : positionMs, 0, null);
	}
}
