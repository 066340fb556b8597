package support;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Per-activity state kept beside the activity: its state level (0 created; 1 and up shown, lowered to 1 when the
 * skin changed) and how many requests keep the screen on.
 */
public final class ActivityHelper {
	public final Activity activity;
	public int awakeCount;
	public int state;

	public ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	/** The helper of an activity that keeps one, else null */
	public static ActivityHelper getHelper(Activity activity) {
		return activity instanceof ActivityHost ? ((ActivityHost)activity).getActivityHelper() : null;
	}

	/** Brings the window flags of an activity that keeps a helper up to date, as its view is set up. */
	public static void init(Activity activity) {
		ActivityHelper helper = getHelper(activity);
		if (helper != null) {
			helper.updateState();
		}
	}

	/** Called when the activity's dialog view attaches to its window: the window flags are brought up to date. */
	public void attach() {
		updateState();
	}

	/** Called before a pseudo dialog starts from the activity: the window flags are brought up to date. */
	public void prepare() {
		updateState();
	}

	/** Applies the keep-screen-on requests to the window. */
	public void updateState() {
		if (awakeCount > 0) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
