package misc;

import java.util.Arrays;

/** Changes the checks of a choice list as a whole. */
public final class SelectionHelper {
	/** Checks or unchecks every item; with notify the rows show it at once. */
	public static void setAllChecked(ChoiceList list, boolean checked, boolean notify) {
		if(list.checkedState != null) Arrays.fill(list.checkedState, checked);
		if(notify) list.invalidateViews();
	}
}
