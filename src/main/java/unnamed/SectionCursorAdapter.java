/*
 * Lists cursor rows beneath two header rows at positions -2000 and -1000, whose text comes from
 * the current track in the state bus. bindCursor takes the cursor plus the id column and view type
 * from the query data. bindRow reads the item id, the id and two strings from each row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SectionCursorAdapter extends BaseListAdapter {

	protected int idColumnIndex = 0;
	protected @Nullable Cursor cursor;
	
	@NonNull
	private StateBus stringProvider;


	@Override
	protected final void bindCursor(final @NonNull CursorQueries.QueryArgs cur) {
		final SongListAdapter.SongListCursor sectionCur = (SongListAdapter.SongListCursor) cur; 
		cursor = sectionCur.getCursor();
		// Column that supplies the id passed to rows; until bound it is 0, the same column as the
		// item id.
		idColumnIndex = sectionCur.extraFlags;
		viewType = sectionCur.sortMode;
	}

	public SectionCursorAdapter(
			final @NonNull Context context,
			final @NonNull ViewRecycler viewRecycler,
			final @NonNull Arena arena,
			final UriEntity uriEntity,
			final StateBus stringProvider) {
		super(context, viewRecycler, arena,
				0,
				-1,
				0,
				-1,
				2130968686,
				uriEntity, "");
		
		this.stringProvider = stringProvider;
	}

	@Override
	public final int getLayoutRes(final int pos) {
		// Non-negative positions share one value, and both header positions share another.
		if (pos >= 0) {
			return 2130968688;
		}
		switch (pos) {
		case -2000:
		case -1000: {
			return 2130968689;
		}
		default:
		}
		return super.getLayoutRes(pos);
	}

	@Override
	protected final void bindRow(@NonNull final View row, @NonNull final ListItem view,
			final int curRealPos, final int pos) {
    	final Cursor cursor = (Cursor) UiUtils.nonNull(this.cursor);
    	if (pos >= 0) {
			// pos must be a valid row of the current cursor; otherwise binding fails with the
			// cursor and its count in the message.
			if (!cursor.moveToPosition(pos))
				throw new IllegalStateException( "bad cursor pos=" + pos + " c=" + cursor + " c.getCount()=" + cursor.getCount());
			
    		if (row instanceof PooledItemAdapter.ItemListener) {
    			final long itemId = cursor.getLong(0);
    			final long id = cursor.getLong(idColumnIndex);

    			((PooledItemAdapter.ItemListener) row).onItemClick(itemHelper, viewType,
   						id,

   						itemId,
   						pos,

   						cursor.getString(1),

   						cursor.getString(2),
   						null,

   						0,
   						0,
   						false,
   						0,
   						0,
   						null);

   				// Item rows are bound as not activated.
   				row.setActivated(false);
   				row.jumpDrawablesToCurrentState();
    		}
    	} else {
    		bindSpecialView(row, view, curRealPos, pos);
    	}
	}

	@Override
	protected final void bindSpecialView(@NonNull final View row, final ListItem view,
			final int curRealPos, final int pos) {
		switch (pos) {
		case -2000: {
			// Header rows must be ViewGroups whose first child is a TextView.
			final TextView textView = (TextView) ((ViewGroup) row).getChildAt(0);
			// Read at bind time, so the header shows the track that is current when the row binds;
			// with no track, or no playlist name or cue path, a fixed string resource is shown
			// instead.
			final Track data = (Track) stringProvider.getStateValue(R.id.state_cur);
			if (data != null && data.playlistName != null) {
				textView.setText(data.playlistName);
			} else {
				textView.setText(2131231509);
			}
			break;
		}
			
		case -1000: {
			final TextView textView = (TextView) ((ViewGroup) row).getChildAt(0);
			final Track data = (Track) stringProvider.getStateValue(R.id.state_cur);
			if (data != null && data.cuePath != null) {
				textView.setText(data.cuePath);
			} else {
				textView.setText(2131231508);
			}
			break;
		}
		default:
			super.bindSpecialView(row, view, curRealPos, pos);
		}			
	}
}
