package core;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * Startup work posted for later: kind 0 goes on with the API extras and the hand-off once the progress scene has
 * shown long enough, kind 1 replays the startup dialogs put off while the activity was paused.
 */
public final class DelayedAction implements Runnable {
	private final BaseStartupActivity activity;
	private final int kind;

	public DelayedAction(BaseStartupActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override public void run() {
		if (activity.isFinishing()) return;
		if (kind == 0) {
			activity.processApiExtras();
		} else {
			activity.handleStartupDialogs();
		}
	}
}
