package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Item adapter whose view type is the layout resource of the row: the layout is asked for by
 * position (rows at negative positions are the list's special rows), inflated once per type
 * and bound by bindRow.
 */
public abstract class LayoutTypeAdapter extends PooledItemAdapter {

	public LayoutTypeAdapter(@NonNull Context context, @NonNull ViewRecycler pool) {
		super(context, pool);
	}

	@Override
	public int getViewTypeFor(int pos) {
		return getViewType(pos);
	}

	public int getViewType(int pos) {
		return getLayoutRes(pos);
	}

	public int getLayoutRes(int pos) {
		return getItemLayoutRes(pos);
	}

	/**
	 * 0 when the adapter has no layout for the position.
	 */
	public int getItemLayoutRes(int pos) {
		return 0;
	}

	@Override
	@NonNull
	public View createView(int type) {
		return inflater.inflate(type, null, false);
	}

	@Override
	public void bindView(@NonNull View view, @NonNull ListItem info, int viewType, int pos) {
		bindRow(view, info, viewType, pos);
	}

	protected void bindRow(@NonNull View view, @NonNull ListItem li, int viewType, int position) {
	}

	@Override
	public void onDetached() {
		onCleanup();
	}

	/**
	 * Runs when the last owner released the adapter.
	 */
	protected void onCleanup() {
		reset();
	}

	/**
	 * Drops the rows the adapter loaded; runs with onCleanup.
	 */
	protected void reset() {
	}

	/**
	 * Turns the list positions in ids into the ids of column 0, in place; 0 where the cursor has
	 * no such row.
	 */
	protected static void reserveCursorIds(@NonNull long[] ids, @Nullable Cursor cursor) {
		for(int i = 0; i < ids.length; i++) {
			ids[i] = cursor == null || !cursor.moveToPosition((int)ids[i]) ? 0 : cursor.getLong(0);
		}
	}

	/**
	 * Marks with 1 in out, by list position, the rows whose column 0 is one of ids, 0 the others.
	 * Returns the number of rows marked.
	 */
	protected static int fetchCursorIds(@NonNull long[] ids, @NonNull int[] out, @Nullable Cursor cursor) {
		Arrays.fill(out, 0);
		if(ids.length == 0 || cursor == null) return 0;
		ListItemClick selection = new ListItemClick(ids.length);
		for(long id : ids) selection.put(id, 1);
		int count = 0;
		cursor.moveToPosition(-1);
		while(cursor.moveToNext() && cursor.getPosition() < out.length) {
			if(selection.get(cursor.getLong(0)) == 1) {
				out[cursor.getPosition()] = 1;
				count++;
			}
		}
		return count;
	}
}
