/*
 * Turns a list page's zoom level into grid parameters and builds the VerticalGridEdgeEffect layout
 * state from them. updateLayout picks an extra span count from orientation and aspect ratio.
 * applyLayoutConfig then sets layoutId, spanCount, columnCount and sortMode, which
 * createLayoutStateWith passes to the new layout. A ListItemRow is attached only once the list is
 * loaded and uses an item row layout, so refreshLayoutState adds it after the first entry is
 * applied. The class also supplies label, sort-mode and title helpers to subclasses.
 */
package unnamed;

import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class ListLayoutBase extends CachedListBase {
    /**
     * These fields are written during ListDataBase's constructor through createLayoutState, and
     * createLayoutStateWith reads them. Giving them field initializers would reset them after
     * super() returns.
     */
    protected int layoutId;
    protected int sortMode;
    protected int spanCount;
    protected int columnCount;
    /**
     * Resource id handed to ListItemRow; updateLayout sets it.
     */
    protected int extraRes;

    public ListLayoutBase(@NonNull final Environment2 env, final @NonNull UriEntity arg, final @NonNull Listener listener) {
        super(env, arg, listener);
    }

    public ListLayoutBase(@NonNull final ListLayoutBase prev, final int zoom, final boolean keepPosition) {
        super(prev, zoom, keepPosition);
    }

    protected int getItemWidth(@NonNull final ListWidgetBase.ListConfig c) {
        return c.itemWidth;
    }

    /**
     * extra is 0 in portrait, 1 in landscape below aspect 1.8, and 2 from 1.8 up. For example,
     * 2400x1080 in landscape gives 2.22, so extra is 2 and a zoom 1 grid gets 6 spans.
     */
    protected void updateLayout (final @NonNull ListWidgetBase.ListConfig c) {
        final int selectedCount = getSelectedCount();
        extraRes = 2131559049;
        int extra = 0;
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            final float aspectRatio = (float)metrics.widthPixels / metrics.heightPixels;
            if (aspectRatio >= 1.8F) {
                extra = 2;
            } else {
                extra = 1;
            }
        }
        applyLayoutConfig(c, selectedCount, extra);
    }

    /**
     * Zoom 1, 2 and 5 are grids of extra+4, extra+3 and extra+2 spans with columnCount -1. Zoom 3
     * and 4 are single-span lists with the compact or detailed column count. Any other zoom is a
     * plain list unless the entity is a UriFactory. Only the grid cases write sortMode, so the
     * list cases keep whatever value an earlier call left.
     */
    protected void applyLayoutConfig (final ListWidgetBase.ListConfig c, final int selectedCount, final int extra) {
        switch (selectedCount) {
            default:
                if (!(mUri.entity instanceof LibraryEntity.UriFactory)) {
                    layoutId = 2131559059;
                    spanCount = 1;
                    columnCount = c.listColumnCount;
                    break;
                }
                // entities building item uris fall through to the case 1 layout
            case 1:
                layoutId = 2131558714;
                spanCount = extra + 4;
                columnCount = -1;
                sortMode = c.gridMode;
                break;
            case 2:
                layoutId = 2131558714;
                spanCount = extra + 3;
                columnCount = -1;
                sortMode = c.gridMode;
                break;
            case 3:
                layoutId = 0;
                spanCount = 1;
                columnCount = c.compactColumnCount;
                break;
            case 4:
                layoutId = 2131558715;
                spanCount = 1;
                columnCount = c.detailedColumnCount;
                break;
            case 5:
                layoutId = 2131559063;
                spanCount = extra + 2;
                columnCount = -1;
                sortMode = c.wideGridMode;
                break;
        }
    }

    @Override
    public boolean isSeparator (final int pos) {
        return pos >= 0 && pos <= 5;
    }

    /**
     * Clamps to 0..5 and passes -1 through. 0 stays a valid level here and lands in the default
     * layout case.
     */
    @Override public int getFirstPos () {
        int zoom = ((LibraryEntity.ZoomSettings)mUri.entity).getListZoom();
        if (zoom != -1) {
            if (zoom >= 5) {
                zoom = 5;
            } else if (zoom <= 0) {
                zoom = 0;
            }
        }
        return zoom;
    }

    @Override
    protected @NonNull LayoutItem createLayoutState (@NonNull final DisplayMetrics metrics, @Nullable final LayoutItem previous, final ListWidgetBase.ListConfig c) {
        // previous must be a VerticalGridEdgeEffect or null, or the cast throws.
        final VerticalGridEdgeEffect vStates = (VerticalGridEdgeEffect)previous;
        return createLayoutStateFrom(metrics, vStates, c);
    }

    /**
     * Recomputes the layout fields first. A previous layout hands over its section row, so a zoom
     * copy reuses the row instead of creating one.
     */
    protected @NonNull VerticalGridEdgeEffect createLayoutStateFrom (final @NonNull DisplayMetrics metrics, final @Nullable VerticalGridEdgeEffect previous, final ListWidgetBase.ListConfig c) {
        final ListWidgetBase.ListConfig config = (ListWidgetBase.ListConfig) UiUtils.assertNonNull(c);
        updateLayout(config);
        return createLayoutStateWith(metrics, config, previous != null ? previous.section : createItemRow(config), previous);
    }

    protected @NonNull VerticalGridEdgeEffect createLayoutStateWith (final @NonNull DisplayMetrics metrics, final @NonNull ListWidgetBase.ListConfig c,
            final @Nullable PowerListCallback rowImpl, final @Nullable VerticalGridEdgeEffect previous) {
        final VerticalGridEdgeEffect layout = new VerticalGridEdgeEffect(spanCount, rowImpl, columnCount, sortMode, metrics.density);
        layout.setLayoutId(layoutId);
        return layout;
    }

    /**
     * Returns null until the list is available and getListItemLayoutId is non-zero. A fresh page
     * is in state 0 during construction, so its row comes later from refreshLayoutState. Each
     * item's width is getItemWidth plus itemMargin.
     */
    protected final @Nullable ListItemRow createItemRow(@NonNull final ListWidgetBase.ListConfig c) {
        final PowerList listView = env.getList();
        return isAvailable() && getListItemLayoutId() != 0
                ? new ListItemRow(listView, extraRes, getItemLayoutId(), getSpanCount(c), c.rowPadding, getItemWidth(c) + c.itemMargin,
                        md)
                : null
                ;
    }

    @Override protected @NonNull TouchEventHandler createRowFactory(@Nullable final ListWidgetBase.ListConfig c) {
        return new PowerListTouchHandler(ctx, new OverscrollController(ctx, false));
    }

    /**
     * An entity that is a SortSpec with sort order 0 gives 2 or 3, depending on the az_scroll
     * preference; everything else gives 1.
     */
    @Override public int getSortMode () {
        final LibraryEntity obj = mUri.entity;
        if (obj instanceof LibraryEntity.SortSpec && ((LibraryEntity.SortSpec)obj).getSortOrder() == 0) {
            return TypedPrefs.az_scroll ? 2 : 3;
        }
        return 1;
    }

    /**
     * The entity must be a SortSpec. Sort order 0 gives 1 and any other order gives -1.
     */
    protected int getSelectionMode (final @NonNull String[] labels) {
        if (((LibraryEntity.SortSpec)mUri.entity).getSortOrder() == 0) {
            return 1;
        }
        return -1;
    }

    @Override public final int getLastPos () {
        return ((VerticalGridEdgeEffect)mLayoutState).startIndex;
    }

    /**
     * A title resource of 0 means there is no title, which gives null.
     */
    protected final @Nullable String getTitle() {
        final int id = mUri.entity.getParentEntity().getTitleRes();
        return id != 0 ? ctx.getString(id) : null;
    }

    protected int getSpanCount(final ListWidgetBase.ListConfig c) {
        return c.rowSpan;
    }

    public boolean isGrouped () {
        return false;
    }

    /**
     * applyEntry calls this after adopting an entry. If the layout has no row yet and this list
     * uses one, a row is created now, because the list is loaded and createItemRow can succeed; it
     * is installed as the section and appended. A row without data then gets an ItemInfo with the
     * row layout and position -1.
     */
    @Override protected final void refreshLayoutState() {
        PowerListCallback rowImpl = ((VerticalGridEdgeEffect)mLayoutState).section;
        if (rowImpl == null && getListItemLayoutId() != 0) {
            rowImpl = createItemRow((ListWidgetBase.ListConfig) UiUtils.assertNonNull(env.getListConfig()));
            final SectionLayout layoutState = (VerticalGridEdgeEffect)mLayoutState;
            final PowerListCallback oldRowImpl = layoutState.section;
            if (oldRowImpl != null) {
                layoutState.requestLayout3();
                oldRowImpl.onDetached();
            }
            layoutState.section = rowImpl;
            if (rowImpl != null) {
                layoutState.appendChildren(rowImpl);
            }
        }
        if (rowImpl != null) {
            if (rowImpl.getData() == null) {
                final PowerList.ItemInfo holder = new PowerList.ItemInfo();
                holder.layout = getListItemLayoutId();
                holder.position = -1;
                rowImpl.setData(holder);
            }
        }
    }

    /**
     * Returns selectedCount+4 slots, of which only indexes 0..3 are filled.
     */
    public static @NonNull String[] buildLabels (final @NonNull LibraryEntity.NullColumns dbObj, final int selectedCount) {
        final String[] labels = new String[selectedCount + 4];
        fillLabels(dbObj, labels);
        return labels;
    }

    public static void fillLabels (final @NonNull LibraryEntity.NullColumns dbObj, final @NonNull String[] dst) {
        dst[0] = dbObj.getIdColumn();
        dst[1] = dbObj.getTitleColumn();
        dst[2] = dbObj.getSubtitleColumn();
        dst[3] = dbObj.getExtraColumn();
    }

    public static class EntryInfo extends CursorQueries.QueryArgs {
        public int extraFlags;
        public int extraCount;
        public @Nullable String titleText;
        public @Nullable String subtitleText;

        /**
         * Adds display fields to the query arguments, and the caller chooses the superclass's
         * boolean flag.
         */
        public EntryInfo(final String[] labels, final @NonNull Uri uri, final boolean isAll, final String sortOrder, final int targetPos) {
            super(labels, uri, isAll, sortOrder, targetPos);
        }
    }

    @Override
    public void onInflateView (final ViewGroup overlayView) {
    }

    /**
     * Writes getCount() into slot 0 and returns the id read from the page URI. When that id is 0,
     * slot 0 is reset to 0 as well.
     */
    public final long loadItemId(@NonNull final int[] notifyMsg_args) {
        final int count = getCount();
        notifyMsg_args[0] = count;
        long id = mUri.entity.getIdFromUri(mUri.uri);
        if (id == 0) {
            notifyMsg_args[0] = 0;
            id = 0;
        }
        return id;
    }

}
