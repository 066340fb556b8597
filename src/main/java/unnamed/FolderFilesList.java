/*
 * Runs a folder-file search and shows the results as a list whose cursor rows are grouped by
 * search entity type. The filter text comes from the "flt" query parameter or from the saved
 * search string. setFilter, applyFilter and release pass it to requeryWithFilter, which stores it,
 * rebuilds the search URI and marks the list dirty. createCallback builds the per-type projection
 * table and wraps it in a FolderFilesData query, whose cursor becomes currentEntry. getItemUri
 * records the position, id and entity it opened, and findPosition reuses them to restore that row.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class FolderFilesList extends ListLayoutBase {


	/**
	 * Builds a new FolderFilesList for every call, so create never yields null here.
	 */
	public static final class FolderFilesListFactory implements ListSource.Factory {
		@Override
		public final @Nullable ListSource create(@NonNull ListSource.Environment2 env2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new FolderFilesList(env2, uriEntity, listener);
		}
	}

	/**
	 * Query arguments holding the URI and projection table; later code reads its cursor,
	 * separatorCount and separatorPoses.
	 */
	public static final class FolderFilesData extends CursorQueries.SearchArgs {
		public FolderFilesData(@NonNull Uri uri, final @NonNull String[][] projections) {
			super(uri, projections);
		}
	}

	/**
	 * Id of the row last opened by getItemUri; findPosition compares it with the id it is asked
	 * for.
	 */
	private long lastId;

	/**
	 * Cursor position stored together with lastId, returned by findPosition when the same item
	 * comes back.
	 */
	private int lastPosition;

	/**
	 * Entity resolved from the last opened row's type column; findPosition matches it against an
	 * item's data source or parent.
	 */
	private @Nullable LibraryEntity lastItem;

	/**
	 * Row template: column 0 id, column 1 title (set in createCallback), 2 artist and album, 3
	 * meta, 4 the slot index as text. The "7" matches this row's slot in PROJECTIONS.
	 */
	private static final @NonNull String[] PROJECTION = new String[] {
			"folder_files._id", null
		, "artist||' - '||album"
		, "folder_files.meta"
		, Integer.toString(7)
	};

	/**
	 * Eight slots: 0 to 6 stay null here and are filled per entity by fillProjectionRow; slot 7 is
	 * PROJECTION.
	 */
	private static final @NonNull String[][] PROJECTIONS = new String[][] {
		null, null, null, null, null, null, null, PROJECTION
		};

	public @Nullable String filter;

	/**
	 * Per-instance deep copy of PROJECTIONS, built on the first createCallback call and reused
	 * afterwards.
	 */
	private @Nullable String[][] projection;

	/**
	 * Theme attributes for the adapter, resolved once in createViewCache; only index 0 is filled.
	 */
	private @Nullable int[] attrs;

	public FolderFilesList(@NonNull ListSource.Environment2 env2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env2, uriEntity, listener);

		// A missing flt parameter leaves filter null, which lets the saved search string take over below.
		this.filter = this.mUri.uri.getQueryParameter("flt");
		// With no usable flt parameter, the saved search string is adopted and applied through
		// super.setFilter, bypassing this class's override.
		if(Utils.isNullOrEmpty(this.filter) && Utils.isNotEmpty(TypedPrefs.search_string)) {
			filter = TypedPrefs.search_string;
			Uri uri = buildFilterUri(Utils.emptyIfNull(TypedPrefs.search_string));
			super.setFilter(new UriEntity(appState.searchProvider, uri));
		}
	}

	@Override
	public final void setFilter(final UriEntity uriEntity) {
		// A non-empty flt goes through applyFilter, which skips unchanged text. An empty one
		// replaces the filter only while no search is active, so an active search is kept.
		String newFilter = uriEntity.uri.getQueryParameter("flt");
		if(newFilter != null && newFilter.length() != 0) {
			applyFilter(newFilter);
		} else if(this.filter == null) {
			// Set only if there was no search filter applied
			super.setFilter(uriEntity);
		}
	}

	@Override
	public final int getSortColumn(final @NonNull UriEntity uriEntity) {
		// Column 1 sorts when the URI's entity is this list's own entity, otherwise column 0.
		return uriEntity.entity == this.mUri.entity ? 1 : 0;
	}

	@Override
	public final ListSource derive(final int pos, boolean intents) {
		return null;
	}

	@Override
	public final void release() {
		// Marks the list dirty and re-runs the search; with a null filter only the dirty flag
		// changes.
		this.mDirty = true;
		requeryWithFilter();
	}

	public final void applyFilter(@NonNull String flt) {
		// The trimmed text is compared, so " abc " while filter is "abc" triggers no requery.
		flt = Utils.nonNull(flt.trim());
		if(!Utils.contentEquals(filter, flt)) {
			filter = flt;
			requeryWithFilter();
		}
	}

	private void requeryWithFilter() {
		String flt = filter;
		if(flt != null) {
			// Persisting the text lets a later instance pick it up in the constructor.
			TypedPrefs.search_string = flt;
			Uri uri = buildFilterUri(flt);
			super.setFilter(new UriEntity(appState.searchProvider, uri));
			mDirty = true;
			// If the layout state holds a position, super.release handles the reload; otherwise
			// mState and mLastLoadTime are reset instead.
			if(((VerticalGridEdgeEffect)mLayoutState).hasPosition()) {
				super.release();
			} else {
				mState = 0;
				mLastLoadTime = 0L;
			}
		}
	}

	public final boolean isReadOnly() {
		return false;
	}

	@Override
	public final boolean isSameItem(ListSource item) {
		// A media item counts as the same only when it came from search; any other source counts
		// unless it is one of the two folder list types.
		return(item instanceof BaseMediaListItem) ?
				((BaseMediaListItem)item).isFromSearch()
				: !(item instanceof FolderFilesList) && !(item instanceof FolderItemsList);
	}

	@Override
	public final int getSortMode() {
		return 1;
	}

	private @NonNull Uri buildFilterUri(@NonNull String flt) {
		// Clears any existing query so the search URI carries just the flt parameter.
		return Utils.assertNonNull(appState.searchProvider.getContentUri().buildUpon().clearQuery().appendQueryParameter("flt", flt).build());
	}

	/**
	 * Clones each row so edits to the copy never touch the static arrays; null rows stay null.
	 */
	private static final @NonNull String[][] copyProjections(String[][] orig) {
		String[][] ret = new String[orig.length][];
		for(int i = 0; i < orig.length; i++) {
			String[] strs = orig[i];
			if(strs != null) {
				ret[i] = strs.clone();
			}
		}
		return ret;
	}

	/**
	 * Fills a fresh row from the entity at index type, then stores type in column 4. For example,
	 * type 3 gives "3", which getItemUri later passes to entityAt.
	 */
	private void fillProjectionRow(@NonNull String[][] projs, int type) {
		String[] proj = new String[PROJECTION.length];
		projs[type] = proj;

		fillLabels((LibraryEntity.NullColumns)Utils.assertNonNull(appState.searchProvider.entityAt(type)), proj);
		proj[4] = Integer.toString(type);
	}

	@Override
	protected final int getSpanCount(ListWidgetBase.ListConfig config) {
		return -1;
	}

	@Override
	protected final void updateZoom() {
	}

	@Override
	protected final int getSelectionMode(String[] filterByType) {
		// Any call fails with AssertionError.
		throw new AssertionError();
	}

	@Override
	protected final void updateLayout(@NonNull final ListWidgetBase.ListConfig config) {
		// Single span; the column count comes from the config.
		layoutId = 0;
		spanCount = 1;
		columnCount = config.listColumnCount;
		extraRes = 2131559050;
	}

	@Override
	protected final VerticalGridEdgeEffect createLayoutStateFrom(DisplayMetrics dm, VerticalGridEdgeEffect layout, ListWidgetBase.ListConfig config) {
		config = Utils.assertNonNull(config);

		updateLayout(config);

		// Reusing the existing section keeps the row callback across relayouts; a new one is built
		// only on first layout.
		final PowerListCallback section = layout != null ? layout.section : createItemRow(config);
		final VerticalGridEdgeEffect result = new VerticalGridEdgeEffect(spanCount, section, columnCount, sortMode, dm.density);
		result.setLayoutId(layoutId);
		return result;
	}

	@Override
	protected final LayoutItem createLayoutState(DisplayMetrics dm, LayoutItem layout, ListWidgetBase.ListConfig config) {
		return createLayoutStateFrom(dm, (VerticalGridEdgeEffect)layout, config);
	}

	@Override
	protected final @NonNull BaseListAdapter createViewCache() {
		// The attribute array is resolved from the theme once and shared by all later adapters.
		int[] attrs = this.attrs;
		if(attrs == null) {
			attrs = new int[8];
			this.attrs = attrs;
			attrs[0] = Utils.resolveAttr(this.ctx, 2130772310);
		}
		return new PlaylistCursorAdapter(ctx, env.getViewCache(), this.mArtProvider, mUri.entity.getMinDepth(), mUri, attrs,
				getTitle());
	}

	@Override
	protected final int getItemWidth(final ListWidgetBase.ListConfig config) {
		return config.itemWidth;
	}

	@Override
	protected final @NonNull TouchEventHandler createRowFactory(ListWidgetBase.ListConfig config) {
		return new PowerListTouchHandler(ctx, new OverscrollController(ctx, false));
	}

	@Override
	protected final @NonNull Operation createLoadTask(final CursorQueries api, final ExecutorProvider services) {
		// The search runs on the query API's executor, and LoadCallback is delivered on the main
		// executor.
		CursorQueries.SearchListOperation op = api.new SearchListOperation();
		op.setExecutor(api.executor.getExecutor());
		return op.chain(new LoadCallback()).setExecutor(services.mainExecutor);
	}

	@Override
	public final CursorQueries.QueryArgs createCallback() {
		Uri uri = mUri.uri;
		if(this.projection == null) {

			String[][] projections = copyProjections(PROJECTIONS);
			this.projection = projections;

			// Slots 0 to 6 are filled only when the table is first built.
			fillProjectionRow(projections, 0);
			fillProjectionRow(projections, 1);
			fillProjectionRow(projections, 2);
			fillProjectionRow(projections, 3);
			fillProjectionRow(projections, 4);
			fillProjectionRow(projections, 5);
			fillProjectionRow(projections, 6);
		}

		String[] pj = projection[7];
		// The title column is chosen on every call, so a change to title_filename applies to the
		// next query.
		if(TypedPrefs.title_filename) {
			pj[1] = "folder_files.name";
		} else {
			pj[1] = "title_tag";
		}
		return new FolderFilesData(uri, projection);
	}

	@Override
	public final boolean removeItems(final int[] messages) {
		// Writes two resource ids, so messages needs at least two slots.
		messages[0] = 2130968716;
		messages[1] = 2131558716;
		return true;
	}

	@Override
	public final @Nullable Uri getItemUri(int pos, boolean itentOrMenu) {
		LibraryEntity entity = null;
		Uri uri = null;
		long id;

		FolderFilesData data = (FolderFilesData)currentEntry;
		if(data != null) {
			Cursor cursor = data.getCursor();
			// Rows qualify only with a non-zero id and at least five columns, because the type is
			// read from column 4.
			if((cursor != null) && (pos >= 0) && (pos < cursor.getCount()) && (cursor.moveToPosition(pos))
				&& (id = cursor.getLong(0)) != 0
				&& cursor.getColumnCount() >= 5
			) {
				int typeId = cursor.getInt(4);
				entity = appState.searchProvider.entityAt(typeId);

				// The last* fields are updated before the entity check, so they change even when
				// no URI results.
				this.lastPosition = pos;

				this.lastId = id;
				this.lastItem = entity;

				// File entities go through handleItemAction with the column-1 title; media library
				// entities get a files URI marked from_search=1. Any other entity yields null.
				if(entity instanceof RestFilesBase) {
					Uri filesuri = appState.files.buildItemUri(id, pos).build();

					filesuri = Utils.assertNonNull(filesuri);

					final String title = Utils.emptyIfNull(cursor.getString(1));
					uri = BaseMediaListItem.handleItemAction(this, filesuri, id, title, TypedPrefs.list_item_action);

				} else if(entity instanceof MediaLibraryBase) {
					MediaLibraryBase libraryEntity = (MediaLibraryBase)entity;

					Uri filesuri = libraryEntity.buildFilesUri(id, 0L, pos).appendQueryParameter("from_search", "1").build();
					uri = filesuri;
				}
			}
		}
		return uri;
	}

	@Override
	public final int findPosition(long id, int pos, @NonNull ListSource item, boolean fromUser) {
		// Id 0 never has a position.
		if(id == 0L) {
			pos = -1;
		} else {
			int typeId;
			// Reuse the last opened position if the item belongs to the same entity
			if(id == lastId && lastItem != null && (lastItem instanceof RestFilesBase && lastItem == item.getDataSource() || lastItem == item.getDataSource().getParentEntity())) {
				pos = lastPosition;
				typeId = appState.searchProvider.indexOfEntity(Utils.nonNull(lastItem));
			} else {
				typeId = appState.searchProvider.indexOfEntity(item.getDataSource());
			}
			// An entity unknown to the search provider cannot be in this list.
			if(typeId == -1) {
				pos = -1;
			} else {
				FolderFilesData data = (FolderFilesData)currentEntry;
				if(data != null) {
					Cursor cursor = data.getCursor();
					// The candidate position counts only if the cursor row there still carries the
					// same id; otherwise -1.
					if(cursor != null && pos != -1 && cursor.moveToPosition(pos) && cursor.getLong(0) == id) {
						return pos;
					}
				}
				pos = -1;
			}
		}
		return pos;
	}

	@Override
	public final int getLayoutRes() {
		return 2131558723;
	}

	@Override
	public final int getFooterPos() {
		return 2130968700;
	}

	@Override
	public final int getItemLayoutId() {
		return -1;
	}

	@Override
	public final Uri getDefaultUri() {
		return null;
	}

	@Override
	public final int getFirstPos() {
		return -1;
	}

	@Override
	public final int getCount() {
		return 0;
	}

	@Override
	public final void onInflateView(ViewGroup inflated) {
		// Hides the view with this id in the inflated layout; the lookup must find it.
		View filterRow = inflated.findViewById(2131559121);
		filterRow.setVisibility(View.GONE);
	}

	@Override
	public final UriAndIds getUriAndIdsFor(long[] ids, boolean fixedAction) {
		UriAndIds uriAndIds = super.getUriAndIdsFor(ids, fixedAction);

		FolderFilesData callback = (FolderFilesData)currentEntry;
		if(uriAndIds == null || callback == null) {
			return null;
		}

		if(ids.length == 0) {
			return null;
		}

		// The result is built only when every selected row is in ids.
		if(((ListWidget)env.getList()).getSelectionCount() != ids.length) {
			return null;
		}

		// Build "types" extra: How many items of each type selected
		Cursor cursor = callback.getCursor();
		if(cursor == null) {
			return null;
		}
		int[] selectionArray = ((ListWidget)env.getList()).getSelectionArray();
		if(selectionArray == null) {
			return null;
		}
		// Counts selected rows per type while they are read in cursor order. Types must not
		// decrease. Example: selected types 0,0,2,2,2 give typeCount[0]=2 and typeCount[2]=3.
		int[] typeCount = new int[8];

		int typeCountForType = 0;
		int lastType = 0;
		for(int i = 0; i < selectionArray.length; i++) {
			// The loop index is the cursor position, and a zero entry marks an unselected row.
			if(selectionArray[i] == 0) {
				continue;
			}
			if(!cursor.moveToPosition(i) || cursor.getColumnCount() <= 4) {
				return null;
			}
			int type = cursor.getInt(4);
			if(lastType != type) {
				if(type < lastType) {
					return null; // Items are not grouped by types, internal error
				}
				typeCount[lastType] = typeCountForType;
				lastType = type;
				typeCountForType = 1;
			} else {
				typeCountForType++;
			}
		}
		typeCount[lastType] = typeCountForType;

		Utils.assertNonNull(uriAndIds.extraParams).putIntArray("types", typeCount);

		return uriAndIds;
	}

	@Override
	public final boolean isSelected(int pos) {
		final FolderFilesData callback = (FolderFilesData)currentEntry;
		// A negative separatorCount selects nothing; otherwise every position at or past it counts
		// as selected.
		if(callback == null || callback.separatorCount < 0) {
			return false;
		}
		return pos >= callback.separatorCount;
	}

	/**
	 * Collects the ids of all rows that carry a type column, with per-type counts in the "types" extra.
	 * Returns null if the rows are not grouped by type.
	 */
	public final @Nullable UriAndIds buildSelectionUris() {
		FolderFilesData callback = (FolderFilesData)currentEntry;
		if(callback != null) {
			Cursor cursor = callback.getCursor();
			if(cursor != null) {
				int[] seps = callback.separatorPoses;
				// Each separator position takes a cursor row without an item id, so the id array
				// is sized total minus separators.
				final int sepN = (seps != null? seps.length : 0);
				final int total = cursor.getCount();
				final int count = total - sepN;
				if(count > 0) {
					long[] itemIds = new long[count];
					int[] typeCount = new int[8];

					// Resets the cursor before the walk; each row is then visited by absolute
					// position.
					cursor.moveToPosition(-1);
					int idx = 0;
					int typeCountForType = 0;
					int lastType = 0;
					for(int i = 0; i < total; i++) {
						if(cursor.moveToPosition(i)) {
							// Rows with four or fewer columns are skipped and take no slot in
							// itemIds.
							if(cursor.getColumnCount() > 4) {
								// 4 = type
								itemIds[idx++] = cursor.getLong(0);

								int type = cursor.getInt(4);
								if(lastType != type) {
									if(type < lastType) {
										return null; // Items are not grouped by types, internal error
									}
									typeCount[lastType] = typeCountForType;
									lastType = type;
									typeCountForType = 1;
								} else {
									typeCountForType++;
								}
							}
						} else {
							return null;
						}

					}
					typeCount[lastType] = typeCountForType;

					// Create uri
					Bundle extras = new Bundle();
					// The URI comes from the current entity and URI, with the per-type counts
					// attached as the "types" extra.
					Uri uri = mUri.entity.buildUri(mUri.uri, false);

					UriAndIds result = new UriAndIds(uri, itemIds, null, extras);
					extras.putIntArray("types", typeCount);

					return result;
				}
			}
		}
		return null;
	}

}
