/*
 * Adapter for song rows with header and footer rows: special view types map to their own layouts,
 * and the stored headerText and footerText are written into the first child of those views. Both
 * bind paths copy the cursor's sort mode into viewType before the base section binding runs.
 * getItemId reads the row id from aaColumn and falls back to 0.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.eclipse.jdt.annotation.NonNull;

public final class HeaderListItem extends IndexedCursorAdapter {

	@Override
	protected final void bindCursor(@NonNull CursorQueries.QueryArgs cursor) {
		bindHeaderState((SongListAdapter.SongListCursor) cursor);
	}

	@Override
	protected final void bindSectionCursor(@NonNull BaseMediaListItem.ListItemData cursor) {
		bindHeaderState((SongListAdapter.SongListCursor) cursor);
	}

	public HeaderListItem(@NonNull Context context, @NonNull ViewRecycler host, @NonNull Arena viewCache, UriEntity entry) {
		super(context, host, viewCache, 0, 0, -1, 0, 0, -1, 2130968684, entry, null, false);
		displayMode = 0;
	}

	@Override
	public final int getLayoutRes(int viewType) {
		// Type -4 and the header and footer types -2000 and -1000 have their own layouts; every
		// other type uses the row layout.
		switch (viewType) {
			case -4: return 2130968684;
			case -2000:
			case -1000: return 2130968679;
		}
		return 2131558720;
	}

	public final void updateViewAt(@NonNull View child, int pos) {
		if (child instanceof PooledItemAdapter.ItemListener) {
			bindItemAaId(pos, (PooledItemAdapter.ItemListener) child);
		}
	}

	@Override
	protected final void bindSpecialView(@NonNull View view, @NonNull ListItem item, int mode, int type) {
		String text;
		switch (type) {
			case -2000: {
				text = headerText;
				((TextView) ((ViewGroup) view).getChildAt(0)).setText(text);
				break;
			}
			case -1000: {
				text = footerText;
				((TextView) ((ViewGroup) view).getChildAt(0)).setText(text);
				break;
			}
			default:
				super.bindSpecialView(view, item, mode, type);
		}
	}

	private void bindHeaderState(@NonNull SongListAdapter.SongListCursor c) {
		int sortMode = c.sortMode;
		// Copied before delegating, so the base binding runs with the new view type.
		viewType = sortMode;

		super.bindSectionCursor(c);
	}

	public final long getItemId(int pos) {
		Cursor cursor = this.cursor;
		final long value;
		// A missing cursor, an out-of-range position or a failed move gives 0.
		if (cursor != null && pos >= 0 && pos < count && cursor.moveToPosition(pos)) {
			value = cursor.getLong(aaColumn);
		} else {
			value = 0;
		}
		return value;
	}

	public String headerText;
	public String footerText;
}
