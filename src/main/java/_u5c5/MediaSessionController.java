package _u5c5;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.StateBusHelper;

import common.MediaSessionHolder;

/** Keeps the player's media session active while a host browses, so the host shows and controls it. */
public final class MediaSessionController {
	private MediaSessionHolder holder;

	public MediaSessionController(Context context) {
		holder = (MediaSessionHolder)StateBusHelper.fromContextOrThrow(context, R.id.bus_player).getObjectState(R.id.state_player_media_session);
	}

	public void setActive(boolean active) {
		if (holder != null && holder.handle != null) {
			holder.handle.setActive(active);
		}
	}

	public void release() {
		holder = null;
	}
}
