package common;

/** Told when the row at a position is selected or no longer selected. */
public interface SelectionListener {
	void onSelectionChanged(int position, boolean selected);
}
