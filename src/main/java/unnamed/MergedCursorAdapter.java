/*
 * Shows two cursors as one list. Rows of the args cursor fill positions 0 to primaryCount-1, and
 * rows of the subLoader's cursor follow. Positions at or past primaryCount are shifted down by
 * primaryCount before the secondary cursor is read, and findPosition searches only that part. Ids
 * from the primary cursor are negated in reserveIds and fetchIds, so an equal id in the two
 * cursors stays distinct. The selected id is held in selectedId2 and compared against rows of both
 * cursors.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This class merges two cursors into one list. Both cursors will be scrolled as single one.
 */
public final class MergedCursorAdapter extends BaseCursorAdapter implements BaseCursorAdapter.PositionFinder {
	@Nullable
	public Cursor secondaryCursor;
	public int primaryCount;

	/**
	 * Passed as the view type for every secondary row.
	 */
	private int typeFlag;
	private int displayFlag;
	private int secondaryCount;

	/**
	 * Replaces the base selectedId through the overridden getter and setter.
	 */
	protected long selectedId2;
	/**
	 * Indexed by mode minus one to give the extra value for secondary rows.
	 */
	@NonNull
	private final int[] extraValues;

	public MergedCursorAdapter(@NonNull Context context, @NonNull ViewRecycler listView, @NonNull Arena itemHelper,
			int extraFlags, @NonNull int[] extraValues,
			int itemFlags, UriEntity textStyle, int listId) {
		// Uses view type 6, the type later used for primary rows.
		super(context, listView, itemHelper, 6, extraFlags,
				0, 0, itemFlags, 0, 0, 0, textStyle, null, false);
		displayMode = 1;
		flags = 1;
		displayFlag = 0;
		this.listId = listId;
		typeFlag = 1;
		this.extraValues = extraValues;
	}

	@Override
	protected final void bindCursor(@NonNull CursorQueries.QueryArgs args) {
		FoldersList.FoldersLoader fl = (FoldersList.FoldersLoader)args;
		super.bindCursor(fl);
		secondaryCursor = fl.subLoader != null ? fl.subLoader.getCursor() : null;
		secondaryCount = secondaryCursor != null ? secondaryCursor.getCount() : 0;
		primaryCount = cursor != null ? cursor.getCount() : 0;
		count = primaryCount+secondaryCount;
	}

	@Override
	public final long getSelectedId() {
		return selectedId2;
	}

	@Override
	public final void setSelectedId(long id) {
		selectedId2 = id;
	}

	public final void setParams(int headerRes, int itemType, int extraValue, int subtitleOptions,
			int countOptions, @Nullable String labelText) {
		this.headerRes = headerRes;
		this.itemType = itemType;
		this.extraValue = extraValue;
		subtitleRes = subtitleOptions;
		countRes = countOptions;
		this.labelText = labelText;
	}

	@Override
	public final int getLayoutRes(int viewType) {
		if(viewType >= 0) return R.layout.image_item;
		return super.getLayoutRes(viewType);
	}

	@Override
	public final int findPosition(long id, int pos, int start, int end, boolean dir) {
		if(id == 0) return -1;
		Cursor cursor = secondaryCursor;
		if(cursor == null || cursor.getCount() == 0) return -1;
		if(pos != -1) {
			pos = pos-primaryCount; if(pos < 0) pos = -1;
		}
		if(start != -1) {
			start = start-primaryCount; if(start < 0) start = 0;
		}
		if(end != -1) {
			end = end-primaryCount; if(end < 0) end = 0;
		}
		pos = DataUtils.findPositionById(cursor, 0, id, pos, start, end, dir);
		return pos != -1 ? pos+primaryCount : -1;
	}

	/**
	 * Each entry holds a merged position on input and receives an id. With 3 primary rows,
	 * position 1 gives the negated id of primary row 1, and position 4 gives the id of secondary
	 * row 1. Failed moves give 0.
	 */
	@Override
	public final void reserveIds(long[] ids) {
		int len = ids.length;
		Cursor c1 = this.cursor;
		Cursor c2 = secondaryCursor;

		if(len <= 0 || (c1 == null && c2 == null)) {
			Arrays.fill(ids, 0);
			return;
		}

		int c1count = c1 != null ? c1.getCount() : 0;

		// ids of the primary cursor are stored negated
		for(int i = 0; i < len; i++) {
			int pos = (int)ids[i];
			if(pos < c1count) {
				ids[i] = c1 == null || !c1.moveToPosition(pos) ? 0 : -c1.getLong(0);
			} else {
				ids[i] = c2 == null || !c2.moveToPosition(pos-c1count) ? 0 : c2.getLong(0);
			}
		}
	}

	/**
	 * Writes 1 or 0 into out for every row of both cursors in merged order, so out needs room for
	 * them all. Returns how many rows are in ids; primary rows are matched by their negated id.
	 */
	@Override
	public final int fetchIds(@NonNull long[] ids, @NonNull int[] out) {
		int len = ids.length;
		Cursor c1 = this.cursor;
		Cursor c2 = secondaryCursor;

		if(len <= 0 || (c1 == null && c2 == null)) {
			Arrays.fill(out, 0);
			return 0;
		}

		ListItemClick selection = new ListItemClick(len);
		for(int i = 0; i < len; i++) selection.put(ids[i], 1);

		int count = 0;
		int add = 0;

		if(c1 != null) {
			// Rewinding to -1 lets the moveToNext loop start at the first row.
			c1.moveToPosition(-1);
			while(c1.moveToNext()) {
				if(selection.get(-c1.getLong(0)) == 1) {
					out[add] = 1;
					count++;
				} else out[add] = 0;
				add++;
			}
		}

		if(c2 != null) {
			c2.moveToPosition(-1);
			while(c2.moveToNext()) {
				if(selection.get(c2.getLong(0)) == 1) {
					out[add] = 1;
					count++;
				} else out[add] = 0;
				add++;
			}
		}
		return count;
	}

	@Override
	protected final void bindRow(@NonNull View view, @NonNull ListItem li, int viewType, int pos) {
		if(pos < 0) {
			bindSpecialView(view, li, viewType, pos);
		} else if(pos < primaryCount) {
			// The base bindRow passes this.viewType to the view, so it is switched for each row: 6
			// for primary rows, 1 for secondary rows.
			this.viewType = 6;
			super.bindRow(view, li, viewType, pos);
		} else {
			this.viewType = 1;
			Cursor cur2 = UiUtils.nonNull(secondaryCursor);
			pos -= primaryCount;

			if(!cur2.moveToPosition(pos))
					throw new IllegalStateException("bad cursorPos="+pos+" c="+cur2+" c.getCount()="+cur2.getCount());
			if(view instanceof PooledItemAdapter.ItemListener) {
				long entityId = cur2.getLong(0);
				long aaid = cur2.getLong(aaColumn);
				int aaType;

				ListItemClick selection;
				// With 3 extra values, mode 2 gives extraValues[1], while mode 0 or 4 gives 0.
				if((selection = this.selection) != null && selection.size > 0 && (aaType = selection.get(aaid)) != 0) aaType =
						ListController.extractMode(aaType);
				else aaType = cur2.getInt(4);

				((PooledItemAdapter.ItemListener)view).onItemClick(
						itemHelper, typeFlag,
						aaid, entityId,
						pos+primaryCount,
						cur2.getString(1), cur2.getString(2), cur2.getString(3),
						listId, displayFlag, false, aaType,
						aaType <= 0 || aaType > extraValues.length ? 0 : extraValues[aaType-1],
						null);
				view.setActivated(entityId == selectedId2);
				view.jumpDrawablesToCurrentState();
			}
		}
	}

	@Override
	protected final void bindItemAaId(int pos, PooledItemAdapter.ItemListener il) {
		// Primary rows are skipped. getRowAaId is not overridden here, so secondary rows get the
		// base's 0.
		if(pos < primaryCount) return;
		Cursor c2 = this.secondaryCursor;
		pos = pos-primaryCount;

		if(c2 == null || !c2.moveToPosition(pos)) return;
		il.getBoundId();
		il.setBoundPosition(getRowAaId(c2, il.getBoundAAId()));
	}

}
