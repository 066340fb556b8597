/*
 * Holds the shared state and lifecycle of a list page backed by a cursor query. onResume starts a
 * load through the subclass's Operation. LoadCallback.process then marks the list loaded and
 * either applies the result through applyEntry or parks it in mPendingEntry until md can take it;
 * selectAll later applies a parked entry. mState moves 0, 1, 2, 3, and reset sets -1, which
 * onResume and isStopped leave in place. Copies made by the zoom constructor share md, the art
 * Arena and the query entries, and count their shares so the last one to reset releases the
 * adapter.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class ListDataBase implements ListSource {
    static final  int[]           themeAttrs = {2130772310};

    protected final Context ctx;
    protected final RestLibrary appState;
    protected final @NonNull Environment2 env;
    protected final @NonNull Listener listener;
    protected final @NonNull TouchEventHandler touch;
    protected final @NonNull LayoutItem mLayoutState;
    protected final @NonNull Arena mArtProvider;
    protected final @NonNull BaseListAdapter md;
    /**
     * Fixed at construction. getSelectedCount returns it, and the layout code switches on that
     * value.
     */
    protected final         int                 mZoom;
    /**
     * When true, refresh writes mZoom back to the entity's stored zoom setting.
     */
    protected final         boolean             mKeepPosition;

    // -1 disposed, 0 idle, 1 loading, 2 loaded, 3 loaded and reported to the listener
    protected int                mState  = 0;
    /**
     * The entry md currently shows. It is reference-counted through refCount and released when
     * applyEntry replaces it or when reset gives it back.
     */
    protected @Nullable
    CursorQueries.QueryArgs currentEntry;
    /**
     * A loaded result that was not applied because md was not releasable. selectAll applies it,
     * and clearPendingEntry releases it.
     */
    protected @Nullable
    CursorQueries.QueryArgs mPendingEntry;

    protected @NonNull UriEntity mUri;
    protected @Nullable Uri mUriDB;
    protected @Nullable Operation loadTask;
    /**
     * Forces the next onResume to reload even when mState is not 0. Starting a load clears it, and
     * reset and release set it again.
     */
    protected boolean mDirty;

    /**
     * Wall-clock milliseconds of the last successful load, and 0 while loading, stopped or reset.
     * getId returns it, so the id changes with each load.
     */
    protected long    mLastLoadTime;

    /**
     * Builds a new page over the same data at another zoom; a zoom that isSeparator rejects keeps
     * prev's. md is shared, and its spanCount is raised to count one more holder, which reset
     * lowers again. loadTask is not copied, so this page creates its own task on its first load.
     */
    public ListDataBase(@NonNull final ListDataBase prev, final int zoom, final boolean keepPos) {
        appState = prev.appState;
        ctx = prev.ctx;
        this.mUri = prev.mUri;
        this.env = prev.env;
        this.listener = prev.listener;
        this.mState = prev.mState;
        if (isSeparator(zoom)) {
            mZoom = zoom;
        } else {
            mZoom = prev.mZoom;
        }

        mArtProvider = prev.mArtProvider;
        md = prev.md;
        this.md.spanCount++;
        final ListWidgetBase.ListConfig config = env.getListConfig();
        final DisplayMetrics metrics = UiUtils.assertNonNull(ctx.getResources().getDisplayMetrics());
        // Must come after md is assigned, because subclass layout code can hand md to a row.
        mLayoutState = createLayoutState(metrics, prev.mLayoutState, config);
        touch = createRowFactory(config);
        mDirty = prev.mDirty;
        // Each list takes its own reference on the shared entries, so either list can release its
        // reference without freeing the entry under the other.
        currentEntry = acquire(prev.currentEntry);
        mPendingEntry = acquire(prev.mPendingEntry);
        mUriDB = prev.mUriDB;
        mKeepPosition = keepPos;
        mLastLoadTime = prev.mLastLoadTime;
    }

    /**
     * Starts a fresh page: mState is 0 and mDirty is true, so the first onResume loads.
     * getFirstPos and createViewCache are overridable calls made before subclass fields are
     * initialised. md must exist before createLayoutState runs.
     */
    public ListDataBase(@NonNull final Environment2 env, final @NonNull UriEntity arg, final @NonNull Listener listener) {
        ctx = env.getContext();
        appState = arg.entity.getLibrary();
        this.mUri = arg;
        this.env = env;
        this.listener = listener;
        mZoom = getFirstPos();

        mArtProvider = new Arena(env.getAAProvider());
        final DisplayMetrics metrics = UiUtils.assertNonNull(ctx.getResources().getDisplayMetrics());
        final ListWidgetBase.ListConfig config = env.getListConfig();
        md = createViewCache();
        mLayoutState = createLayoutState(metrics, null, config);
        touch = createRowFactory(config);
        mKeepPosition = false;
        mDirty = true;
    }

    /**
     * Adds a reference only while the entry is still live, that is, while refCount is above 0. A
     * null entry, or one whose refCount is 0, is returned unchanged without counting.
     */
    private static @Nullable CursorQueries.QueryArgs acquire (final @Nullable CursorQueries.QueryArgs prev) {
        if (prev != null && prev.refCount > 0) {
            prev.refCount++;
        }
        return prev;
    }

    @Override
    public String toString () {
        return super.toString() + " restUriMatch=" + mUri + " mState=" + mState + " mUriIsDirty=" + mDirty + " mZoom=" + mZoom + " mLastLoadTime=" + mLastLoadTime;
    }

    /**
     * Only swaps the URI; it neither marks the list dirty nor starts a load.
     */
    @Override public void setFilter (final @NonNull UriEntity arg) {
        this.mUri = arg;
        this.mUriDB = null;
    }

    /**
     * Releases the parked entry once and drops the field, so a second call does nothing.
     */
    public final void clearPendingEntry () {
        if (mPendingEntry != null) {
            mPendingEntry.release();
            mPendingEntry = null;
        }
    }

    /**
     * A second call finds mState at -1 and does nothing. The first call cancels the running task,
     * clears the art arena, settles the shared adapter and drops any pending entry.
     */
    @Override
    public void reset() {
        if (mState != -1) {
            mState = -1;
            mLastLoadTime = 0L;
            if (loadTask != null) {
                loadTask.cancelAll();
            }
            mArtProvider.clearArena();
            // The last list sharing the adapter releases it, and with it the entry it shows; a list
            // that leaves it to another gives back the reference to its entry that the copy acquired.
            if (--md.spanCount == 0) {
                md.requestRelease();
            } else if (currentEntry != null) {
                currentEntry.release();
                currentEntry = null;
            }
            mDirty = true;

            clearPendingEntry();
        }
    }

    @Override public boolean isActive () {
        return mState != -1;
    }

    @Override public final boolean isAvailable () {
        return mState == 2 || mState == 3;
    }

    /**
     * Returns 0 when no load has completed or the list was reset, and otherwise the time of the
     * latest load.
     */
    @Override
    public final long getId () {
        return mLastLoadTime;
    }

    @Override
    public final @NonNull Uri getUri () {
        return mUri.uri;
    }

    @Override public final LibraryEntity getDataSource () {
        return mUri.entity;
    }

    @Override public final @NonNull UriEntity getFilterState () {
        return mUri;
    }

    @Override
    public @Nullable Uri getDefaultUri () {
        // The page that Back goes to: the entity's parent route of this page's URI. Computed
        // lazily; setFilter clears it so the next call rebuilds it from the new URI.
        if (mUriDB == null) {
            mUriDB = mUri.entity.getParentUri(mUri.uri);
        }
        return mUriDB;
    }

    public int getItemLayoutId () {
        return 2131559038;
    }

    /**
     * The layout of the row that holds a line of items; 0 when the list shows no item rows.
     */
    public int getListItemLayoutId () {
        return 0;
    }

    /**
     * The layout of the header row, the item layout unless a list names another.
     */
    @Override public int getHeaderPos () {
        return getItemLayoutId();
    }

    /**
     * The layout of the footer row; 0 when the list has none.
     */
    @Override public int getFooterPos () {
        return 0;
    }

    public final @Nullable CursorQueries.QueryArgs getCurrentEntry () {
        return currentEntry;
    }

    /**
     * Returns the current entry's targetPos, or -1 while no entry is shown.
     */
    @Override
    public final int getSortOrder () {
        final CursorQueries.QueryArgs current = currentEntry;
        return current != null ? current.targetPos : -1;
    }

    /**
     * The entity decides this rather than identity: the answer is true when this page's entity
     * accepts the other list's data source.
     */
    @Override
    public boolean isSameItem (final @Nullable ListSource list) {
        if (list == null) {
            return false;
        }
        return mUri.entity.accepts(list.getDataSource());
    }

    @Override
    public long getSelectedId() {
        return mUri.entity.getIdFromUri(mUri.uri);
    }

    /**
     * Only a list that is loading or loaded can match. It also needs the very same entity object
     * and equal encoded paths, with query and fragment ignored; two null paths count as equal. For
     * example, the same entity with paths /a/b and /a/b but different queries gives 1.
     */
    @Override
    public int getSortColumn(final @NonNull UriEntity uri) {
        //1 - equal
        //0 - not match
        if (isAvailable() || mState == 1) {
            if (mUri.entity == uri.entity) {
                final Uri uri0 = uri.uri;
                final Uri uri1 = mUri.uri;
                final String path0 = uri0.getEncodedPath();
                final String path1 = uri1.getEncodedPath();
                return path0 == path1 || (path0 != null && path0.equals(path1)) ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * True only when an entry is shown and its count is positive, so it is false before the first
     * apply.
     */
    @Override
    public boolean hasRows() {
        final CursorQueries.QueryArgs current = currentEntry;
        return current != null && current.getCount() > 0;
    }

    @Override
    public void applyChange(final @Nullable TrackEntry track, boolean foo) {
    }

    @Override
    public final @NonNull TransitionManager.TransitionTarget getSortInfo () {
        return new TransitionManager.TransitionTarget(mLayoutState, md, touch);
    }

    @Override public final LayoutItem getDecor () {
        return mLayoutState;
    }

    /**
     * -1 stands for no position and is ignored.
     */
    @Override
    public final void scrollTo(final int pos) {
        if (pos != -1) {
            env.getList().setPosSmooth(pos);
        }
    }

    /**
     * Only a page built with keepPos set persists its zoom here.
     */
    @Override
    public final void refresh() {
        if (mKeepPosition) {
            updateZoom();
        }
    }

    @Override
    public void clearSelection() {
        mArtProvider.clearArena();
    }

    /**
     * onEntryApplying always runs first. Only when md.setCursor accepts the entry does this
     * release the old current entry, adopt the new one, refresh the layout and notify. When
     * setCursor refuses, nothing else changes, and selectAll relies on that to keep its pending
     * entry.
     */
    public final void applyEntry(final @NonNull CursorQueries.QueryArgs args) {
        onEntryApplying(args);
        if (md.setCursor(args)) {
            if (currentEntry != null) {
                currentEntry.release();
                currentEntry = null;
            }
            currentEntry = args;
            refreshLayoutState();
            notifyLoaded();
        }
    }

    /**
     * Reports once per completed load: process sets state 2, and this moves it to 3, so later
     * applies do not notify again until the next load finishes.
     */
    protected void notifyLoaded () {
        if (mState == 2) {
            mState = 3;
            listener.onChanged(this);
        }
    }

    /**
     * Applies a parked entry only in state 2. The pending field is cleared only if md took the
     * entry; a refused entry waits for the next call.
     */
    @Override
    public final void selectAll () {
        if (mState == 2 && mPendingEntry != null) {
            applyEntry(mPendingEntry);
            if (currentEntry == mPendingEntry) {
                mPendingEntry = null;
            }
        }
    }
    protected void onEntryApplying(final @NonNull CursorQueries.QueryArgs args) {
    }

    public final class LoadCallback extends Operation {

        /**
         * A null input reports failure and leaves the state alone. Otherwise the list becomes
         * loaded (2) and is timestamped. If md is releasable, any different pending entry is
         * released and the result is applied now; if not, the result replaces the pending entry.
         */
        @Override
        public final boolean process(final @Nullable Object input) {
            final CursorQueries.QueryArgs args = (CursorQueries.QueryArgs)input;
            if (args == null) { return false; }
            mState = 2;
            mLastLoadTime = System.currentTimeMillis();
            if (md.isReleasable()) {
                final CursorQueries.QueryArgs current = currentEntry;
                if (mPendingEntry != null && mPendingEntry != args) {
                    clearPendingEntry();
                }
                applyEntry(args);
            } else {
                // keep the result until it can be applied
                clearPendingEntry();
                mPendingEntry = args;
            }
            return true;
        }

        @Override
        public final boolean isStopped () {
            // Returning to idle lets the next onResume start a fresh load; a disposed list stays disposed.
            if (mState != -1) {
                mState = 0;
            }
            mLastLoadTime = 0;
            return true;
        }
    }

    /**
     * Setting mDirty makes onResume start a new load even from a loaded state.
     */
    @Override public void release () {
        mDirty = true;
        onResume();
    }

    /**
     * Loads when the list is idle or dirty, and a disposed list returns early. The Operation is
     * created once from application services and reused, and each run is enqueued with a fresh
     * entry from createCallback. mState stays 1 and mLastLoadTime 0 until the callback finishes.
     */
    @Override
    public void onResume () {
      if (mState == 0 || mDirty || mState == -1) {
        if (mState == -1) {
            return;
        }
        mDirty = false;
        Operation task = loadTask;
        // A load already in flight is cancelled so its result cannot arrive after the new one.
        if (mState == 1 && task != null) {
            task.cancelAll();
        }
        mState = 1;
        mLastLoadTime = 0;
        if (task == null) {
            // Both services are looked up by name on the application context.
            final ExecutorProvider executors = UiUtils.assertNonNull((ExecutorProvider)ctx.getApplicationContext().getSystemService("__Executors"));
            final CursorQueries api = UiUtils.assertNonNull((CursorQueries)ctx.getApplicationContext().getSystemService("__DataAPI"));
            loadTask = task = createLoadTask(api, executors);
        }
        // createLoadTask may return null; then nothing is enqueued and mState stays 1.
        if (task != null) {
            mArtProvider.clearArena();
            task.enqueue(createCallback());
        }
      }
    }

    @Override public final void onPause () {
        mArtProvider.clearArena();
    }


    @Override public final int getSelectedCount () {
        return mZoom;
    }

    protected abstract @NonNull BaseListAdapter createViewCache ();

    protected void updateZoom () {
        ((LibraryEntity.ZoomSettings)mUri.entity).setListZoom(mZoom);
    }

    @Override
    public void moveItem(final ListSource list, final int fromPos, final int targetPos) {
    }

    @Override public boolean removeItems (final int[] notifyMsg_args) {
        return false;
    }

    /**
     * num_cats is 0 for a RestFilesBase entity and otherwise the number of ids; for example, three
     * ids on another entity give 3.
     */
    @Override public UriAndIds getUriAndIdsFor (final long[] ids, final boolean skipRating) {
        final int catCount = (mUri.entity instanceof RestFilesBase) ? 0 : ids.length;
        final Uri uri = mUri.entity.buildUri(mUri.uri, skipRating);
        final Bundle bundle = new Bundle();
        bundle.putInt("num_cats", catCount);
        return new UriAndIds(uri, ids, null, bundle);
    }

    /**
     * Builds the result with skipRating true. The entity then writes two plural resource ids into
     * the static UiUtils.sTmpInts2, index 0 for the title and index 1 for the message, and both
     * are formatted with the id count. The bundle filled here is the one getUriAndIdsFor created.
     */
    @Override public UriAndIds getUriAndIds (final long[] ids) {
        final UriAndIds res = getUriAndIdsFor(ids, true);
        if (res != null) {
            final int[] idHolder = UiUtils.sTmpInts2;
            mUri.entity.fillPluralIds(idHolder, res);

            final Resources rc = ctx.getResources();
            final Bundle bundle = UiUtils.assertNonNull(res.extraParams);
            bundle.putString("dialog_title", rc.getQuantityString(idHolder[0], res.ids.length));
            bundle.putString("dialog_message", rc.getQuantityString(idHolder[1], res.ids.length));
            bundle.putString("dialog_ok_button", rc.getString(2131230785));
            bundle.putString("dialog_cancel_button", rc.getString(2131230853));
        }
        return res;
    }

    @Override
    public int getLayoutRes () {
        return 2130968722;
    }

    public boolean supportsZoom() {
        return true;
    }

    @Override public boolean isSelected (final int pos) {
        return false;
    }

    /**
     * Appends the position as the shf query parameter, keeping any existing query; for example,
     * pos 3 adds shf=3.
     */
    @Override
    public Uri getUriAt(final int pos) {
        return (Uri)UiUtils.nonNull(mUri.uri.buildUpon().appendQueryParameter("shf", String.valueOf(pos)).build());
    }

    protected abstract void refreshLayoutState ();

    protected abstract @Nullable Operation createLoadTask (@NonNull CursorQueries api, @NonNull ExecutorProvider executors);

    protected abstract @NonNull LayoutItem createLayoutState (@NonNull DisplayMetrics metrics, @Nullable LayoutItem prev, @Nullable ListWidgetBase.ListConfig c);

    protected abstract @NonNull CursorQueries.QueryArgs createCallback ();

    protected abstract @NonNull TouchEventHandler createRowFactory (@Nullable ListWidgetBase.ListConfig c);
}
