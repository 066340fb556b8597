package unnamed;

import android.graphics.Canvas;
import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Callbacks used by {@link PowerList} to lay out, bind and draw its items.
 */
public interface PowerListCallback extends LayoutItem.LayoutHost, LayoutItem.ItemHolderManager, LayoutItem.ItemInfoReceiver {
	void onPositionChanged(int pos);

	void drawOverlay(Canvas canvas, @NonNull PowerList view);

	@Override
	int getItemCount();

	/**
	 * May return null, unlike getLastItem, which is declared to always return an item.
	 */
	@Nullable ListItem getTopItem();

	@NonNull ListItem getLastItem();

	/**
	 * cachedItemInfo and data may be null. Implementations must bind without them.
	 */
	void bindView(@NonNull View view, int position, @NonNull ItemProvider provider, @Nullable LayoutResult cachedItemInfo, int maskFlags, @Nullable Object data);
	
	void setData(@Nullable Object initData);

	/** The data setData gave, or null. */
	@Nullable Object getData();

	/** Called once the layout has dropped this header: its views go back to their provider. */
	void onDetached();
	
	void scrollToPosition(@NonNull LayoutItem.LayoutCallbacks msg, int pos, int flags, int offs, boolean immediately);
	void setSelectionState(boolean full, int id);
	void clearSelection();
	
	/**
	 * Declared non-null for every position passed in.
	 */
	@NonNull LayoutResult getItemInfo(int position);
	
	void refreshLayout();

	@NonNull ListItem[] getItems();

	/** Takes over a list item's view as this header's item. */
	void takeItemView(@NonNull View view, int adapterPosition, @Nullable ItemProvider provider, @NonNull LayoutResult metrics, int layoutIndex, @NonNull PowerList.ItemOrigin origin);
	
	boolean isAnimating2();
	
	void userInteracted();
	/** Hides the header while a list item's popup is open. */
	void hide();
	/** Stops the header's own scrolling. */
	void stopScroll();
}
