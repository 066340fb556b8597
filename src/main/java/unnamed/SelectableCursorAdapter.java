/*
 * Cursor adapter whose rows carry extra flags only until they are selected. selection2 remembers
 * every id selected since the last bind of section data. A row gets extraFlags only if it is not
 * the selected one, was not selected since that bind, and column 5 holds 1. Text rows also load
 * their layout when the bound data is highlighted.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.lanvobex.widget.player.list.TextItemView;

import org.eclipse.jdt.annotation.NonNull;

public final class SelectableCursorAdapter extends BaseItemAdapter{

	@NonNull
	private final SlotMap selection2;


	@Override
	protected final void bindCursor(final CursorQueries.QueryArgs cur) {
		// All binding goes through bindSectionCursor, so rowStyle and selection2 reset together.
		bindSectionCursor((BaseMediaListItem.ListItemData) cur);
	}

	public SelectableCursorAdapter(
			final @NonNull Context context,
			final @NonNull ViewRecycler viewRecycler,
			final @NonNull Arena arena,
			final int type,
			final int flags,
			final int options,
			final int itemTitleRes,
			final int itemTitle2Res,
			final int itemCountRes,
			final @NonNull UriEntity uriEntity,
			final String headerText,
			final int titleSourceFlag) {
		super(context, viewRecycler, arena,
				type,
				flags,
				UiUtils.EMPTY_INTS,
				options,
				itemTitleRes,
				itemTitle2Res,
				itemCountRes,
				2130968685,
				uriEntity,
				headerText,
				titleSourceFlag, true);

		selection2	= new SlotMap();
	}


	@Override
	public final void setSelectedId(final long id) {
		super.setSelectedId(id);

		// Kept as well as the base selection, so an id stays marked after another is selected:
		// select 42, then 7, and both rows get 0 flags.
		selection2.put(id, Boolean.TRUE); 
	}

	@Override
	protected final void bindSectionCursor(final BaseMediaListItem.ListItemData cur) {
		rowStyle = RestLibrary.LibraryConstants.queue_no_shuffle ? 1 : 0;
		
		super.bindSectionCursor(cur);

		// Cleared after the base binds, so marks from the previous data do not carry over.
		selection2.clear();
	}


	@Override
	protected final void bindRow(final View row, final ListItem view, final int curRealPos, final int pos) {
    	final Cursor cursor = (Cursor) UiUtils.nonNull(this.cursor);
    	if (pos >= 0) {
			if (!cursor.moveToPosition(pos))
				throw new IllegalStateException( "bad cursor pos=" + pos + " c=" + cursor + " c.getCount()=" + cursor.getCount());
			
    		if (row instanceof PooledItemAdapter.ItemListener) {
    			final long itemId = cursor.getLong(0);
    			// The id comes from the base's aaColumn, and the same id feeds getRowAaId.
    			final long id = cursor.getLong(aaColumn);
   				final int aaId = getRowAaId(cursor, id);

   				((PooledItemAdapter.ItemListener) row).onItemClick(itemHelper,
   						viewType,
   						id,

   						itemId,
   						pos,

   						cursor.getString(1),

   						cursor.getString(2),
   						cursor.getString(3),

   						listId,
   						displayMode,
   						isCompact,
   						aaId,
   						(selectedId != itemId && selection2.get(itemId) == null && cursor.getInt(5) == 1) ? extraFlags : 0,
   						null);

   				// Only the row matching selectedId is shown activated.
   				row.setActivated(itemId == selectedId);
   				row.jumpDrawablesToCurrentState();
    		}
    	} else {
    		bindSpecialView(row, view, curRealPos, pos);
    	}
	}

	@Override
	protected final void bindRowText(final View row, final ListItem view, final int curRealPos, final int pos) {
    	super.bindRowText(row, view, curRealPos, pos);
    	final BaseMediaListItem.ListItemData cursor = (BaseMediaListItem.ListItemData) currentItem;
    	if (row instanceof TextItemView && cursor != null) {
			// Loads only for highlighted data; removeView releases under the same condition.
			PresetAdapter.setLayoutLoaded(row, cursor.highlighted);
    	}
	}
	
	@Override
	public final void removeView(final ListItem view, final int viewPos, final View row) {
		final BaseMediaListItem.ListItemData cursor = (BaseMediaListItem.ListItemData) currentItem;
		// Mirrors bindRowText, where only text rows of highlighted data had their layout loaded.
		if (row instanceof TextItemView && cursor != null && cursor.highlighted) {
			PresetAdapter.releaseLayout(row);
		}
		super.removeView(view, viewPos, row);
	}
}
