package support;

import android.view.View;

/** View feedback helpers. */
public final class AttrReader {
	/** Plays the haptic feedback constant on the view, as the view's settings allow. */
	public static void performHaptic(View view, int feedbackConstant) {
		view.performHapticFeedback(feedbackConstant);
	}
}
