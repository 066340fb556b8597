package misc;

/**
 * What an activity shown as a dialog hears from its DialogBehavior: layout known, collapse asked
 * (the activity may refuse), collapse done, and a back press the dialog took.
 */
public interface DialogCallbacks {
	/** @return false to keep the dialog open */
	boolean canCollapseDialog(boolean fromMainDismiss);

	void onDialogGotLayout();

	void onDialogCollapsed(boolean byBack);

	void onBackButtonIntercepted();
}
