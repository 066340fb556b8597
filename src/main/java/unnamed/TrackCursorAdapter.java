/*
 * Binds track rows from the cursor with an empty value map, so getFlagsFor gives 0 for every
 * position. Each row gets its item id from column 0, its id from aaColumn, strings from columns 1
 * to 3, and column 5 as a final string.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

public final class TrackCursorAdapter extends BaseItemAdapter implements ItemProvider.ViewCreatedListener {

	public TrackCursorAdapter(final @NonNull Context context,
			final @NonNull ViewRecycler viewRecycler,
			final @NonNull Arena arena,
			final int type,
			final int flags,
			final int itemTitleRes,
			final int itemTitle2Res,
			final int itemCountRes,
			final UriEntity uriEntity,
			final String headerText,
			final int titleSourceFlag) {
		super(context, viewRecycler, arena,
				type,
				0,
				UiUtils.EMPTY_INTS,
				flags,
				itemTitleRes, itemTitle2Res, itemCountRes,
				2130968686,
				uriEntity, headerText, titleSourceFlag, false);
	}
	

	@Override
	protected final void bindRow(final View row, final ListItem view, final int curRealPos, final int pos) {
    	final Cursor cursor = (Cursor) UiUtils.nonNull(this.cursor);
    	if (pos >= 0) {
			// An invalid pos fails at once, with the cursor and its count in the message.
			if (!cursor.moveToPosition(pos))
				throw new IllegalStateException( "bad cursor pos=" + pos + " c=" + cursor + " c.getCount()=" + cursor.getCount());
			
    		if (row instanceof PooledItemAdapter.ItemListener) {
    			final long itemId = cursor.getLong(0);
    			final long id = cursor.getLong(aaColumn);
   				// No extra flags are passed here; column 5 is read as a string and handed to the
   				// row.
   				final int aaId = getRowAaId(cursor, id);

   				((PooledItemAdapter.ItemListener) row).onItemClick(itemHelper,
   						viewType,
   						id,
   						itemId, pos,

   						cursor.getString(1),

   						cursor.getString(2),
   						cursor.getString(3),

   						listId,
   						displayMode,
   						isCompact,
   						aaId,
   						0,
   						cursor.getString(5)
   						);

   				// Activation follows selectedId, so only the selected item shows activated.
   				row.setActivated(itemId == selectedId);
   				row.jumpDrawablesToCurrentState();
    		}
    	} else {
    		bindSpecialView(row, view, curRealPos, pos);
    	}
	}
}
