package shared;

import android.view.MotionEvent;

/** Takes the touches and the clicks of a dialog's shim, the area around the dialog. */
public interface TouchListener {
	/** @return true when the touch was taken */
	boolean onDialogTouch(MotionEvent event);

	/** A click on the shim counts as a back press; @return true when it was taken */
	boolean handleBackPressed();
}
