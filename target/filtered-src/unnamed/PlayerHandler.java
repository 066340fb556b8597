package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvobex.audioplayer.player.PlayerService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Messages reach onMessage() only while a service is attached. After release(), queued and newly
 * sent messages are both dropped.
 */
public abstract class PlayerHandler extends Handler {
	@Nullable protected PlayerService playerService;

	public PlayerHandler(Looper looper, PlayerService playerService) {
		super(looper);
		this.playerService = playerService;
	}

	@Override
	public void handleMessage(Message msg) {
		// Read once into a local so a release() between the check and the call cannot pass null.
		PlayerService playerService = this.playerService;
		if(playerService != null) {
			onMessage(msg, playerService);
		}
	}

	/** Detaches the service and drops all pending messages. */
	public void release() {
		playerService = null;
		// A null token removes all callbacks and messages.
		removeCallbacksAndMessages(null);
	}

	public abstract void onMessage(Message msg, @NonNull PlayerService playerService);
}
