/*
 * A BaseCursorAdapter for ListCursorInfo args whose extra row at position -103 shows a group title
 * and a plural item count read from the query's metaCursor. That row uses the image item layout,
 * and on recycling only its scene data is refreshed.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;

import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Item adapter which shows a header with the items count
 */
public final class CountHeaderAdapter extends BaseCursorAdapter {
	public CountHeaderAdapter(@NonNull Context context, @NonNull ViewRecycler listView, @NonNull Arena itemHelper, int viewType, int headerRes,
									 int itemType, int entityColumn, int dataType,
									 @NonNull UriEntity textStyle, String appendText, int flags) {
		// The base's slots are filled out of name order: entityColumn becomes itemFlags, dataType
		// becomes subtitleRes, and the count row layout is fixed to item_title.
		super(	context, listView, itemHelper, viewType,
				0,
				headerRes,
				itemType, entityColumn,
				0, dataType, R.layout.item_title, textStyle, appendText, false);
		displayMode = 1;
		this.flags = flags;
	}

	@Override
	protected final void bindCursor(CursorQueries.QueryArgs args) {
		// The args must be a AbstractListAdapter.ListCursorInfo, or the cast throws
		// ClassCastException. listId is taken from its sortMode after the base binding.
		AbstractListAdapter.ListCursorInfo info = (AbstractListAdapter.ListCursorInfo)args;
		super.bindCursor(info);
		listId = info.sortMode;
	}

	@Override
	public final int getLayoutRes(int viewType) {
		// -103 and every nonnegative type use image_item, while other negatives keep the base
		// mapping; -1 still gives headerRes.
		if( viewType < 0 && viewType != -103) return super.getLayoutRes(viewType);
		return R.layout.image_item;
	}

	@Override
	protected final void bindSpecialView(@NonNull View view, @NonNull ListItem li, int viewType, int position) {
		switch (position) {
		case -103:
			// The cast throws unless currentItem is a ListCursorInfo; null args or metaCursor
			// leave the row unbound.
			AbstractListAdapter.ListCursorInfo info = (AbstractListAdapter.ListCursorInfo)currentItem;
			if(info == null) break;

			Cursor metaCursor = info.metaCursor;
			if(metaCursor == null) break;

			int itemsCount = metaCursor.getInt(3);
			Resources res = context.getResources();
			// metaCursor column 3 picks the plural form; a count of 1 gives the singular string.
			String sItems = res.getQuantityString(R.plurals.items, itemsCount, itemsCount);

			// Column 0 is passed both as the icon id and as the entity id, and the row is never
			// shown activated.
			long groupId = metaCursor.getLong(0);
			AAItemView itemView = (AAItemView)view;
			itemView.onItemClick(itemHelper, info.sortColumn, groupId, groupId, position, info.title, null, sItems, listId, flags, false, 0, 0, null);
			view.setActivated(false);
			view.jumpDrawablesToCurrentState();
			break;

		default:
			super.bindSpecialView(view, li, viewType, position);
			break;
		}
	}

	@Override
	public final void onViewRecycled(ListItem li, View view) {
		// Only scene data is rebound for the count header; its text from bindSpecialView is kept.
		if(li.position == -103) {
			AAItemView itemView = (AAItemView)view;
			itemView.bindSceneData(itemHelper, li.position, flags);
		} else super.onViewRecycled(li, view);
	}
}
