package shared;

import android.app.Activity;

import support.ActivityEventHost;
import support.BackButtonHelper;
import support.BackCallback;

/** A behavior that works for one activity and can take its back presses. */
public class BaseBehavior {
	public final Activity activity;

	public BaseBehavior(Activity activity) {
		this.activity = activity;
	}

	/** Adds the callback to the activity's back-press callbacks (newest first) and turns them on. */
	public final void register(BackCallback callback) {
		if(activity instanceof ActivityEventHost) {
			final BackButtonHelper helper = ((ActivityEventHost)activity).getBackButtonHelper();
			helper.callbacks.add(callback);
			helper.enabled = true;
		}
	}
}
