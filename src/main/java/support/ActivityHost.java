package support;

import android.app.Activity;

/**
 * An activity that hosts pseudo alert dialogs: it gives its helper, the activity the dialogs start from, and its dialog support.
 */
public interface ActivityHost {
	ActivityHelper getActivityHelper();
	Activity getActivityForAlertDialogSupport();
	AlertDialogSupport getAlertDialogSupport();
}
