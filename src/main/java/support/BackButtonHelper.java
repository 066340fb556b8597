package support;

import android.app.Activity;

/**
 * The back-press callbacks of an activity, asked newest first. The helper itself is the first (asked last): it asks the
 * older back-button listeners (nav bar, panels, lists) and, when none takes the press, leaves it to the platform.
 */
public final class BackButtonHelper extends com.lanvobex.widget.BackButtonHelper implements BackCallback {
	/** Whether the platform's back handling is preferred on API 33 and later; the app keeps its own. */
	public static boolean preferSystemBack;

	public final Activity activity;
	public final CallbackList callbacks = new CallbackList(new BackCallback[2]);
	/** False while no callback or listener is registered, so the platform handles back. */
	public boolean enabled;

	public BackButtonHelper(Activity activity) {
		this.activity = activity;
		callbacks.add(this);
	}

	@Override public void addBackButtonListener(BackButtonListener l) {
		super.addBackButtonListener(l);
		enabled = true;
	}

	@Override public void removeBackButtonListener(BackButtonListener l) {
		super.removeBackButtonListener(l);
		enabled = mBackButtonListeners.size != 0 || callbacks.size > 1;
	}

	@Override public boolean handleBackPressed() {
		if(!onBackPressed()) {
			final boolean on = enabled;
			enabled = false;
			activity.onBackPressed();
			enabled = on;
		}
		return true;
	}
}
