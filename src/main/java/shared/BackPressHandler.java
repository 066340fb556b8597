package shared;

import support.BackCallback;

/** A back-press callback that also takes the back button before the activity's own handling. */
public interface BackPressHandler extends BackCallback {
	/** @return true when the back press was taken */
	boolean onBackButtonIntercepted2();
}
