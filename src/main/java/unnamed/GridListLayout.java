/*
 * Lays out a section as a grid of equal cells whose width is the inner width divided by the column
 * count. Every row has the extent visibleCount, which is the fixed item size plus the gap, or the
 * column width plus the gap when the item size is zero or negative. setLayoutRects has to run
 * before item layout, because it computes columnWidth and the derived row extent from the bounds
 * and padding. Scrolling is tracked in precisePosition.y, which is a double, and mirrored as an
 * int in roundedPosition.y.
 */
package unnamed;

import android.graphics.Rect;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Grid layout whose item size is fixed or derived from the column width.
 */
public abstract class GridListLayout extends SectionLayout implements LayoutItem.PositionListener {
    /**
     * Zero until setLayoutRects runs.
     */
    protected int columnWidth;
    
    /**
     * Items size for this list.
     */
    private final int itemSize;
    
    @NonNull protected final int[] singleIndex = new int[1];

    /**
     * Added to each row's extent, between rows.
     */
    private int itemGap;
    
    public GridListLayout(int orientation, @Nullable final PowerListCallback plc, int itemSize, int itemGap, float maxOverscrollDistance) {
        super(orientation, plc, maxOverscrollDistance);
        
        this.itemSize = itemSize;
        this.itemGap = itemGap;
        
        // Uses itemSize even when it is 0 or less, because no column width exists yet; itemSize 0
        // with gap 8 gives 8 until setLayoutRects.
        visibleCount = itemSize + itemGap;
    }
    
    @Override
    public final void onPositionChanged(int newPosition) {
        // The new position replaces scrollOffset as it is.
        scrollOffset = newPosition;
    }

    @Override
    public void setLayoutRects(int sx, int sy, int ex, int ey, int paddingTop2, int paddingRight2, int paddingBottom2, int paddingLeft2) {
        super.setLayoutRects(sx, sy, ex, ey, paddingTop2, paddingRight2, paddingBottom2, paddingLeft2);

        // Integer division drops the remainder: width 1000 with 20 px padding on each side and 3
        // columns gives 960 / 3 = 320.
        columnWidth = (bounds.width() - contentRect.left - contentRect.right) / columns;
        
        if (itemSize <= 0) {
            // Square cells: with a column width of 320 and a gap of 8, each row takes 328.
            visibleCount = columnWidth + itemGap;
            
        } else {
            visibleCount = itemSize + itemGap;
        }
    }
    
    @Override
    public int getItemSize(int i) {
        // Every index gets the same extent, so row positions follow from the index alone.
        return visibleCount;
    }

    @Override
    final protected int getPaddingTop2() {
        return bounds.top;
    }

    @Override
    final protected int getViewportEnd() {
        return bounds.bottom;
    }

    @Override
    public final int getViewSize() {
        return bounds.bottom - bounds.top;
    }
    
    @Override
    public final void layoutSectionItem(@NonNull LayoutResult lr, int offset, int height, int groupOffset) {
        lr.top = offset;
        lr.bottom = offset + height;
        
        // Section items span the full inner width, shifted by groupOffset.
        lr.left = bounds.left + groupOffset + contentRect.left;
        lr.right = bounds.right + groupOffset - contentRect.right;
    }

    @Override
    protected void layoutItemView(@NonNull ListItem li, @NonNull LayoutResult dst, int index, int column, int row, int offset, int offset2, int groupOffset) {
        // Column 2 with a column width of 320 starts 640 px past the left inset; the height comes
        // from offset2.
        int left = bounds.left + columnWidth * column + groupOffset + contentRect.left;
        dst.setRect(left, offset, left + columnWidth, offset + offset2);
    }

    @Override
    final protected void setBoundsRange(@NonNull Rect bounds, int offset, int size) {
        bounds.left = this.bounds.left + contentRect.left;
        bounds.right = this.bounds.right - contentRect.right;

        bounds.top = offset;
        bounds.bottom = size;
    }

    @Override
    final protected int getCellSpacing() {
        return roundedPosition.y;
    }

    @Override
    final protected void setLeadingOffset(int positionAdvance) {
        // The sum is kept in a double and rounded each time, so repeated fractional advances do
        // not drift.
        precisePosition.y += positionAdvance;
        roundedPosition.y = (int) Math.round(precisePosition.y);
    }

    @Override
    final protected void setOvershootAmount(int overscrollAmount) {
        // An overshoot sets both values exactly and drops any fractional remainder.
        precisePosition.y = overscrollAmount;
        roundedPosition.y = overscrollAmount;
    }
}
