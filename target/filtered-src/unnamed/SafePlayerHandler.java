package unnamed;

import android.os.Looper;
import android.os.Message;

import com.lanvobex.audioplayer.player.PlayerService;

/**
 * Handler which exposes the service in currentService while a message is handled.
 */
public abstract class SafePlayerHandler extends PlayerHandler {
	/** Available during onMessage() only. */
	public PlayerService currentService;

	public SafePlayerHandler(Looper looper, PlayerService playerService) {
		super(looper, playerService);
		this.playerService = playerService;
	}

	@Override
	public final void handleMessage(Message msg) {
		PlayerService playerService = this.playerService;
		if(playerService != null) {
			try {
				// Cleared in finally even if onMessage() throws, so currentService never outlives
				// the call.
				currentService = playerService;
				onMessage(msg, playerService);
			} finally {
				currentService = null;
			}
		}
	}
}
