/*
 * Builds the track-list sources for media library screens. The factory picks a subclass from the
 * kind of library entity the URI points at. Each subclass prepares cursor query arguments: the
 * main projection, an A–Z selection mode and, for some lists, a meta query whose row feeds a
 * header. Each also supplies the hooks that shape the adapter. The base class reads the
 * "from_search" query flag, which changes footer layout, zoom support and the default URI. Row
 * taps become URIs carrying the row id and position, which handleItemAction routes as commands
 * over message buses.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.player.ListWidgetBase;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class BaseMediaListItem extends ListSelectionBase implements ListSource.Tickable {
	/**
	 * Parent entity given at construction and copied by the derive constructor; the createCallback
	 * implementations assert it non-null before building a meta projection from it.
	 */
	@Nullable
	protected final LibraryEntity.UriBuilderOps source;

	/**
	 * Recomputed from the URI's "from_search" query parameter in setFilter and in
	 * createCursorAdapter; it picks the footer layout and the default URI, and turns zoom support
	 * off.
	 */
	protected boolean fromSearch;
	/**
	 * Written only as a side effect of getSelectionMode and returned by getSortMode: 1 when no A–Z
	 * column applies, otherwise 2 or 3 depending on the az_scroll preference, and 0 until a query
	 * has been built.
	 */
	protected int scrollMode;

	/**
	 * List chosen by the factory for tagged entities that are not directly under the library; its
	 * meta query on the root URI supplies a header line and an item count.
	 */
	static final class DefaultListItem extends BaseMediaListItem implements ListSource.PositionFinder {

		@Override @NonNull
		protected final BaseListAdapter createViewCache() {
			return super.createCursorAdapter();
		}

		@Override
		protected final void onEntryApplying(@NonNull CursorQueries.QueryArgs i) {
			// createCallback of this class always builds a ListItemData, so the cast holds for
			// entries it created.
			ListItemData l = (ListItemData) i;
			super.onEntryApplying(l);

			Cursor cursor = l.metaCursor;
			if (cursor != null) {
				// Slot 4 of the meta projection was set to the source's title column in
				// createCallback; an empty or null value falls back to the list title.
				String subHeader = cursor.getString(4);
				if (UiUtils.isNullOrEmpty(subHeader)) {
					subHeader = getTitle();
				}
				l.titleText = ctx.getString(mUri.entity.getTitleRes());
				// Slot 3 of the meta projection is the meta column from buildLabels, read here as
				// an item count that selects the plural form, e.g. 1 versus 12.
				int itemCount = cursor.getInt(3);
				l.subtitleText = ctx.getResources().getQuantityString(2131296256, itemCount, Integer.valueOf(itemCount));
				((BaseItemAdapter) md).setHeaderText(subHeader);
			}
		}

		public DefaultListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
			super(env, entry, listener, ops);
		}

		private DefaultListItem(@NonNull BaseMediaListItem.DefaultListItem other, int spanCount, boolean inferSpans) {
			super(other, spanCount, inferSpans);
		}

		@Override
		public final ListSource derive(int spanCount, boolean inferSpans) {
			return new BaseMediaListItem.DefaultListItem(this, spanCount, inferSpans);
		}

		@Override
		public final CursorQueries.QueryArgs createCallback() {
			String[] labels = getLabels();
			// getSelectionMode may write an A–Z column into slot 5 of the same labels array and
			// sets scrollMode, so it runs before the array is handed to the data object.
			int sortMode = getSelectionMode(labels);
			final ListItemData data = new ListItemData(labels, mUri.uri, true, env.getDefaultAZChars(), sortMode);
			LibraryEntity.UriBuilderOps src = UiUtils.assertNonNull(source);
			data.metaUri = mUri.entity.getRootUri(mUri.uri);
			// The variable is reused for a second, fresh array: the main projection is already
			// held by data and is not touched by these writes.
			labels = buildLabels(src, 1);
			labels[4] = src.getTitleColumn();
			data.metaProjection = labels;
			return data;
		}

		@Override
		protected final void applyLayoutConfig(@NonNull ListWidgetBase.ListConfig lc, int spanCount, int width) {
			super.applyLayoutConfig(lc, spanCount, width);
			layoutId = 2131559037;
		}

		@Override
		public final int getItemLayoutId() {
			return 2131558720;
		}

		@Override
		public final int getCount() {
			// Passed to the adapter as its count argument when createCursorAdapter builds it.
			return mUri.entity.getParentEntity().getMinDepth();
		}

		@Override
		public final int getFooterPos() {
			return fromSearch ? 2130968691 : 2130968680;
		}

		@Override
		protected final int getListType() {
			// Placeholder entities get list type 2, the same test that makes getItemWidth use the
			// placeholder width.
			return mUri.entity instanceof LibraryEntity.Placeholder ? 2 : 1;
		}
	}

	/**
	 * Fallback list used by the factory for any entity not matched earlier. Its meta query depends
	 * on the source: sorted lookups put a looked-up name in meta slot 4, Playlists use a
	 * file-aware data object that reads the playlist path, and other sources get a plain meta
	 * projection.
	 */
	static final class PlaylistListItem extends BaseMediaListItem implements ListSource.Refreshable, ListSource.PositionFinder, ListSource.SelectionChecker, ListSource.ItemActions {
		/**
		 * Set when an edit action starts, when getUriAndIds yields a result, or when needsRefresh
		 * finds no missing file; dismissPending consumes it.
		 */
		protected boolean pendingRefresh;

		@Override @NonNull
		protected final BaseListAdapter createViewCache() {
			return super.createCursorAdapter();
		}

		@Override
		protected final void onEntryApplying(@NonNull CursorQueries.QueryArgs i) {
			ListItemData l = (ListItemData) i;
			super.onEntryApplying(l);
			if (!fromSearch) {
				// Only sorted-lookup sources carry a name in meta slot 4 (written in
				// createCallback), so only they take the header from the cursor; search results
				// get no header at all.
				boolean m3uPlaylist = source instanceof LibraryEntity.SortedLookup;
				Cursor cursor = l.metaCursor;
				if (cursor != null) {
					String subHeader;
					if (m3uPlaylist) {
						subHeader = cursor.getString(4);
						if (UiUtils.isNullOrEmpty(subHeader)) {
							subHeader = getTitle();
						}
						((BaseItemAdapter) md).setHeaderText(subHeader);
					} else {
						((BaseItemAdapter) md).setHeaderText(getTitle());
					}
				}
			}
		}

		public PlaylistListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
			super(env, entry, listener, ops);
		}

		private PlaylistListItem(@NonNull BaseMediaListItem.PlaylistListItem other, int spanCount, boolean inferSpans) {
			super(other, spanCount, inferSpans);
		}

		@Override
		public final ListSource derive(int spanCount, boolean inferSpans) {
			return new BaseMediaListItem.PlaylistListItem(this, spanCount, inferSpans);
		}

		@Override
		public final CursorQueries.QueryArgs createCallback() {
			String[] labels = getLabels();
			int sortMode = getSelectionMode(labels);
			LibraryEntity.UriBuilderOps src = UiUtils.assertNonNull(source);
			final ListItemData data;
			if (src instanceof LibraryEntity.SortedLookup) {
				data = new ListItemData(labels, mUri.uri, true, env.getDefaultAZChars(), sortMode);
				String[] itemLabels = data.metaProjection = buildLabels(src, 1);
				// The id comes from the encoded path of the list URI and is turned into a name
				// that fills meta slot 4, later read back as the header text.
				long m3uId = RestLibrary.getPathSegmentIdFrom(1, mUri.uri.getEncodedPath());
				itemLabels[4] = ((LibraryEntity.SortedLookup) src).lookupName(m3uId);
			} else if (src instanceof Playlists) {
				// A LocalFileListItem so that its handle() reads meta slot 4, set just below to
				// the playlist path column, and checks whether that file exists.
				data = new LocalFileListItem(labels, mUri.uri, env.getDefaultAZChars(), sortMode);
				data.metaProjection = buildLabels(src, 1);
				data.metaProjection[4] = "playlists.playlist_path";
			} else {
				data = new ListItemData(labels, mUri.uri, true, env.getDefaultAZChars(), sortMode);
				data.metaProjection = buildLabels(src, 0);
			}
			data.metaUri = mUri.entity.getRootUri(mUri.uri);
			// Id-capable entities put their table key in slot 6 with extraFlags 6; for others slot
			// 6 keeps the literal "NULL" from the defaults.
			if (mUri.entity instanceof LibraryEntity.IdOps) {
				data.extraFlags = 6;
				labels[6] = mUri.entity.getTableKey();
			}
			return data;
		}

		@Override
		protected final void applyLayoutConfig(@NonNull ListWidgetBase.ListConfig lc, int spanCount, int width) {
			super.applyLayoutConfig(lc, spanCount, width);
			if (mUri.entity.getParentEntity() instanceof LibraryEntity.UriFactory) {
				layoutId = 2131559037;
			}
		}

		@Override
		public final int getItemLayoutId() {
			return 2131558720;
		}

		@Override
		public final int getCount() {
			return mUri.entity.getParentEntity().getMinDepth();
		}

		@Override
		public final int getFooterPos() {
			if (fromSearch) return 2130968691;
			// Three footers: search results, lists whose grandparent entity is the app state
			// itself, and everything else.
			boolean underLibrary = mUri.entity.getParentEntity().getParentEntity() == appState;
			return underLibrary ? 2130968699 : 2130968680;
		}

		@Override
		protected final int getListType() {
			return 1;
		}

		@Override
		public final void clearSelection() {
			// Any pending refresh is settled before the base selection is cleared; reset below
			// follows the same order.
			dismissPending();
			super.clearSelection();
		}

		@Override
		public final void reset() {
			dismissPending();
			super.reset();
		}

		@Override
		public final UriAndIds getUriAndIds(long[] ids) {
			// Only a non-null result marks a refresh as pending.
			UriAndIds res = super.getUriAndIds(ids);
			if (res != null) {
				pendingRefresh = true;
			}
			return res;
		}

		/**
		 * Posts a data command with the list URI only if a refresh is pending, the entity holds
		 * playlist entries and the loaded data carries a non-empty file path; the flag is cleared
		 * whenever it was set.
		 */
		private void dismissPending() {
			if (pendingRefresh) {
				if (mUri.entity instanceof Playlists.PlaylistEntries) {
					CursorQueries.QueryArgs i = currentEntry;
					if (i instanceof LocalFileListItem && UiUtils.isNotEmpty(((LocalFileListItem) i).filePath)) {
						MessageBus.Helper.getBus(ctx, R.id.bus_data_cmd).postNow(this, 2131558503, 0, 0, mUri.uri);
					}
				}
				pendingRefresh = false;
			}
		}

		@Override
		public final boolean startActionForPoses(@NonNull int[] poses) {
			pendingRefresh = true;
			return super.startActionForPoses(poses);
		}

		@Override
		public final void refreshNow() {
			// Re-checks the backing file for loaded playlist data; other entries are left alone.
			if (currentEntry instanceof LocalFileListItem) {
				((LocalFileListItem) currentEntry).checkFileExists(ctx);
			}
		}

		@Override
		public final int getLayoutRes() {
			// needsRefresh has side effects, so each call here may post a message or set
			// pendingRefresh; -1 is returned while the backing file is missing.
			return needsRefresh() ? -1 : super.getLayoutRes();
		}

		@Override
		public final boolean needsRefresh() {
			// True only when the loaded playlist file is missing, in which case an async message
			// with the path and a string resource is posted; otherwise the list is marked as
			// pending a refresh and false is returned.
			if (currentEntry instanceof LocalFileListItem) {
				LocalFileListItem data = (LocalFileListItem) currentEntry;
				if (data.fileMissing) {
					MessageBus.Helper.getBus(ctx, 2131558748).postAsync(2131558466, 0, 0, new String[]{data.filePath, ctx.getString(2131231280)});
					return true;
				}
			}
			pendingRefresh = true;
			return false;
		}
	}

	/**
	 * Base for fixed-width lists: item width comes from the config's fixed width, span count is
	 * -1, list type is 1 and getCount is 0.
	 */
	abstract static class SimpleListItem extends BaseMediaListItem {
		@Override
		protected BaseListAdapter createViewCache() {
			return createCursorAdapter();
		}

		public SimpleListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
			super(env, entry, listener, ops);
		}

		public SimpleListItem(@NonNull BaseMediaListItem.SimpleListItem other, int spanCount, boolean inferSpans) {
			super(other, spanCount, inferSpans);
		}

		@Override
		protected BaseItemAdapter createCursorAdapter() {
			final BaseItemAdapter adapter = super.createCursorAdapter();
			// Only the files entity of the app state switches the adapter to its count resource.
			if (mUri.entity == appState.files) {
				adapter.useCountRes();
			}
			return adapter;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public int getItemLayoutId() {
			return 2131558723;
		}

		@Override
		public int getFooterPos() {
			return fromSearch ? 2130968691 : 2130968700;
		}

		@Override
		protected final int getItemWidth(ListWidgetBase.ListConfig lc) {
			return lc.fixedWidth;
		}

		@Override
		protected final int getSpanCount(ListWidgetBase.ListConfig lc) {
			return -1;
		}

		@Override
		protected final int getListType() {
			return 1;
		}
	}

	/**
	 * Chosen by the factory when the parent entity is the library itself; it builds only the main
	 * projection and no meta query.
	 */
	static class PlainListItem extends BaseMediaListItem.SimpleListItem implements ListSource.PositionFinder {

		public PlainListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
			super(env, entry, listener, ops);
		}

		public PlainListItem(@NonNull BaseMediaListItem.SimpleListItem other, int spanCount, boolean inferSpans) {
			super(other, spanCount, inferSpans);
		}

		@Override
		public ListSource derive(int spanCount, boolean inferSpans) {
			return new BaseMediaListItem.PlainListItem(this, spanCount, inferSpans);
		}

		/**
		 * Unlike the other createCallback versions, no meta URI or meta projection is set, so no
		 * header row data is queried.
		 */
		public BaseMediaListItem.ListItemData createSearchItemData() {
			String[] labels = getLabels();
			BaseMediaListItem.ListItemData data = new BaseMediaListItem.ListItemData(labels, mUri.uri, true, env.getDefaultAZChars(), getSelectionMode(labels));
			if (mUri.entity instanceof LibraryEntity.IdOps) {
				data.extraFlags = 6;
				labels[6] = mUri.entity.getTableKey();
			}
			return data;
		}

		@Override
		public final CursorQueries.QueryArgs createCallback() {
			return createSearchItemData();
		}
	}

	/**
	 * Query arguments shared by all lists here, with a highlighted flag added to the base entry
	 * info.
	 */
	public static class ListItemData extends ListLayoutBase.EntryInfo {
		public boolean highlighted;

		public ListItemData(String[] labels, @NonNull Uri uri, boolean allowFilter, String defaultAzCharsList, int sortMode) {
			super(labels, uri, allowFilter, defaultAzCharsList, sortMode);
		}
	}

	public static final class ListItemFactory implements ListSource.Factory {

		@Override
		@Nullable
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener) {
			LibraryEntity.UriBuilderOps ops = (LibraryEntity.UriBuilderOps) entry.entity.getParentEntity();
			RestLibrary library = entry.entity.getLibrary();
			final ListSource ret;
			// Order matters: queue, rated, most played and recently played entities are matched
			// first, then library-level lists, then tagged ones. A tagged entity whose parent is
			// the library therefore becomes a PlainListItem, not a DefaultListItem.
			if (entry.entity instanceof QueueEntity) {
				ret = new QueueBrowser(env, entry, listener, ops);
			} else if (entry.entity instanceof RestFilesBase.RatedFilesBase) {
				ret = new RatingBrowser(env, entry, listener, ops);
			} else if (entry.entity instanceof RestFilesBase.MostPlayedFiles) {
				ret = new MostPlayedListItem(env, entry, listener, ops);
			} else if (entry.entity instanceof RestFilesBase.RecentlyPlayedFiles) {
				ret = new RecentlyPlayedListItem(env, entry, listener, ops);
			} else if (ops == library) {
				ret = new BaseMediaListItem.PlainListItem(env, entry, listener, ops);
			} else if (entry.entity instanceof LibraryEntity.Tagged) {
				ret = new BaseMediaListItem.DefaultListItem(env, entry, listener, ops);
			} else {
				ret = new BaseMediaListItem.PlaylistListItem(env, entry, listener, ops);
			}
			return ret;
		}
	}

	/**
	 * Playlist query data that remembers the playlist's file path and whether that file is
	 * missing; PlaylistListItem reads fileMissing in needsRefresh.
	 */
	public static final class LocalFileListItem extends ListItemData implements CursorQueries.ResultHandler {
		@Nullable
		public String filePath;
		public boolean fileMissing;

		public LocalFileListItem(String[] labels, @NonNull Uri uri, String defaultAzChars, int sortMode) {
			super(labels, uri, true, defaultAzChars, sortMode);
		}

		@Override
		public final void handle(CursorQueries.ListForUriOperation op) {
			Cursor cursor = this.metaCursor;
			// Only the first row matters here. Column 4 of the playlist's meta row holds its file path.
			if (cursor != null && cursor.moveToFirst()) {
				filePath = cursor.getString(4);
				if (UiUtils.isNotEmpty(filePath)) {
					// Existence is checked straight after the meta row is read, using the context
					// of the provider that ran the query.
					checkFileExists(op.owner.provider.getContext());
				}
			}
		}

		public final void checkFileExists(Context context) {
			// An empty or null path counts as present. Only a non-empty path that SafUtils can
			// not make writable (nor finds under an allowed root) is flagged as missing.
			if (UiUtils.isNotEmpty(filePath) && !SafUtils.ensureWritable(context, new File(filePath))) {
				fileMissing = true;
			} else {
				fileMissing = false;
			}
		}
	}

	@NonNull
	private static final String[] defaultLabels = {null, null, null, null, null, "NULL", "NULL"};

	public BaseMediaListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
		super(env, entry, listener);
		source = ops;
	}

	/**
	 * Used by each derive: source, search flag and scroll mode carry over, so a re-spanned list
	 * keeps its footer and fast-scroll behaviour without rebuilding its query first.
	 */
	public BaseMediaListItem(@NonNull BaseMediaListItem other, int spanCount, boolean inferSpans) {
		super(other, spanCount, inferSpans);
		source = other.source;
		fromSearch = other.fromSearch;
		scrollMode = other.scrollMode;
	}

	@Override
	@NonNull
	protected BaseListAdapter createViewCache() {
		return createCursorAdapter();
	}

	@Override
	protected int getItemWidth(ListWidgetBase.ListConfig lc) {
		return mUri.entity instanceof LibraryEntity.Placeholder ? lc.placeholderWidth : lc.defaultWidth;
	}

	public final boolean hasFixedHeight() {
		return false;
	}

	public final boolean isFromSearch() {
		return fromSearch;
	}

	@Override
	public final boolean supportsZoom() {
		return !fromSearch;
	}

	@Override
	public final void setFilter(UriEntity entry) {
		super.setFilter(entry);
		final String q = entry.uri.getEncodedQuery();
		// The substring test skips query parsing when the name is absent; the value must also read
		// as true, so "from_search=false" or "from_search=0" gives false.
		fromSearch = q != null && q.contains("from_search") && entry.uri.getBooleanQueryParameter("from_search", false);
	}

	@Override
	@NonNull
	protected final TouchEventHandler createRowFactory(ListWidgetBase.ListConfig lc) {
		return new PowerListTouchHandler(ctx, new OverscrollController(ctx, false));
	}

	@NonNull
	protected BaseItemAdapter createCursorAdapter() {
		UriEntity entry = mUri;
		final String q = entry.uri.getEncodedQuery();
		// Recomputed here because getFooterPos below depends on it and the adapter must match the
		// current URI.
		fromSearch = q != null && q.contains("from_search") && entry.uri.getBooleanQueryParameter("from_search", false);

		final boolean fromQueue = this.mUri.entity instanceof QueueEntity;
		final int checkIcon = UiUtils.resolveContextResourceId(ctx, 2130772310);
		// getItemLayoutId, getCount, getFooterPos and getListType are the subclass hooks that
		// shape the adapter.
		return new BaseItemAdapter(ctx, env.getViewCache(), mArtProvider, entry.entity.getMinDepth(), 0, env.getRatingCatIcons(), getItemLayoutId(), getCount(), checkIcon, getFooterPos(), 2130968686, entry, getTitle(), getListType(), fromQueue);
	}

	@Override
	@NonNull
	protected final Operation createLoadTask(@NonNull CursorQueries query, @NonNull ExecutorProvider request) {
		// The query chain ends in LoadCallback, run on the main executor.
		return query.createChain().chain(new LoadCallback()).setExecutor(request.mainExecutor);
	}

	@NonNull
	protected final String[] getLabels() {
		// The entity must be a RestFilesBase; the cast fails otherwise.
		return buildLabels((RestFilesBase) mUri.entity);
	}

	protected abstract int getListType();

	@NonNull
	public static String[] buildLabels(@NonNull RestFilesBase p) {
		// The shared defaults are cloned so that later writes to slots 5 and 6 never leak into
		// other lists. Slots 5 and 6 start as the literal "NULL" (a null projection column is refused).
		final String[] labels = defaultLabels.clone();
		labels[1] = RestFilesBase.getNameOrTitleColumn(TypedPrefs.title_filename);
		labels[0] = p.getIdColumn();
		labels[2] = p.getArtistAlbumExpr(TypedPrefs.hide_unknown_album);
		labels[3] = p.getMetaColumn();
		labels[4] = p.getRatingColumn();
		return labels;
	}

	@Override
	protected int getSelectionMode(@NonNull String[] labels) {
		int selectionMode;
		switch (((RestFilesBase) mUri.entity).getSortOrder()) {
			case 1: {
				final boolean filename = TypedPrefs.title_filename;
				if (!filename) {
					selectionMode = 1;
					scrollMode = TypedPrefs.az_scroll ? 2 : 3;
				} else {
					selectionMode = -1;
					scrollMode = 1;
				}
				break;
			}
			case 2:
				if (TypedPrefs.title_filename) {
					labels[5] = RestFilesBase.getNameAzColumn();
					selectionMode = 5;
					scrollMode = TypedPrefs.az_scroll ? 2 : 3;
				} else {
					selectionMode = -1;
					scrollMode = 1;
				}
				break;
			case 8:
				selectionMode = 5;
				labels[5] = RestFilesBase.getAlbumSortAzColumn();
				scrollMode = TypedPrefs.az_scroll ? 2 : 3;
				break;
			case 9:
				selectionMode = 5;
				labels[5] = RestFilesBase.getArtistSortAzColumn();
				scrollMode = TypedPrefs.az_scroll ? 2 : 3;
				break;
			default:
				selectionMode = -1;
				labels[5] = "NULL";
				scrollMode = 1;
		}
		return selectionMode;
	}

	@Override
	public final boolean isSelected(int mode) {
		return true;
	}

	@Override
	public int getSortMode() {
		return scrollMode;
	}

	@Override
	public final Uri getItemUri(int pos, boolean action) {
		Uri ret = null;
		// Positions outside the adapter's count, or a cursor that cannot move there, give null.
		if (pos >= 0 && pos < ((BaseItemAdapter) md).count) {
			Cursor cursor = ((BaseItemAdapter) md).getCursor();
			if (cursor != null && cursor.moveToPosition(pos)) {
				final long id = cursor.getLong(0);
				// The row id from column 0 is appended to the list path, the old query is dropped
				// and pos is the only parameter; e.g. row 3 with id 57 gives a path ending in /57
				// with pos=3 and an empty fragment.
				ret = UiUtils.assertNonNull(this.getUri().buildUpon().appendPath(Long.toString(id)).fragment("").clearQuery().appendQueryParameter("pos", String.valueOf(pos))).build();
				if (action) {
					String name = UiUtils.emptyIfNull(cursor.getString(1));
					// The name comes from column 1, an empty string when null.
					ret = handleItemAction(this, ret, id, name, getItemAction());
				}
			}
		}
		return ret;
	}

	protected int getItemAction() {
		return TypedPrefs.list_item_action;
	}

	@Nullable
	public static Uri handleItemAction(@NonNull ListDataBase a, @NonNull Uri uri, long id, @NonNull String name, int action) {
		Uri res;
		switch (action) {
			case 2: {
				res = UiUtils.nonNull(Uri.EMPTY);
				break;
			}
			case 3: {
				Uri dataUri = a.getDataSource().buildUri(uri, false);
				UriAndIds s = new UriAndIds(dataUri, new long[]{id});
				MessageBus.Helper.getBus(a.ctx, R.id.bus_data_cmd).postNow(a, 2131558526, 0, 0, s);
				res = UiUtils.nonNull(Uri.EMPTY);
				String messageBody = a.ctx.getString(2131231576, name);
				MessageBus.Helper.getBus(a.ctx, R.id.bus_main).postNow(a, 2131558486, 0, 0, messageBody);
				return res;
			}
			default:
				res = null;
				break;
		}
		MessageBus.Helper.getBus(a.ctx, R.id.bus_player_cmd).postNow(a, 2131558602, 0, action, uri);
		return res;
	}

	@Override
	public final boolean removeItems(int[] dependency) {
		// Writes two values, so the caller's array needs at least two slots.
		dependency[0] = 2130968717;
		dependency[1] = 2131558716;
		return true;
	}

	@Override
	public final void moveItem(@NonNull ListSource adapter, int newPos, int oldPos) {
		// Only song-list adapters are handled, and the row is rebound with oldPos data only when
		// newPos lies in the visible range and its view exists.
		if (adapter instanceof SongListAdapter) {
			final VerticalGridEdgeEffect layout = (VerticalGridEdgeEffect) this.mLayoutState;
			if (newPos >= layout.startIndex && newPos <= layout.endIndex) {
				ListItem item = ((ListWidget) env.getList()).findItem(this.mLayoutState, newPos);
				if (item != null) {
					View child = item.getView();
					if (child != null) {
						((SongListAdapter) adapter).bindItemView(child, oldPos);
					}
				}
			}
		}
	}

	@Override
	public void onInflateView(ViewGroup listItem) {
		FastLayout root = (FastLayout) listItem;
		LibraryEntity e = mUri.entity;
		LibraryEntity parent = e.getParentEntity();
		// The album line shows only under a category parent, and its text is replaced only when
		// that parent is also a placeholder.
		final boolean album = parent instanceof LibraryEntity.CategoryEntity;
		FastTextView albumView = (FastTextView) root.requireChildById(2131559010);
		if (album && parent instanceof LibraryEntity.Placeholder) {
			albumView.setText(2131231517);
		}
		albumView.setVisibility(album ? View.VISIBLE : View.GONE);
		boolean playlistEntries = e instanceof Playlists.PlaylistEntries;
		root.requireChildById(2131559124).setVisibility(playlistEntries ? View.VISIBLE : View.GONE);
		root.requireChildById(2131559123).setVisibility(playlistEntries ? View.VISIBLE : View.GONE);
		if (e instanceof LibraryEntity.DbPredicate)
			UiUtils.assertNonNull(root.findChildViewById(2131559467)).setVisibility(View.VISIBLE);
	}

	/**
	 * Positions travel in a Bundle under "poses" with an empty id array; PlaylistListItem sets
	 * pendingRefresh before calling this.
	 */
	public boolean startActionForPoses(@NonNull int[] poses) {
		Uri uri = mUri.uri;
		Bundle bundle = new Bundle();
		bundle.putIntArray("poses", poses);
		UriAndIds ids = new UriAndIds(uri, new long[0], null, bundle);
		MessageBus.Helper.getBus(ctx, R.id.bus_data_cmd).postNow(this, 2131558502, 0, 0, ids);
		return true;
	}

	@Override
	@Nullable
	public final Uri getDefaultUri() {
		return fromSearch ? appState.searchProvider.getContentUri() : super.getDefaultUri();
	}

	@Override
	public int getLayoutRes() {
		return 2130968723;
	}

	@Override
	public void applyChange(@Nullable TrackEntry track, boolean outOfDate) {
		updateActiveItem(track, mUri, (BaseCursorAdapter) md, mState, (VerticalGridEdgeEffect) mLayoutState, env, 0, this);
	}

	/**
	 * Returns true only when the active id changed while the view mode is 3 and the layout has a
	 * position; only then are bound rows re-activated and, for a non-zero id, a scroll to the
	 * active row requested. activeId is 0 when there is no track or it belongs to another
	 * pipeline.
	 */
	protected static boolean updateActiveItem(@Nullable TrackEntry entry, @NonNull UriEntity uriEntry, @NonNull BaseCursorAdapter adapter, int viewMode, VerticalGridEdgeEffect layout, ListSource.Environment2 env, int firstPos, ListDataBase listSource) {
		long activeId = entry != null && entry.pipeline == uriEntry.entity ? entry.getPlayableId() : 0;
		boolean res;
		if (adapter.getSelectedId() != activeId) {
			adapter.setSelectedId(activeId);
			// Only rows already bound on screen are re-activated in place
			if (viewMode == 3 && layout.hasPosition()) {
				ListItem[] slots = ((ListWidget) env.getList()).layoutState.items.items;
				for (int i = slots.length - 1; i >= 0; i--) {
					ListItem item = slots[i];
					if (item != null && !item.cached) {
						View child = item.getView();
						if (child instanceof PooledItemAdapter.BoundIdListener) {
							// Rows before firstPos are never activated; applyChange passes 0.
							boolean active = item.position >= firstPos && ((PooledItemAdapter.BoundIdListener) child).getBoundId() == activeId;
							child.setActivated(active);
						}
					}
				}
				res = true;
			} else {
				res = false;
			}
		} else {
			res = false;
		}
		if (res && activeId != 0) {
			final TouchEventHandler touchHandler = listSource.touch;
			if (touchHandler instanceof TouchEventHandler.FlingControllerProvider) {
				FlingController fcc = ((TouchEventHandler.FlingControllerProvider) touchHandler).getFlingController();
				if (fcc instanceof FlingController.ItemRequester) {
					// Search window for the active row: with 10 items, 3 columns, startIndex 6,
					// endIndex 11 and 100 rows in the adapter, rows = ceil(10/3)+1 = 5, vpStart =
					// max(0, 6-3) = 3 and vpEnd = min(100, 5*3+11) = 26.
					int rows = (int) Math.ceil((float) layout.getItemCount() / layout.columns) + 1;
					final int lookBehindRows = 1;
					int vpStart = Math.max(0, layout.startIndex - layout.columns * lookBehindRows);
					int vpEnd = Math.min(adapter.count, rows * layout.columns + layout.endIndex);
					int pos = ((BaseCursorAdapter.PositionFinder) adapter).findPosition(activeId, -1, vpStart, vpEnd, true);
					if (pos != -1) {
						((FlingController.ItemRequester) fcc).onRequest(pos, layout);
					}
				}
			}
		}
		return res;
	}
}
