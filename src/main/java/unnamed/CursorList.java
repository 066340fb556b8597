/*
 * Configures a cursor-backed category list. It builds an ItemAdapter with fixed resources and the
 * page title, and chains a LoadCallback onto the query chain that runs on the main executor. It
 * turns the zoom level into grid or list layout parameters. Zoom levels are clamped to 1..5, with
 * -1 passed through, and item URIs are built from the id in the cursor's first column. Several
 * ListSource queries return constants for this kind of list.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;

public abstract class CursorList extends ListLayoutBase implements ListSource.Tickable {
    public CursorList(final @NonNull CursorList prev, final int zoom, final boolean keepPosition) {
        super(prev, zoom, keepPosition);
    }

    /**
     * By the time super returns, ListDataBase has already created md through createViewCache, so
     * md is the ItemAdapter that buildViewCache returned and the cast holds.
     */
    public CursorList(@NonNull final Environment2 env, final @NonNull UriEntity arg, final @NonNull Listener listener, final int trackTextWidth, final int trackTextHMargin) {
        super(env, arg, listener);

        ((ItemAdapter)md).setDisplayState(trackTextWidth, trackTextHMargin);
    }

    @Override
    protected @NonNull BaseListAdapter createViewCache() {
        return buildViewCache();
    }

    /**
     * Runs from ListDataBase's constructor, after ctx, env, mUri and mArtProvider are set but
     * before any subclass field is initialised, so it may use only base fields.
     */
    protected @NonNull ItemAdapter buildViewCache() {
        // Resolves the theme attribute to a resource id, which is passed to the adapter as its
        // last argument.
        final int titleComboRes = UiUtils.resolveContextResourceId(ctx, 2130772310);
        final ItemAdapter md = new ItemAdapter(ctx, env.getViewCache(), mArtProvider, mUri.entity.getMinDepth(), 2131558723, 0, 2130968700,
                2130968684, mUri, getTitle(), titleComboRes);
        return md;
    }

    @Override
    protected final @NonNull Operation createLoadTask(final @NonNull CursorQueries api, final @NonNull ExecutorProvider executors) {
        // The chain ends in LoadCallback, which stores the query result as the current or pending
        // entry. The chain is given the main executor.
        return api.createChain().chain(new LoadCallback()).setExecutor(executors.mainExecutor);
    }

    /**
     * Zoom 1, 2 and 5 are grids with extra+4, extra+3 and extra+2 spans and no fixed column count
     * (-1); placeholder entities get their own layout and grid mode. Zoom 3 and 4, and any other
     * value, are single-span lists with the compact or detailed column count and sortMode 0. For
     * example, zoom 2 in landscape at aspect 2.0 has extra 2, so spanCount is 5.
     */
    @Override protected final void applyLayoutConfig (final ListWidgetBase.ListConfig c, final int selectedCount, final int extra) {
        switch (selectedCount) {
            case 1:
                spanCount = extra + 4;
                columnCount = -1;
                if (mUri.entity instanceof LibraryEntity.Placeholder) {
                    layoutId = 2131559406;
                    sortMode = c.placeholderGridMode;
                } else {
                    layoutId = 2131559062;
                    sortMode = c.cursorGridMode;
                }
                break;
            case 2:
                spanCount = extra + 3;
                columnCount = -1;
                if (mUri.entity instanceof LibraryEntity.Placeholder) {
                    layoutId = 2131559406;
                    sortMode = c.placeholderGridMode;
                } else {
                    layoutId = 2131559062;
                    sortMode = c.cursorGridMode;
                }
                break;
            case 3:
                layoutId = 2131559057;
                spanCount = 1;
                columnCount = c.compactColumnCount;
                sortMode = 0;
                break;
            case 5:
                spanCount = extra + 2;
                columnCount = -1;
                if (mUri.entity instanceof LibraryEntity.Placeholder) {
                    layoutId = 2131559407;
                    sortMode = c.placeholderWideGridMode;
                } else {
                    layoutId = 2131559064;
                    sortMode = c.cursorWideGridMode;
                }
                break;
            case 4:
            default:
                layoutId = 2131559058;
                spanCount = 1;
                columnCount = c.detailedColumnCount;
                sortMode = 0;
                break;
        }
    }

    @Override
    public final boolean isSeparator (final int pos) {
        // The copy constructor uses this to accept a requested zoom. Here only 1..5 qualify, so 0
        // or -1 keeps the previous zoom.
        return pos > 0 && pos <= 5;
    }

    @Override public final int getFirstPos () {
        // The entity must implement ZoomSettings or the cast throws. The stored value is clamped
        // to 1..5 and -1 is returned unchanged; for example, 7 becomes 5 and 0 becomes 1.
        int zoom = ((LibraryEntity.ZoomSettings)mUri.entity).getListZoom();
        if (zoom != -1) {
            if (zoom >= 5) {
                zoom = 5;
            } else if (zoom <= 0) {
                zoom = 1;
            }
        }
        return zoom;
    }

    protected @NonNull String[] buildLabels (final int selectedCount) {
        final LibraryEntity.CategoryEntity dbObj = (LibraryEntity.CategoryEntity)mUri.entity;
        // The array has selectedCount+4 slots, but fillLabels sets only the first four, so the
        // rest stay null.
        final String[] labels = new String[selectedCount + 4];
        fillLabels(dbObj, labels);
        return labels;
    }

    /**
     * dst must hold at least four elements. Indexes 0..3 receive the entity's id, title, subtitle
     * and extra column strings, in that order.
     */
    public static void fillLabels (final @NonNull LibraryEntity.CategoryEntity dbObj, final @NonNull String[] dst) {
        dst[0] = dbObj.getIdColumn();
        dst[1] = dbObj.getTitleColumn();
        dst[2] = dbObj.getSubtitleColumn();
        dst[3] = dbObj.getExtraColumn();
    }

    @Override
    public final int getCount () {
        return 0;
    }

    @Override public final int getListItemLayoutId () {
        return 2131558723;
    }

    @Override public final int getFooterPos () {
        return 2130968700;
    }

    @Override protected final int getItemWidth (final ListWidgetBase.ListConfig c) {
        return c.cursorItemWidth;
    }

    @Override protected final int getSpanCount (final ListWidgetBase.ListConfig c) {
        return -1;
    }

    @Override
    public Uri getItemUri (final int pos, final boolean selected) {
        // A position outside 0..count-1, a missing cursor or a failed move gives null. Otherwise
        // column 0 of the row is read as the id and passed, together with pos, to the entity's
        // buildFilesUri, so the entity must be a UriBuilderOps.
        if ((pos >= 0) && (pos < ((ItemAdapter)md).count)) {
            final Cursor cursor = ((ItemAdapter)md).getCursor();
            if (cursor == null) { return null; }
            if (cursor.moveToPosition(pos)) {
                final long id = cursor.getLong(0);
                return ((LibraryEntity.UriBuilderOps)mUri.entity).buildFilesUri(id, 0L, pos).build();
            }
        }
        return null;
    }

    public final static class UriEntry extends CursorQueries.QueryArgs {
        /**
         * Always passes true for the superclass's boolean argument, which EntryInfo lets its
         * callers choose.
         */
        public UriEntry (final String[] labels, final @NonNull Uri uri, final String sortOrder, final int targetPos) {
            super(labels, uri, true, sortOrder, targetPos);
        }
    }

    @Override
    public final boolean removeItems (final int[] notifyMsg_args) {
        // Fills the two message slots with fixed resource ids and reports true. The array must
        // hold at least two elements.
        notifyMsg_args[0] = 2130968716;
        notifyMsg_args[1] = 2131558716;
        return true;
    }
}
