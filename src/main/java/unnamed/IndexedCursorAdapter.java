/*
 * Binds ListItemData args, taking the mode-source column from their extraCount. Each row's mode
 * comes from the selection map when it has an entry, else from cursor column 4. findPosition is
 * just match under the PositionFinder contract.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class IndexedCursorAdapter extends BaseCursorAdapter implements BaseCursorAdapter.PositionFinder {
	public IndexedCursorAdapter(@NonNull Context context, @NonNull ViewRecycler listView, @NonNull Arena itemHelper, int viewType, int extraFlags,
			int headerRes, int itemType, int flags,
			int subtitleRes, int countRes, @NonNull UriEntity textStyle, @Nullable String labelText,
			boolean isCompactMode) {
		super(context, listView, itemHelper, viewType, extraFlags, headerRes, itemType, flags, 0, subtitleRes, countRes, textStyle, labelText, isCompactMode);
	}

	@Override
	protected void bindCursor(@NonNull CursorQueries.QueryArgs args) {
		// Args of any other type make the cast throw ClassCastException.
		bindSectionCursor((BaseMediaListItem.ListItemData)args);
	}

	@Override
	public final int findPosition(long targetId, int pos, int f, int l, boolean asc) {
		return match(targetId, pos, f, l, asc);
	}

	@Override
	public int getLayoutRes(int viewType) {
		if(viewType >= 0) return R.layout.image_item;
		return super.getLayoutRes(viewType);
	}

	protected void bindSectionCursor(@NonNull BaseMediaListItem.ListItemData args) {
		// Runs the base binding first so the cursor is stored before aaColumn is set.
		super.bindCursor(args);
		aaColumn = args.extraCount;
	}

	/**
	 * Reads the current row, so the cursor must already be moved. A nonzero selection entry for id
	 * wins through extractMode; otherwise column 4 is used, for example when the selection is
	 * empty.
	 */
	@Override
	protected final int getRowAaId(Cursor cursor, long id) {
		ListItemClick selection = this.selection;
		int sel;
		if(selection != null && selection.size > 0 && (sel = selection.get(id)) != 0)
				return ListController.extractMode(sel);
		return cursor.getInt(4);
	}
}
