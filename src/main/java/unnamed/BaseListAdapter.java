/*
 * Holds the current query args and the layout resources for the fixed special rows, and drives
 * view binding. setCursor installs new args only when updateAttached() agrees: it records their
 * count, stores them, lets the subclass bindCursor extract cursors, and then calls
 * detachFromOwner. Release may be deferred: requestRelease frees at once when isReleasable(),
 * otherwise it sets a flag that onCleanup consumes. Views are bound through the abstract bindRow
 * on creation and, for AAItemView views only, on recycling, and negative positions reach
 * bindSpecialView.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base cursor adapter used for displaying items
 */
public abstract class BaseListAdapter extends LayoutTypeAdapter implements ItemProvider.ViewListener, ItemProvider.ViewCreatedListener {
	/**
	 * Owned here: closed and cleared by releaseResources.
	 */
	@Nullable
	protected CursorQueries.QueryArgs currentItem;

	/**
	 * Set when release had to wait; cleared before the deferred release runs, so it happens once.
	 */
	private boolean pendingRelease;
	@NonNull
	protected final Arena itemHelper;
	protected int itemType;
	protected int flags;

	protected int headerRes;
	protected int subtitleRes;
	protected int countRes;
	protected int viewType;
	protected int rowStyle;
	protected int displayMode;

	/**
	 * Starts at 1 and is public for callers to change.
	 */
	public int spanCount;
	@Nullable
	protected String labelText;
	@NonNull
	private final UriEntity textStyle;

	public BaseListAdapter(@NonNull Context context, @NonNull ViewRecycler source, @NonNull Arena itemHelper, int viewType,
				int headerRes, int itemType, int subtitleRes, int countOptions, @NonNull UriEntity textStyle, @Nullable String appendText) {
		super(context, source);
		this.viewType = viewType;
		this.itemHelper = itemHelper;
		this.headerRes = headerRes;
		this.subtitleRes = subtitleRes;
		this.countRes = countOptions;
		this.textStyle = textStyle;
		this.itemType = itemType;
		this.labelText = appendText;
		spanCount = 1;
	}
	public final void requestRelease() {
		if(isReleasable()) releaseResources();
		else pendingRelease = true;
	}

	protected void releaseResources() {
		if(currentItem != null) {
			currentItem.close();
			currentItem = null;
		}
		// Resetting count makes the list report no rows after release.
		count = 0;
	}

	@Override
	protected final void onCleanup() {
		super.onCleanup();
		if(pendingRelease) {
			pendingRelease = false;
			releaseResources();
		}
	}

	/**
	 * Maps negative special-row types to layouts: -1 to headerRes, -4 to countRes, -5 to
	 * subtitleRes, -1000 and -2000 to the empty row, -101 and -102 to the loading row. Other types
	 * go to the superclass.
	 */
	@Override
	public int getLayoutRes(int viewType) {
		switch(viewType) {
		case -1:                        return headerRes;
		case -4:                        return countRes;
		case -1000:
		case -2000:                     return R.layout.empty_item;
		case -5:                        return subtitleRes;
		case -101:
		case -102:                      return R.layout.list_loading_item;
		case -2:                        return R.layout.header_item2;
		default:                        return super.getLayoutRes(viewType);
		}
	}

	/**
	 * Returns true only when the args were installed. When updateAttached() is false they are
	 * neither stored nor closed here. count and currentItem are set before bindCursor so a
	 * subclass can recompute count.
	 */
	public final boolean setCursor(@NonNull CursorQueries.QueryArgs args) {
		boolean attached;
		if(updateAttached()) {
			count = args.getCount();
			currentItem = args;
			bindCursor(args);
			detachFromOwner();
			attached = true;
		} else attached = false;
		if(!attached) return false;
		return true;
	}

	@Override
	public void onViewBound(@NonNull ListItem li, @NonNull View view) {
		if(view instanceof AAItemView) ((AAItemView)view).bindSceneData(itemHelper, li.position, flags);
		if(view instanceof PooledItemAdapter.ItemDelegate) ((PooledItemAdapter.ItemDelegate)view).onPositionChanged(rowStyle);
	}

	@Override
	public void onViewRecycled(ListItem li, View view) {
		// Only AAItemView views are rebound on recycling; other recycled views keep their content.
		if(view instanceof AAItemView) bindRow(view, li, li.getType(), li.position);
	}

	@Override
	public final void onViewCreated(ListItem li, View view) {
		bindRow(view, li, li.getType(), li.position);
	}

	protected void bindSpecialView(@NonNull View view, @NonNull ListItem li, int viewType, int position) {
		// Position -5 shows labelText and -1 shows the header; other negative positions are left
		// as they are.
		switch(position) {
		case -5:
			if(view instanceof PooledItemAdapter.PositionOwner) {
				((PooledItemAdapter.PositionOwner)view).onTextChanged(position, labelText);
			}

			break;

		case -1:
			bindRowText(view, li, viewType, position);
			break;
		}
	}

	protected void bindRowText(@NonNull View view, @NonNull ListItem li, int viewType, int position) {
		// For a TrackItemListener the title comes from the entity's string resource and the icon
		// from its theme attribute (0 means no icon). The second text is metaCursor column 2 when
		// present. The row style is applied to any ItemDelegate either way.
		if(view instanceof PooledItemAdapter.TrackItemListener) {
			LibraryEntity entity = textStyle.entity;
			int icon = 0;
			String text1 = context.getString(entity.getTitleRes());
			int iconId = entity.getIconAttr();
			if(iconId != 0) icon = UiUtils.resolveContextResourceId(context, iconId);
			CursorQueries.QueryArgs args = currentItem;
			String text2 = args == null || args.metaCursor == null ? null : args.metaCursor.getString(2);
			((PooledItemAdapter.TrackItemListener)view).onPlay(0, -1, text1, text2, icon);
		}

		if(view instanceof PooledItemAdapter.ItemDelegate) ((PooledItemAdapter.ItemDelegate)view).onPositionChanged(rowStyle);
	}

	protected abstract void bindCursor(@NonNull CursorQueries.QueryArgs args);
	@Override
	protected abstract void bindRow(@NonNull View view, @NonNull ListItem li, int viewType, int position);

}
