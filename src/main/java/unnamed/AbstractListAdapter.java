/*
 * Cursor-backed list sources for library category entities, built on ListLayoutBase. The query
 * side runs createCallback → createItemInfo, which builds the label array, lets getSelectionMode
 * pick the A–Z column and wraps both in a ListCursorInfo. The view side runs createViewCache →
 * createCursorView, which builds a CountHeaderAdapter whose cursor getItemUri later reads to turn
 * a row into a URI. cachedColor is shared state: createCursorView resolves it, the copy
 * constructor carries it over, and createItemInfo copies its value at call time into
 * info.sortMode. ListAdapterFactory creates PlaylistListAdapter for Positioned entities and
 * TitledListAdapter for every other entity.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base class for adapters that provide categories/groups lists
 */
public abstract class AbstractListAdapter extends ListLayoutBase implements ListSource.Tickable {
	/**
	 * Holds a resource id resolved from the context theme. It is written by createCursorView or
	 * copied from the source adapter, and it is read by createItemInfo.
	 */
	protected int cachedColor;

	public AbstractListAdapter(@NonNull ListSource.Environment2 environment2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(environment2, uriEntity, listener);
	}

	/**
	 * Used by derive in the subclasses. It copies cachedColor so the new source has a value before
	 * its own createCursorView runs.
	 */
	public AbstractListAdapter(@NonNull AbstractListAdapter src, int mode, boolean reverseLayout) {
		super(src, mode, reverseLayout);
		this.cachedColor = src.cachedColor;
	}

	@Override
	protected CursorQueries.QueryArgs createCallback() {
		return createItemInfo();
	}

	@Override
	@NonNull
	protected BaseListAdapter createViewCache() {
		return createCursorView();
	}

	@NonNull
	protected final CountHeaderAdapter createCursorView() {
		// Resolved again each time a view cache is built, so later createItemInfo calls see the
		// latest value.
		cachedColor = UiUtils.resolveContextResourceId(ctx, 2130772310);
		// Placeholder entities get view type 2 and all other entities get 1.
		final int viewType = mUri.entity instanceof LibraryEntity.Placeholder ? 2 : 1;
		return new CountHeaderAdapter(ctx, env.getViewCache(), mArtProvider, mUri.entity.getMinDepth(), getItemLayoutId(), getCount(), cachedColor, getFooterPos(), mUri, getTitle(),
			viewType);
	}

	@Override
	public final int getCount() {
		// The count comes from the parent entity's minimum depth, not from any cursor.
		return mUri.entity.getParentEntity().getMinDepth();
	}

	@Override
	public final void onInflateView(ViewGroup view) {
		// The label is shown only when the parent entity is TableNames. Its text is replaced only
		// when that parent is also a Placeholder. The three children hidden below are always
		// hidden, whatever the entity.
		final FastLayout fl = (FastLayout) view;
		final LibraryEntity node = mUri.entity.getParentEntity();
		final boolean visible = (node instanceof LibraryEntity.TableNames);
		final FastTextView b = (FastTextView) fl.requireChildById(2131559010);
		if (visible && node instanceof LibraryEntity.Placeholder) {
			b.setText(2131231517);
		}
		b.setVisibility(visible ? View.VISIBLE : View.GONE);
		fl.requireChildById(2131559124).setVisibility(View.GONE);
		fl.requireChildById(2131559123).setVisibility(View.GONE);
		fl.requireChildById(2131559125).setVisibility(View.GONE);
	}

	@NonNull
	@Override
	protected final TouchEventHandler createRowFactory(ListWidgetBase.ListConfig config) {
		// The config argument is not used, so every adapter gets the same overscroll-based touch
		// handler.
		final OverscrollController itemEvents = new OverscrollController(ctx, false);
		return new PowerListTouchHandler(ctx, itemEvents);
	}

	@Override
	@NonNull
	protected final Operation createLoadTask(@NonNull CursorQueries createHandler, @NonNull ExecutorProvider provider) {
		LoadCallback callback = new LoadCallback();
		// The load chain ends in a LoadCallback and runs on the provider's main executor.
		return createHandler.createChain().chain(callback).setExecutor(provider.mainExecutor);
	}

	protected ListCursorInfo createItemInfo() {
		// getSelectionMode() may write labels[4], so it has to run on the same array that is
		// passed to the info.
		final String[] labels = buildLabels((LibraryEntity.UriBuilderOps) mUri.entity, RestLibrary.LibraryConstants.no_sort_field ? 0 : 1);
		final ListCursorInfo info = new ListCursorInfo(labels, getUri(), env.getDefaultAZChars(), getSelectionMode(labels));
		// TitledListAdapter overwrites this with the entity's sort order.
		info.sortMode = cachedColor;
		return info;
	}

	@Override
	protected final int getSelectionMode(@NonNull String[] labels) {
		int selId;
		// The entity must be an AlbumList, otherwise this cast throws. A nonzero sort order gives
		// -1. Sort order 0 gives 1 when no_sort_field is set; otherwise the album A–Z column goes
		// into labels[4] and the result is 4, pointing at that slot.
		if (((AlbumList) mUri.entity).getSortOrder() == 0) {
			if (RestLibrary.LibraryConstants.no_sort_field) {
				selId = 1;
			} else {
				labels[4] = AlbumList.getSortAzColumn();
				selId = 4;
			}
		} else {
			selId = -1;
		}
		return selId;
	}

	@Override
	public final boolean removeItems(int[] params) {
		// Fills the first two slots of the caller's array with fixed ids and returns true, so
		// params must have at least two elements.
		params[0] = 2130968717;
		params[1] = 2131558716;
		return true;
	}

	@Override
	public Uri getItemUri(int pos, boolean withQuery) {
		// Bounds are checked against the adapter's count before the cursor is touched. With count
		// 10, pos 10 or -1 returns null.
		if (pos < 0 || (pos >= ((CountHeaderAdapter) md).count)) {
			return null;
		}
		final Cursor cursor = ((CountHeaderAdapter) md).getCursor();
		if (cursor == null) {
			return null;
		}
		if (!cursor.moveToPosition(pos)) {
			return null;
		}

		// Column 0 is taken as the row's own id.
		final long myId = cursor.getLong(0);
		// Positioned entities use parent id 0. Other entities parse the parent id from the current
		// URI.
		final long parentId = (mUri.entity instanceof LibraryEntity.Positioned) ? 0 : mUri.entity.getIdFromUri(mUri.uri);
		return ((LibraryEntity.UriBuilderOps) mUri.entity).buildFilesUri(myId, parentId, pos).build();
	}

	/**
	 * Adds parent-category metadata to the query and a synthetic item at position -103. The layout
	 * state reuses that item, getItemUri resolves it to the parent's files URI, and findPosition
	 * returns it for playlist entries that have no track position.
	 */
	public static final class TitledListAdapter extends AbstractListAdapter implements ListSource.PositionFinder {
		public TitledListAdapter(@NonNull ListSource.Environment2 environment2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			super(environment2, uriEntity, listener);
		}

		private TitledListAdapter(@NonNull TitledListAdapter src, int mode, boolean reLayout) {
			super(src, mode, reLayout);
		}

		@Override
		protected final CursorQueries.QueryArgs createCallback() {
			return createItemInfo();
		}

		@NonNull
		@Override
		protected final BaseListAdapter createViewCache() {
			return super.createCursorView();
		}

		@Override
		public final ListSource derive(int mode, boolean reLayout) {
			return new TitledListAdapter(this, mode, reLayout);
		}

		@Override
		protected final ListCursorInfo createItemInfo() {
			// Starts from the base info, then replaces sortMode (which the base filled from
			// cachedColor) with the entity's sort order.
			final ListCursorInfo info = super.createItemInfo();

			// The parent must be a CategoryEntity, or this cast throws.
			final LibraryEntity.CategoryEntity node = (LibraryEntity.CategoryEntity) mUri.entity.getParentEntity();
			info.sortMode = ((LibraryEntity.SortSpec) mUri.entity).getSortOrder();
			// metaProjection uses the parent's labels in variant 0, separate from the entity's own
			// labels in info.
			info.metaProjection = buildLabels(node, 0);
			info.title = ctx.getString(((LibraryEntity.SortedLookup) mUri.entity).getSectionFor());
			info.sortColumn = node.getMinDepth();
			return info;
		}

		@Override
		public final int getItemLayoutId() {
			return 2131558720;
		}

		@Override
		public final int getFooterPos() {
			return 2130968699;
		}

		@Override
		protected final int getItemWidth(ListWidgetBase.ListConfig config) {
			// Placeholder entities use the large item width from the config and others use the
			// normal width.
			return mUri.entity instanceof LibraryEntity.Placeholder ? config.largeItemWidth : config.itemWidth;
		}

		@Override
		protected final void applyLayoutConfig(ListWidgetBase.ListConfig config, int itemWidth, int spanCount) {
			// The base applies the config first, so the UriFactory override of layoutId is not
			// undone by the base.
			super.applyLayoutConfig(config, itemWidth, spanCount);

			if (mUri.entity.getParentEntity() instanceof LibraryEntity.UriFactory) {
				layoutId = 2131559037;
			}
		}

		@Override
		@NonNull
		protected final VerticalGridEdgeEffect createLayoutStateWith(@NonNull DisplayMetrics dm, @NonNull ListWidgetBase.ListConfig config, @Nullable PowerListCallback callback, @Nullable VerticalGridEdgeEffect prev) {
			// Scans the previous state's children for the item at position -103 and stops at the
			// first match. If none is found, or there is no previous state, null is passed and the
			// grid has no item to reuse.
			ListItem recycled = null;
			if (prev != null) { // Reuse the previous item at position -103, if any
				ListItem[] children = prev.getChildren();
				for (int i = 0; i < children.length; i++) {
					ListItem view = children[i];
					if (view != null && view.position == -103) {
						recycled = view;
						break;
					}
				}
			}
			// spanCount, columnCount and sortMode are the adapter's fields here, not parameters of
			// this method.
			GridLayoutState vv = new GridLayoutState(spanCount, callback, columnCount, sortMode, dm.density, config.gridSpacing, recycled);
			vv.setLayoutId(layoutId);
			return vv;
		}

		@Override
		public final Uri getItemUri(int pos, boolean withQuery) {
			// Position -103 maps to the parent's files URI for this list's id, with parent id 0
			// and position -1. If the parent has no UriBuilderOps, the base call returns null
			// because -103 is below 0.
			if (pos == -103) {
				final LibraryEntity parent = mUri.entity.getParentEntity();
				if (parent instanceof LibraryEntity.UriBuilderOps) {
					final long myId = mUri.entity.getIdFromUri(mUri.uri);
					return ((LibraryEntity.UriBuilderOps) parent).buildFilesUri(myId, 0L, -1).build();
				}
			}
			return super.getItemUri(pos, withQuery);
		}

		@Override
		public final int findPosition(long id, int trackPos, ListSource list, boolean withPos) {
			// A track position of -1 from a playlist-entries list redirects to the synthetic -103
			// item. Every other case uses the base lookup.
			if (trackPos == -1 && list.getDataSource() instanceof Playlists.PlaylistEntries) {
				return -103;
			}
			return super.findPosition(id, trackPos, list, withPos);
		}
	}

	/**
	 * Used for Positioned entities. Item width always comes from config.fixedItemWidth, whatever
	 * the entity.
	 */
	public static final class PlaylistListAdapter extends AbstractListAdapter {
		public PlaylistListAdapter(@NonNull ListSource.Environment2 environment2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			super(environment2, uriEntity, listener);
		}

		private PlaylistListAdapter(@NonNull PlaylistListAdapter src, int mode, boolean reLayout) {
			super(src, mode, reLayout);
		}

		@Override
		protected final CursorQueries.QueryArgs createCallback() {
			return super.createItemInfo();
		}

		@NonNull
		@Override
		protected final BaseListAdapter createViewCache() {
			return super.createCursorView();
		}

		@Override
		public final ListSource derive(int mode, boolean reLayout) {
			return new PlaylistListAdapter(this, mode, reLayout);
		}

		@Override
		public final int getItemLayoutId() {
			return 2131558723;
		}

		@Override
		public final int getFooterPos() {
			return 2130968700;
		}

		@Override
		protected final int getSpanCount(ListWidgetBase.ListConfig config) {
			return -1;
		}

		@Override
		protected final int getItemWidth(ListWidgetBase.ListConfig config) {
			return config.fixedItemWidth;
		}
	}

	/**
	 * Query arguments for these adapters. The base receives true for its boolean flag, and type
	 * carries the value from getSelectionMode.
	 */
	public static final class ListCursorInfo extends ListLayoutBase.EntryInfo {
		public int sortColumn;
		@Nullable
		public String title;
		public int sortMode;

		public ListCursorInfo(String[] labels, @NonNull Uri uri, String sortAzColumn, int type) {
			super(labels, uri, true, sortAzColumn, type);
		}
	}

	public static final class ListAdapterFactory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 environment2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			// The entity type alone decides which adapter is created, and both share the same
			// constructor arguments.
			if (uriEntity.entity instanceof LibraryEntity.Positioned) {
				return new PlaylistListAdapter(environment2, uriEntity, listener);
			}
			return new TitledListAdapter(environment2, uriEntity, listener);
		}
	}

}
