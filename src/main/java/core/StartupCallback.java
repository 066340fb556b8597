package core;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * Called when the startup scene is back at scene 0, or when the startup work (ScanTask) is done: the start goes on
 * with the API extras and then the main screen.
 */
public final class StartupCallback implements Runnable {
	private final BaseStartupActivity activity;

	public StartupCallback(BaseStartupActivity activity) {
		this.activity = activity;
	}

	@Override public void run() {
		if (!activity.isFinishing()) activity.processApiExtras();
	}
}
