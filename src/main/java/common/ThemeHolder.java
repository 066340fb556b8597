package common;

import android.content.Context;

import com.lanvobex.audioplayer.player.PlayerService;

import unnamed.AudioRouter;

/** Hands the headset plug broadcast to the running player. */
public final class ThemeHolder {
	private ThemeHolder() {
	}

	/**
	 * A headset of route type (0 wired, 3 USB) was plugged or unplugged, as source reports it: the
	 * running player's audio router reads the route again, and an unplug to the speaker pauses
	 * playback there. Without a running player there is nothing to tell.
	 */
	public static void applyHeadsetState(Context context, boolean unplugged, int routeType, String source, Object extras, boolean force, boolean sticky) {
		PlayerService service = PlayerService.getInstance();
		AudioRouter router = service != null ? service.router : null;
		if (router != null) {
			router.handler.removeMessages(AudioRouter.RouterHandler.MSG_ROUTE_CHANGED);
			router.handler.obtainMessage(AudioRouter.RouterHandler.MSG_ROUTE_CHANGED).sendToTarget();
		}
	}
}
