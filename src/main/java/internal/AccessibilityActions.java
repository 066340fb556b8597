package internal;

import android.view.WindowManager;

/**
 * Window attribute helpers of the activities.
 */
public final class AccessibilityActions {
	private AccessibilityActions() {
	}

	/** Sets how the window lays out around a display cutout (API 28 and up). */
	public static void setCutoutMode(WindowManager.LayoutParams attrs, int mode) {
		attrs.layoutInDisplayCutoutMode = mode;
	}
}
