package shared;

import android.graphics.Insets;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps the system gesture areas at the window's left and right edges, so a touch that starts
 * there is left to the system's back gesture.
 */
public final class GestureHelper {
	public int leftInset, rightInset;
	public boolean inGestureArea;

	public void applyInsets(WindowInsets insets) {
		final Insets gestures = insets.getInsets(WindowInsets.Type.systemGestures());
		leftInset = gestures.left;
		rightInset = gestures.right;
	}

	/** @return true while the gesture started in a system gesture area */
	public boolean handleTouch(View view, MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			final float x = event.getX();
			inGestureArea = x < leftInset || x >= view.getWidth() - rightInset;
		}
		return inGestureArea;
	}
}
