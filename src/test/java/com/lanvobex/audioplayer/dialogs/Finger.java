package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

/** A finger's tap that must reach the control: the touch goes to the window at the control's centre, and the control itself gets it (nothing above it, not gone or 0 px) */
final class Finger {
	static void tap(View control) {
		boolean[] reached = {false};
		control.setOnTouchListener((v, e) -> {
			reached[0] |= e.getActionMasked() == MotionEvent.ACTION_DOWN;
			return false;
		});
		ScreenLayoutsTest.tap(control);
		control.setOnTouchListener(null);
		assertTrue(control.getResources().getResourceEntryName(control.getId()) + " is not the view under the finger", reached[0]);
	}
}
