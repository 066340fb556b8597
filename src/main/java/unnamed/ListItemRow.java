package unnamed;

import android.graphics.Canvas;
import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A list page's header row above its items (the PowerListCallback of its layout): one item at
 * position -1, bound by the page's adapter when the layout lays it out. Its size, counted in px as
 * SectionLayout counts a header, is its view's height plus rowPadding; hidden, or with no view
 * yet, it is 0.
 */
final class ListItemRow implements PowerListCallback {
	@NonNull private final PowerList list;
	private final int itemLayoutId;
	private final int rowPadding;
	private final int itemWidth;
	@NonNull private final ItemProvider adapter;
	@NonNull private final ListItem item = new ListItem(true);
	@NonNull private final ListItem[] items = {item};
	@Nullable private Object data;
	private boolean hidden;

	ListItemRow(@NonNull PowerList list, int extraRes, int itemLayoutId, int spanCount, int rowPadding, int itemWidth, @NonNull ItemProvider adapter) {
		this.list = list;
		this.itemLayoutId = itemLayoutId;
		this.rowPadding = rowPadding;
		this.itemWidth = itemWidth;
		this.adapter = adapter;
		item.position = -1;
	}

	@Override public final @Nullable View getView(int pos, @Nullable LayoutResult layoutRes) {
		return item.getView();
	}

	@Override public final LayoutResult getLayout(int pos) {
		return item.getMetrics(pos);
	}

	@Override public final void setLayout(int pos, @NonNull LayoutResult res) {
		item.setMetrics(pos, res);
	}

	@Override public final boolean isAnimating() {
		return false;
	}

	@Override public final void requestLayout3() {
		item.invalidateMetrics();
	}

	@Override public final @Nullable PowerListCallback getHeader() {
		return null;
	}

	@Override public final int getItemCount() {
		final View view = item.getView();
		return hidden || view == null ? 0 : view.getHeight() + rowPadding;
	}

	@Override public final @Nullable Object getTag() {
		return data;
	}

	@Override public final boolean isReady() {
		return item.getView() != null;
	}

	@Override public final void onItemInfo(@NonNull ItemInfo ii) {
		// The header row shows no art of the playing item.
		ii.aaType = 0;
	}

	@Override public final void onPositionChanged(int pos) {
		// The row stays above the items; the layout moves it.
	}

	@Override public final void drawOverlay(Canvas canvas, @NonNull PowerList view) {
		// The row's item view draws itself.
	}

	@Override public final @Nullable ListItem getTopItem() {
		return item;
	}

	@Override public final @NonNull ListItem getLastItem() {
		return item;
	}

	@Override public final void bindView(@NonNull View view, int position, @NonNull ItemProvider provider, @Nullable LayoutResult cachedItemInfo, int maskFlags, @Nullable Object data) {
		item.bind(view, itemLayoutId, position, provider);
		if (data != null) {
			setData(data);
		}
	}

	/** A PowerList.ItemInfo names the position the row binds. */
	@Override public final void setData(@Nullable Object initData) {
		data = initData;
		if (initData instanceof PowerList.ItemInfo) {
			item.position = ((PowerList.ItemInfo) initData).position;
		}
	}

	@Override public final @Nullable Object getData() {
		return data;
	}

	/** Binds the row's view through the layout's callbacks and puts the row at offs, itemWidth wide (the list's width when 0 or less). */
	@Override public final void scrollToPosition(@NonNull LayoutItem.LayoutCallbacks msg, int pos, int flags, int offs, boolean immediately) {
		if (hidden) {
			return;
		}
		msg.onChildUpdate(pos, item, item.position);
		final View view = item.getView();
		if (view == null) {
			return;
		}
		final int width = itemWidth > 0 ? itemWidth : list.getWidth();
		item.getOrCreateMetrics(pos).setRect(0, offs, width, offs + view.getHeight() + rowPadding);
	}

	@Override public final void setSelectionState(boolean full, int id) {
		final View view = item.getView();
		if (view != null) {
			view.setActivated(full);
		}
	}

	@Override public final void clearSelection() {
		setSelectionState(false, 0);
	}

	@Override public final @NonNull LayoutResult getItemInfo(int position) {
		return item.getOrCreateMetrics(position);
	}

	@Override public final void refreshLayout() {
		hidden = false;
		item.invalidateMetrics();
	}

	@Override public final @NonNull ListItem[] getItems() {
		return items;
	}

	@Override public final void takeItemView(@NonNull View view, int adapterPosition, @Nullable ItemProvider provider, @NonNull LayoutResult metrics, int layoutIndex, @NonNull PowerList.ItemOrigin origin) {
		item.attach(view, itemLayoutId, provider != null ? provider : adapter);
		item.setMetrics(layoutIndex, metrics);
	}

	@Override public final boolean isAnimating2() {
		return false;
	}

	@Override public final void userInteracted() {
		hidden = false;
	}

	@Override public final void hide() {
		hidden = true;
		item.invalidateMetrics();
	}

	@Override public final void stopScroll() {
		// The row does not scroll on its own.
	}

	@Override public final void onDetached() {
		item.recycle();
	}
}
