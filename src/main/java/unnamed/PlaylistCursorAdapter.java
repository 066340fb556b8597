/*
 * Binds folder data whose cursor mixes separator rows, marked by -2 in column 0, with entity rows.
 * getLayoutRes returns one of two values per row based on that column, and bindRow uses those same
 * two values to decide how to bind. The data's separator positions also drive index translation
 * and the index masks built by fillIndices.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

public final class PlaylistCursorAdapter extends BaseCursorAdapter implements ItemProvider.IndexProvider {

	@NonNull
	private final SearchProvider typeList;
	@NonNull
	private final int[] itemColumnMap;


	@Override
	protected final void bindCursor(final CursorQueries.QueryArgs cur) {
		final FolderFilesList.FolderFilesData sectionCur = (FolderFilesList.FolderFilesData) cur;
		// rowStyle is set before the base binds the cursor.
		rowStyle = RestLibrary.LibraryConstants.queue_no_shuffle ? 1 : 0;
		
		super.bindCursor(sectionCur);
		
		// Falls back to a shared empty array, so itemIds is never null.
		if (sectionCur.separatorPoses != null) {
			itemIds = sectionCur.separatorPoses;
		} else {
			itemIds = EMPTY_INTS;
		}
	}


	public PlaylistCursorAdapter(@NonNull final Context context,
			final @NonNull ViewRecycler viewRecycler, 
			final @NonNull Arena arena,
			final int type,
			final UriEntity uriEntity,
			final int[] columnMap,
			final String headerText) {
		super(context, viewRecycler, arena,
				type,
				0,
				2131558723,
				0, 0, 0,
				2130968700,
				2130968685,
				uriEntity, headerText, false);

		this.itemColumnMap = columnMap;
		// uriEntity.entity must be a SearchProvider, or this cast throws.
		this.typeList = (SearchProvider) uriEntity.entity;
	}

	@Override
	public final int getLayoutRes(final int pos) {
		// If the cursor is missing or the move fails, the entity-row value is returned.
		if (pos >= 0) {
			final Cursor cursor = (Cursor) this.cursor;
			if (cursor != null) {
				if (cursor.moveToPosition(pos)) {
					if (cursor.getLong(0) == -2L) {
						return 2131558721;
					}
				}
			}
			return 2131558720;
		}
		return super.getLayoutRes(pos);
	}

	@Override
	protected final void bindRow(@NonNull final View row, @NonNull final ListItem view, final int curRealPos, final int pos) {
    	final Cursor cursor = (Cursor) UiUtils.nonNull(this.cursor);
    	if (pos >= 0) {
			if (!cursor.moveToPosition(pos))
				throw new IllegalStateException("bad cursor pos=" + pos + " c=" + cursor + " c.getCount()=" + cursor.getCount());

    		// curRealPos carries the value getLayoutRes returned, which is how separator and
    		// entity rows are told apart here.
    		if (curRealPos == 2131558721) { 
    			if (cursor.getLong(0) == -2L) {
   					((PooledItemAdapter.PositionOwner) row).onTextChanged(pos, cursor.getString(1));
    			}
    		} else if (curRealPos == 2131558720) {
    			// Column 0 is passed both as the id and as the item id.
    			final long itemId = cursor.getLong(0);
    			final int entityType = cursor.getInt(4);
    			// Entity types must be below 8, and itemColumnMap needs an entry for every type
    			// that occurs.
    			if (entityType >= 8) throw new AssertionError(entityType);

   				// listId is the minimum depth of the entity registered for this type.
   				final int listId = ((LibraryEntity) UiUtils.assertNonNull(typeList.entityAt(entityType))).getMinDepth();

   				((PooledItemAdapter.ItemListener) row).onItemClick(itemHelper, listId,
   						cursor.getLong(0),
   						itemId,
   						pos,

   						cursor.getString(1),

   						cursor.getString(2),
   						cursor.getString(3),

   						itemColumnMap[entityType],
   						0,
   						false,
   						0,
   						0,
   						null);

   				// Entity rows are bound as not activated.
   				row.setActivated(false);
   				row.jumpDrawablesToCurrentState();
    		}
    	} else {
    		bindSpecialView(row, view, curRealPos, pos);
    	}
	}


	@Override
	public final int getIndexFor(final int position) {
		final FolderFilesList.FolderFilesData data = (FolderFilesList.FolderFilesData) currentItem;
		if (data != null && data.separatorPoses != null) {
			// Subtracts the total separator count, wherever the separators fall: with three
			// separators, position 10 maps to 7.
			return position - data.separatorPoses.length;
		}
		return position;
	}


	@Override
	public final int fillIndices(final int[] indices, final boolean invertValues) {
		if (invertValues) {
			final FolderFilesList.FolderFilesData data = (FolderFilesList.FolderFilesData) currentItem;
			if (data != null && data.separatorPoses != null) {
				final int[] positions = data.separatorPoses;
				final int oldSize = indices.length;
				int size = oldSize;

				// Every slot starts at 1 and each in-range separator slot is cleared, skipping
				// out-of-range ones; for five slots and separators {0, 3} the result is
				// [0,1,1,0,1] and 3 is returned.
				Arrays.fill(indices, 1);
				for (int i = 0; i < positions.length; i++) {
					final int position = positions[i];
					if (position >= 0 && position < oldSize) {
						indices[position] = 0;
						size--;
					}
				}

				return size;
			}
		}
		// Without inversion or separator data, every slot is 0 and the count is 0.
		Arrays.fill(indices, 0);
		return 0;
	}
}
