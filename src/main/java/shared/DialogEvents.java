package shared;

/** What the touch and layout helpers of a dialog ask of the behavior that drives it. */
public interface DialogEvents {
	void dismissDialog(boolean normalExitAnimation, boolean animate);

	boolean isCollapsible();

	boolean canCollapse(boolean normalExitAnimation);

	boolean handleBackPressed();

	void setAnimating(boolean animating);

	int getDialogHeight();

	boolean isDialogActive();
}
