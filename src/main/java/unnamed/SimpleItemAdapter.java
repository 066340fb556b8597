/*
 * A BaseCursorAdapter with fixed header, subtitle and count layouts, display mode 1 and flags 1,
 * using image_item for every row.
 */
package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;

public final class SimpleItemAdapter extends BaseCursorAdapter {
	public SimpleItemAdapter(@NonNull Context c, @NonNull ViewRecycler lv, @NonNull Arena b, int viewType, UriEntity textStyle, String appendText, int listId) {
		// header_item2 fills headerRes, item_subtitle fills subtitleRes, and item_title fills the
		// count layout.
		super(	c, lv, b, viewType, 0,
				R.layout.header_item2, 0, 0, 0, R.layout.item_subtitle, R.layout.item_title, textStyle, appendText,
				false);
		displayMode = 1;
		flags = 1;
		this.listId = listId;
	}

	@Override
	public final int getLayoutRes(int viewType) {
		if(viewType >= 0) return R.layout.image_item;
		return super.getLayoutRes(viewType);
	}
}
