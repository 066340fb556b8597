/*
 * Carousel-style source for a file entity's tracks. applyChange stores the current track, sets the
 * header and footer text, and records or scrolls to its position. The URI getters build album,
 * artist and folder links from that track. reset is deferred while the carousel holds a position:
 * pendingUpdate is set, and the anonymous CarouselLayout's resetPosition calls flushPending, which
 * runs the base reset. Several list hooks return fixed values or do nothing, because layout and
 * navigation go through CarouselLayout instead.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.player.ListWidgetBase;
import com.lanvobex.widget.player.UITypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SongListAdapter extends CachedListBase implements ListSource.ItemActions {
	/**
	 * Stays null until applyChange gets a non-null track. While it is null, the URI getters return
	 * null, isPlayable returns false and moveItem marks rows as not selected.
	 */
	@Nullable
	TrackEntry currentItem;
	/**
	 * Set when reset arrives while the carousel holds a position, and cleared by resetPending.
	 */
	private boolean pendingUpdate;

	protected SongListAdapter(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env, uriEntity, listener);
	}

	@Override
	public final void reset() {
		if (((CarouselLayout) mLayoutState).hasPosition()) {
			// Flushed by flushPending() once the layout resets its position
			pendingUpdate = true;
		} else {
			resetPending();
		}
	}

	/**
	 * Clears the flag before running the base reset.
	 */
	private void resetPending() {
		pendingUpdate = false;
		super.reset();
	}

	protected final void flushPending() {
		if (pendingUpdate) {
			resetPending();
		}
	}

	@Override
	protected final CursorQueries.QueryArgs createCallback() {
		String[] args = BaseMediaListItem.buildLabels((RestFilesBase) mUri.entity);
		final SongListCursor cursor = new SongListCursor(args, getUri());
		// The entity's minimum depth is stored as the cursor's sortMode.
		cursor.sortMode = mUri.entity.getMinDepth();

		// For IdOps entities, slot 6 of args receives the table key and extraFlags is set to 6.
		if (mUri.entity instanceof LibraryEntity.IdOps) {
			cursor.extraFlags = 6;
			args[6] = mUri.entity.getTableKey();
		}
		return cursor;
	}

	@Override
	public final int getFirstPos() {
		return -1;
	}

	@Override
	@NonNull
	protected final BaseListAdapter createViewCache() {
		return new HeaderListItem(ctx, env.getViewCache(), mArtProvider, mUri);
	}

	@Override
	protected final void updateZoom() {
		// Ignore
	}

	@Override
	@NonNull
	protected final LayoutItem createLayoutState(@NonNull DisplayMetrics dm, @Nullable LayoutItem prev, ListWidgetBase.ListConfig config) {
		// assertNonNull guards against a null config before any of its fields are read.
		final ListWidgetBase.ListConfig cfg = (ListWidgetBase.ListConfig) UiUtils.assertNonNull(config);

		final int itemsCount = cfg.itemsCount;
		final float minStep = cfg.minStep;
		// Density comes from the context's resources, not from the dm argument.
		final float dmDensity = ctx.getResources().getDisplayMetrics().density;
		final int itemSize = cfg.itemSize;
		final int itemSpacing = cfg.itemSpacing;
		final int sidePadding = cfg.sidePadding;
		final int xSlide = cfg.xSlide;
		final int ySlide = cfg.ySlide;
		final int vMargin = cfg.vMargin;
		final int sideScale = cfg.sideScale;
		final int vScale = cfg.vScale;
		final int textGroupVOffset = cfg.textGroupVOffset;
		final int shownCount = cfg.shownCount;
		final int opacityCurve = cfg.opacityCurve;
		final float vSizeRatio = cfg.vSizeRatio;
		final float vOpacityRatio = cfg.vOpacityRatio;
		final float sideSizeRatio = cfg.sideSizeRatio;
		final float sideOpacityRatio = cfg.sideOpacityRatio;
		// The anonymous subclass adds a flushPending call after each position reset, which is how
		// a reset deferred in reset() eventually runs.
		final CarouselLayout layout = new CarouselLayout(itemsCount, minStep, itemSize, itemSpacing, sidePadding,
			xSlide, ySlide, vMargin, sideScale, vScale, textGroupVOffset, shownCount, opacityCurve, vSizeRatio, vOpacityRatio, sideSizeRatio, sideOpacityRatio) {
			@Override
			public final void resetPosition() {
				super.resetPosition();
				flushPending();
			}
		};
		// The style is set before computeItemSize so the size is computed with it.
		layout.setStyle(2131559053);
		layout.computeItemSize();
		return layout;
	}

	@Override
	protected final void refreshLayoutState() {
		// Ignore
	}

	@Override
	@NonNull
	protected final TouchEventHandler createRowFactory(ListWidgetBase.ListConfig config) {
		final ListWidgetBase.ListConfig cfg = (ListWidgetBase.ListConfig) UiUtils.assertNonNull(config);

		// mLayoutState is cast to ScrollSource, so the layout state must be the CarouselLayout
		// built in createLayoutState.
		SwipeController itemEvents = new SwipeController(ctx, (SwipeController.ScrollSource) mLayoutState, cfg.swipeDistance, cfg.swipeVelocity);
		return new TouchPager(ctx, itemEvents);
	}

	@Override
	public final boolean supportsZoom() {
		return true;
	}

	@Override
	protected final void onEntryApplying(CursorQueries.QueryArgs query) {
		CarouselLayout layout = (CarouselLayout) mLayoutState;

		// Before a new query entry is applied, every non-null carousel child is recycled and empty
		// slots are skipped.
		ListItem[] items = layout.getChildren();
		for (int i = 0; i < items.length; i++) {
			ListItem item = items[i];
			if (item != null) {
				item.recycle();
			}
		}
	}

	@Override
	public final int getSortMode() {
		return 0;
	}

	public final int getCurrentPos() {
		return ((CarouselLayout) mLayoutState).getPos();
	}

	public final long getCurrentId() {
		int pos = ((CarouselLayout) mLayoutState).getPos();
		// With no position (pos below 0) the result is 0. Otherwise it is the stable id at that
		// position.
		return pos >= 0 ? ((HeaderListItem) md).getStableId(pos) : 0;
	}

	public final long getCurrentFileId() {
		int pos = ((CarouselLayout) mLayoutState).getPos();
		// IdOps entities report the adapter's item id and other entities report the stable id. A
		// position below 0 gives 0.
		return pos >= 0 ? (mUri.entity instanceof LibraryEntity.IdOps) ? ((HeaderListItem) md).getItemId(pos) : ((HeaderListItem) md).getStableId(pos) : 0;
	}

	@Nullable
	public final Uri getContentUri() {
		// Cue tracks and a missing track give null. Otherwise, for albumId 5 and fileId 42, this
		// is the album's files URI with fragment "42".
		return currentItem != null && !currentItem.isCueTrack() ? appState.albums.buildFilesUri(currentItem.albumId, 0L, -1).encodedFragment(Long.toString(currentItem.fileId)).build() : null;
	}

	@Nullable
	public final Uri getArtistUri() {
		return currentItem != null && !currentItem.isCueTrack() ? appState.artistsList.buildFilesUri(currentItem.artistId, 0L, -1).encodedFragment(Long.toString(currentItem.fileId)).build() : null;
	}

	@Nullable
	public final Uri getFolderUri() {
		// Bit 4 of library_lists selects the folder hierarchy table over the flat folders table.
		// Both links carry the file id as their fragment.
		return currentItem != null && !currentItem.isCueTrack() ? (TypedPrefs.library_lists & 4) != 0 ?
			appState.folderHierarchyTable.buildFilesUri(currentItem.folderId, 0L, -1).encodedFragment(Long.toString(currentItem.fileId)).build()
			: appState.folders.buildFilesUri(currentItem.folderId, 0L, -1).encodedFragment(Long.toString(currentItem.fileId)).build() : null;
	}

	@Override
	@Nullable
	public final Uri getDefaultUri() {
		return null;
	}

	@Nullable
	@Override
	public final Uri getItemUri(int pos, boolean withQuery) {
		if (!isAvailable()) {
			return null;
		}

		// Integer.MIN_VALUE stands for the carousel's current position.
		if (pos == Integer.MIN_VALUE) {
			pos = ((CarouselLayout) mLayoutState).getPos();
		}
		final BaseMediaListItem.ListItemData l = (BaseMediaListItem.ListItemData) currentEntry;
		if (l == null) {
			return null;
		}
		if (currentItem == null) {
			return null;
		}

		final Cursor cursor = l.getCursor();
		if (cursor == null) {
			return null;
		}

		// The range is checked against the cursor's own count before moving to the row.
		if (pos < 0 || pos >= cursor.getCount()) {
			return null;
		}
		if (!cursor.moveToPosition(pos)) {
			return null;
		}

		return buildTrackUri(cursor.getLong(0), pos);
	}

	@Nullable
	public final Uri buildTrackUri(long myId, int pos) {
		if (currentItem == null) {
			return null;
		}

		// The track's file URI is reused with its fragment replaced and its query cleared. For
		// myId 7 and pos 3 the result has fragment "7" and query pos=3. A pos of -1 leaves no
		// query.
		Uri.Builder b = currentItem.fileUri.buildUpon().fragment(Long.toString(myId)).clearQuery();
		if (pos != -1) {
			b.appendQueryParameter("pos", Integer.toString(pos));
		}
		return b.build();
	}

	@Override
	public final void applyChange(@Nullable TrackEntry track, boolean force) {
		// A null track is ignored and the previous currentItem is kept.
		if (track == null) {
			return;
		}
		this.currentItem = track;

		{
			final SongListCursor c = (SongListCursor) getCurrentEntry();
			if (c != null) {
				// Saved so notifyLoaded can scroll to the track once data arrives.
				c.targetPos = track.position;
			}
		}

		HeaderListItem header = (HeaderListItem) md;
		boolean isCompilation = track.isCompilation;
		String pl = track.playlistName;
		String cuePath = track.cuePath;

		// Compilations with a playlist name or cue path show that text. Otherwise fixed strings
		// are shown.
		header.footerText = isCompilation && pl != null ? pl : header.context.getString(2131231508);
		header.headerText = isCompilation && cuePath != null ? cuePath : header.context.getString(2131231509);

		if (mState == 0 || mState == 1) { // Only store the position, no scrolling
			((CarouselLayout) mLayoutState).mPos = track.position;
		} else {
			// Animation is requested only when force is set and at least one of the three lowest
			// flag bits is set.
			scrollToPos(track.position, force && (track.flags & 7) != 0);
		}
	}

	@Override
	public final void scrollToCurrent() {
		((ListWidget) env.getList()).forEachItem(((HeaderListItem) md).getBoundCallback(), mLayoutState);
	}

	private void scrollToPos(final int pos, boolean notify) {
		// Without a carousel position or any rows, only the position is stored and no scrolling
		// happens.
		if (((CarouselLayout) mLayoutState).hasPosition() && hasRows()) {
			if (TypedPrefs.aa_anim && notify) {
				((ListWidget) env.getList()).setPosSmooth(pos);
			} else {
				((ListWidget) env.getList()).setPos(pos);
			}
		} else {
			((CarouselLayout) mLayoutState).mPos = pos;
		}
	}

	public final boolean isPlayable(@NonNull ListSource list) {
		if (currentItem == null) {
			return false;
		}

		boolean playable = false;
		// Folder and folder-file lists are always playable. A media list is playable only when its
		// source is a RestFilesBase, unless this entity is ExtendedOps and a different object from
		// that source.
		if (list instanceof FolderFilesList) {
			playable = true;
		} else if (list instanceof FoldersList) {
			playable = true;
		} else if (list instanceof BaseMediaListItem) {
			final LibraryEntity dataSource = list.getDataSource();
			if (dataSource instanceof RestFilesBase) {
				if ((this.mUri.entity instanceof LibraryEntity.ExtendedOps) && (this.mUri.entity != dataSource)) {
					playable = false;
				} else {
					playable = true;
				}
			}
		}

		return playable;
	}

	@Override
	public final void moveItem(ListSource list, int pos, int action) {
		// A row is activated only when the list's data source is the same object as the current
		// track's pipeline.
		final boolean selected = this.currentItem != null && list.getDataSource() == currentItem.pipeline;

		final ListWidget listWidget = (ListWidget) env.getList();
		final ListItem item = listWidget.findItem(mLayoutState, pos);
		if (item != null) {
			final View row = item.getView();
			if (row != null) row.setActivated(selected);
		}
	}

	public final void bindItemView(@NonNull View view, int pos) {
		((HeaderListItem) md).updateViewAt(view, pos);
	}

	@Override
	public final boolean removeItems(int[] params) {
		params[0] = 2130968715;
		// The second id depends on whether rating_type is set.
		params[1] = UITypedPrefs.rating_type != 0 ? 2131559065 : 2131558716;
		return true;
	}

	@Override
	public final void onItemClick(ListItemClick eventListener) {
		((HeaderListItem) md).setSelection(eventListener);
	}

	@Override
	public final void onInflateView(ViewGroup view) {
		final FastLayout fl = (FastLayout) view;
		// RawFiles entities hide five children. assertNonNull applies to each one, so each must be
		// present in the inflated layout.
		if (mUri.entity instanceof RestFilesBase.RawFiles) {
			((View) UiUtils.assertNonNull(fl.findChildViewById(2131559119))).setVisibility(View.GONE);
			((View) UiUtils.assertNonNull(fl.findChildViewById(2131559010))).setVisibility(View.GONE);
			((View) UiUtils.assertNonNull(fl.findChildViewById(2131558998))).setVisibility(View.GONE);
			((View) UiUtils.assertNonNull(fl.findChildViewById(2131559000))).setVisibility(View.GONE);
			((View) UiUtils.assertNonNull(fl.findChildViewById(2131559120))).setVisibility(View.GONE);
		}
	}

	@Override
	public final boolean isSeparator(int pos) {
		return false;
	}

	@Override
	protected final void notifyLoaded() {
		super.notifyLoaded();
		// In state 3, once loading finishes, a highlighted cursor scrolls to the position
		// applyChange stored, without animation.
		if (mState == 3) {
			final SongListCursor cursor = (SongListCursor) currentEntry;
			if (cursor != null && cursor.highlighted) {
				scrollToPos(cursor.targetPos, false);
			}
		}
	}

	@Override
	public final int getLastPos() {
		return ((CarouselLayout) mLayoutState).getPos();
	}

	@Override
	public final ListSource derive(int mode, boolean reLayout) {
		return null;
	}

	@NonNull
	@Override
	protected final Operation createLoadTask(@NonNull CursorQueries createHandler, @NonNull ExecutorProvider provider) {
		LoadCallback callback = new LoadCallback();
		return createHandler.createChain().chain(callback).setExecutor(provider.mainExecutor);
	}

	@Override
	public final int getItemLayoutId() {
		return -1;
	}

	@Override
	public final int getFooterPos() {
		return -1;
	}

	@Override
	public final int getCount() {
		return 0;
	}

	public static final class SongListCursor extends BaseMediaListItem.ListItemData {
		public int sortMode;

		public SongListCursor(String[] args, @NonNull Uri uri) {
			// The base flag is true while a scan is in progress. The A–Z chars are null and the
			// type is -1.
			super(args, uri, ScanDispatcherService.getScanState() != 0, null, -1);
		}
	}

	public static final class SongListFactory implements ListSource.Factory {
		@Nullable
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			// Only RestFilesBase entities get this adapter. For any other entity the factory
			// returns null.
			if (uriEntity.entity instanceof RestFilesBase) {
				return new SongListAdapter(env, uriEntity, listener);
			}
			return null;
		}
	}
}
