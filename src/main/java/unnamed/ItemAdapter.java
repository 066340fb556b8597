/*
 * A BaseCursorAdapter with a fixed list id, image_item for every row, and display mode and flags
 * set from outside.
 */
package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;

public final class ItemAdapter extends BaseCursorAdapter {
	public ItemAdapter(@NonNull Context context, @NonNull ViewRecycler listSource, @NonNull Arena itemHelper, int viewType,
			int headerRes, int itemType, int subtitleRes, int countOptions, UriEntity textStyle, String appendText, int listId) {
		super(	context, listSource, itemHelper, viewType,
				0,
				headerRes,
				itemType, 0,
				0, subtitleRes, countOptions, textStyle, appendText, false);
		this.listId = listId;
	}

	/**
	 * Sets the display mode and flags handed to views on their next bind.
	 */
	public final void setDisplayState(int dMode, int fls) {
		displayMode = dMode;
		flags = fls;
	}

	@Override
	public final int getLayoutRes(int viewType) {
		if(viewType >= 0) return R.layout.image_item;
		return super.getLayoutRes(viewType);
	}

}
