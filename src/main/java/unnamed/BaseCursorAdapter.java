/*
 * Adapts a query result cursor to list rows. bindCursor keeps the query's cursor and section-text
 * column, and every later read first moves that shared cursor to the wanted position. Column 0
 * holds the row id used for stable ids, id search and highlighting the selected row. Columns 1 to
 * 3 give the three row strings, and aaColumn gives a per-row value that getRowAaId turns into a
 * mode for the view. Negative positions are special rows: they go to bindSpecialView or
 * bindRowText, which read the metaCursor of the current query args instead of the row cursor.
 */
package unnamed;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.View;

import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class BaseCursorAdapter extends BaseListAdapter implements ItemProvider.SearchMatcher, ItemProvider.IdSource,
		ItemProvider.ViewBinder, ItemProvider.TextIndexSupport, ItemProvider.StableIdProvider {
	/**
	 * Created on first call to getBoundCallback and reused after that.
	 */
	@Nullable
	private ItemProvider.ItemCallback binder;
	@Nullable
	protected Cursor cursor;
	/**
	 * Column copied by copySectionTitle; -1 turns section titles off.
	 */
	protected int textColumn;

	/**
	 * A row whose column-0 id equals this is drawn activated; match treats id 0 as no id.
	 */
	protected long selectedId = 0;
	/**
	 * Stays 0, the id column, until a subclass sets it; IndexedCursorAdapter takes it from the
	 * args' extraCount.
	 */
	protected int aaColumn = 0;
	/**
	 * Optional map from a row's aaColumn value to a packed mode, consulted before the cursor's own
	 * mode column.
	 */
	@Nullable
	protected ListItemClick selection;
	protected int itemFlags;

	protected int extraFlags;
	protected int listId;
	protected int extraValue;
	protected boolean isCompact;

	public BaseCursorAdapter(@NonNull Context context, @NonNull ViewRecycler listView, @NonNull Arena itemHelper, int viewType, int extraFlags,
			int headerRes, int itemType, int flags,
			int extraLabelRes, int subtitleRes, int countOptions, @NonNull UriEntity textStyle, @Nullable String labelText,
			boolean isCompactMode) {
		super(context, listView, itemHelper, viewType, headerRes, itemType, subtitleRes, countOptions, textStyle, labelText);
		// itemFlags is used only for the header row bound in bindRowText.
		itemFlags = flags;
		this.extraFlags = extraFlags;
		// Last int handed to the header row's view; MergedCursorAdapter.setParams can change it.
		extraValue = 0;
		isCompact = (isCompactMode);
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		// Clearing the reference after the base closes currentItem makes getStableId, match and
		// copySectionTitle fall back to 0, -1 or no copy.
		cursor = null;
	}

	public final void setSelection(ListItemClick selection) {
		this.selection = selection;
	}

	public long getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(long id) {
		selectedId = id;
	}

	@Override
	public long getStableId(int currentpos) {
		// Also returns 0 for a null cursor, a position outside 0 to count-1, or a failed move; for
		// count 10, position 10 gives 0.
		if(currentpos == -1) return 0;
		Cursor cursor = this.cursor;
		if(cursor != null && currentpos >= 0 && currentpos < count && cursor.moveToPosition(currentpos)) return cursor.getLong(0);
		return 0;
	}

	@Override
	public int match(long id, int curPos, int startPos, int endPos, boolean fullScan) {
		// Returns -1 for id 0, a missing cursor or an empty cursor; otherwise DataUtils searches
		// column 0 within the given bounds.
		if(id == 0) return -1;
		Cursor cursor = this.cursor;
		return cursor != null && cursor.getCount() != 0 ? DataUtils.findPositionById(cursor, 0, id, curPos, startPos, endPos, fullScan) : -1;
	}

	@Nullable
	public final Cursor getCursor() {
		return cursor;
	}

	@Override
	protected void bindCursor(@NonNull CursorQueries.QueryArgs args) {
		// setCursor has already set count and currentItem before this runs, so subclasses may read
		// or change them here.
		Cursor c = args.getCursor();
		cursor = c;
		textColumn = args.azColumn;
	}

	/**
	 * Default mode for every row; subclasses override it to read the selection or the cursor.
	 */
	protected int getRowAaId(@NonNull Cursor cursor, long id) {
		return 0;
	}

	@Override
	public void reserveIds(long[] ids) {
		reserveCursorIds(ids, cursor);
	}

	@Override
	public int fetchIds(@NonNull long[] ids, @NonNull int[] selFlags) {
		return fetchCursorIds(ids, selFlags, cursor);
	}

	@Override
	public final void copySectionTitle(int pos, CharArrayBuffer buffer) {
		int col = textColumn;
		// With -1 the buffer is left untouched, as it also is for a negative position, no cursor,
		// count 0 or a failed move.
		if(col == -1) return;

		Cursor cursor = this.cursor;
		if(pos >= 0 && cursor != null && count != 0 && cursor.moveToPosition(pos)) cursor.copyStringToBuffer(col, buffer);
	}

	@Override
	public int getSectionFor(int position) {
		CursorQueries.QueryArgs currentItem = this.currentItem;
		if(currentItem == null) return -1;
		int[] azPoses = currentItem.azPoses;
		// Section indexes come precomputed in azPoses; with 5 entries, position 5 gives -1.
		if(azPoses == null || azPoses.length <= position) return -1;
		return azPoses[position];
	}

	protected int getFlagsFor(int aaid) {
		// The same extraFlags for every mode here; the aaid argument matters only to overriding
		// subclasses.
		return extraFlags;
	}

	@Override
	protected void bindRow(@NonNull View view, @NonNull ListItem li, int viewType, int position) {
		Cursor cursor = UiUtils.nonNull(this.cursor);
		// Nonnegative positions are cursor rows. Only ItemListener views are bound, and a failed
		// move throws IllegalStateException. The mode from getRowAaId is computed before the call
		// so getFlagsFor can depend on it.
		if(position >= 0) { // normal position
			if(view instanceof PooledItemAdapter.ItemListener) {
				if(!cursor.moveToPosition(position))
						throw new IllegalStateException("bad cursor pos="+position+" c="+cursor+" c.getCount()="+cursor.getCount());

				long entityId = cursor.getLong(0);
				long icon = cursor.getLong(aaColumn);

				int aaid = getRowAaId(cursor, icon);

				((PooledItemAdapter.ItemListener)view).onItemClick(	itemHelper, this.viewType,
						icon, entityId,
						position,
						cursor.getString(1), cursor.getString(2), cursor.getString(3),
						this.listId, this.displayMode, isCompact, aaid, getFlagsFor(aaid),
						null);
				// Marks the selected row, and jumpDrawablesToCurrentState skips the state-change
				// animation on a recycled view.
				view.setActivated(entityId == selectedId);
				view.jumpDrawablesToCurrentState();
			}
		} else bindSpecialView(view, li, viewType, position);
	}

	@Override
	public final int bindTo(int pos, LayoutItem.ItemInfoReceiver.ItemInfo info) {
		// Only the header row at -1 with EntryInfo args and a metaCursor reports itemType and an
		// id. That id is read from metaCursor column extraCount at its current row, without moving
		// it. Every other case reports type 0.
		if(pos == -1) {
			CursorQueries.QueryArgs args = this.currentItem;
			if((args instanceof ListLayoutBase.EntryInfo)) {
				Cursor metaCursor = args.metaCursor;
				if(metaCursor != null) {
					info.id = metaCursor.getLong(((ListLayoutBase.EntryInfo)args).extraCount);
					info.aaType = this.itemType;
					return this.itemType;
				}
			}
		}
		info.aaType = 0;
		return 0;
	}

	@Override
	protected void bindRowText(@NonNull View view, @NonNull ListItem li, int viewType, int position) {
		CursorQueries.QueryArgs ql = this.currentItem;
		// TrackItemListener views and non-EntryInfo args go to the base. Otherwise the view must
		// be an ItemListener, or the cast throws. A null metaCursor binds nothing and skips the
		// base as well.
		if((ql instanceof ListLayoutBase.EntryInfo) && !(view instanceof PooledItemAdapter.TrackItemListener)) {
			ListLayoutBase.EntryInfo info = (ListLayoutBase.EntryInfo)ql;
			Cursor metaCursor = ql.metaCursor;
			if(metaCursor != null) {
				long itemid = metaCursor.getLong(0);
				// Title and subtitle from the args override metaCursor columns 1 and 3 when set.
				String text1 = info.titleText != null ? info.titleText : metaCursor.getString(1);
				String text2 = metaCursor.getString(2);
				String text3 = info.subtitleText != null ? info.subtitleText : metaCursor.getString(3);

				long icon = metaCursor.getLong(((ListLayoutBase.EntryInfo)ql).extraCount);
				((PooledItemAdapter.ItemListener)view).onItemClick(	itemHelper, this.itemType,
						icon, itemid,
						-1,
						text1, text2, text3,
						this.itemFlags, this.flags, false, 0, this.extraValue,
						null);
				if(view instanceof PooledItemAdapter.ItemDelegate) ((PooledItemAdapter.ItemDelegate)view).onPositionChanged(rowStyle);
				view.setActivated(false);
				view.jumpDrawablesToCurrentState();
			}
		} else super.bindRowText(view, li, viewType, position);
	}

	/**
	 * Lazily creates and caches one callback that refreshes the mode of AAItemView rows only.
	 */
	@NonNull
	public final ItemProvider.ItemCallback getBoundCallback() {
		ItemProvider.ItemCallback cb = this.binder;
		if(cb == null) {
			cb = new ItemProvider.ItemCallback() {
				@Override
				public final void onItem(int pos, @NonNull ListItem li) {
					View view = li.getView();
					if(view instanceof AAItemView) {
						AAItemView il = (AAItemView)view;
						bindItemAaId(pos, il);
					}
				}
			};
			this.binder = cb;
		}
		return cb;
	}

	protected void bindItemAaId(int pos, PooledItemAdapter.ItemListener il) {
		Cursor c = this.cursor;
		// Nothing is set when there is no cursor or the move fails. Otherwise the view's bound
		// position gets the mode computed from its own bound AA id at this row.
		if(c != null && c.moveToPosition(pos)) {
			il.getBoundId();
			il.setBoundPosition(getRowAaId(c, il.getBoundAAId()));
		}
	}

	/**
	 * @see MergedCursorAdapter
	 */
	public interface PositionFinder {
		/**
		 * Both implementations here return -1 when the id is not found, and otherwise its list
		 * position.
		 */
		int findPosition(long targetId, int pos, int start, int end, boolean toEnd);
	}
}
