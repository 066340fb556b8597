package common;

/** A row of a choice list that shows a check and binds its text and hint. */
public interface CheckableItem {
	/** Sets the check, animated or not; returns the previous one. */
	boolean setChecked(boolean checked, boolean animate);

	boolean isChecked();

	void bind(int position, CharSequence text, ItemTextInfo info, boolean listAnimated, boolean checked);
}
