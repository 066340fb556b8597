package support;

import android.app.Activity;

/**
 * The back-press callbacks of an activity, asked newest first.
 */
public final class BackButtonHelper {
	/** Whether the platform's back handling is preferred on API 33 and later; the app keeps its own. */
	public static boolean preferSystemBack;

	public final Activity activity;
	public final CallbackList callbacks = new CallbackList(new BackCallback[2]);
	/** False while no callback is registered, so the platform handles back. */
	public boolean enabled;

	public BackButtonHelper(Activity activity) {
		this.activity = activity;
	}
}
