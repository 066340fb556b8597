package misc;

import android.view.View;

/** Hears the clicks, touches and selection changes of a list's items. */
public interface ItemClickListener {
	void onItemClick(ItemHolder mh);

	/** @return true when the touch was taken */
	boolean onItemTouch(ItemHolder mh, View view);

	/** @return true when the long click was taken */
	boolean onItemLongClick(ItemHolder mh, View view);

	void onItemSelectionChanged(ItemHolder mh);
}
