package shared;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanvobex.audioplayer.player.PlayerService;

/**
 * Hands a received command to the player service: the intent goes to the service, then the
 * caller's runnable runs on the main thread and completes the start.
 */
public final class ServiceStarter {
	private final Context context;
	private final Runnable onStarted;
	private final Intent intent;
	private boolean completed;

	public ServiceStarter(Context context, Runnable onStarted, Intent intent) {
		this.context = context;
		this.onStarted = onStarted;
		this.intent = intent;
	}

	/** @param foreground start the service as a foreground service; a completed starter starts nothing */
	public void start(boolean foreground) {
		if (completed) return;
		intent.setComponent(PlayerService.serviceComponent(context));
		if (foreground) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
		new Handler(Looper.getMainLooper()).post(onStarted);
	}

	/** The start is done; a second call changes nothing. */
	public void complete() {
		completed = true;
	}
}
