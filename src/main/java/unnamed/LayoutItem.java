/*
 * Base node of the layout tree. It holds an item range (0..-1 when empty), a position (-1 when
 * none), bounds and content rects, and a double-precision position with a rounded integer copy.
 * Subclasses supply measureItems and layoutRange and report to their parent through
 * LayoutCallbacks. Most members have no-op defaults that subclasses override as needed. It also
 * declares the callback and capability interfaces that layout items implement or test for.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Node in layout tree.
 */
public abstract class LayoutItem {

    /**
     * The default 0..-1 is an empty range, so loops from startIndex to endIndex run zero times.
     */
    public int startIndex = 0, endIndex = -1;

    /**
     * -1 means no position; hasPosition and resetPosition use this value.
     */
    public int position = -1;

    /**
     * Computed boundaries for this layout item.
     */
    @NonNull
    public final Rect bounds    = new Rect();

    @NonNull
    protected final Rect clipRect    = new Rect();
    @NonNull
    protected final Rect contentRect = new Rect();
    /**
     * Scratch rect reused by measureChild: it is a copy of bounds adjusted by adjustMeasureRect.
     */
    @NonNull
    protected final Rect measureRect = new Rect();

    @NonNull
    protected final Point pointScratch = new Point();
    /**
     * Accumulates fractional moves so small scroll deltas are not lost to rounding;
     * roundedPosition is always recomputed from it.
     */
    @NonNull
    protected final PointD precisePosition = new PointD();
    /** rounded {@link #precisePosition} */
    @NonNull
    public final Point roundedPosition = new Point();

    public int lastLayoutStatus;
    /** Item view assigned to the layout item */
    @Nullable
    protected ListItem currentHolder;


    public void setPosition(final int position) {
        this.position = position;
    }

    public int getLastLayoutStatus() {
        return lastLayoutStatus;
    }

    /**
     * Clamps the range to count before reporting it, then moves to baseOffset, childOffset. With
     * count 5, first 7 and last 9, it reports 5..4, an empty range. With first 1 and last 9, it
     * reports 1..4.
     */
    public void layoutChildren(final int first, final int last, final int count, final int baseOffset, final int childOffset, @NonNull final LayoutCallbacks cb) {
        final int smin = first >= count ? count : first;
        final int smax = last >= count ? count - 1 : last;
        cb.onRangeChanged(this, smin, smax);
        moveTo(baseOffset, childOffset);
    }

    /**
     * The first four values go to bounds and the last four to contentRect.
     */
    public void setLayoutRects(final int l0, final int t0, final int r0, final int b0, final int l1, final int t1, final int r1, final int b1) {
        contentRect.set(l1, t1, r1, b1);
        bounds.set(l0, t0, r0, b0);
    }

    /**
     * Adds to the precise position and rounds; the result tells whether the rounded point moved.
     * Three steps of 0.4 give 0.4, 0.8 and 1.2, which round to 0, 1 and 1, so only the second step
     * returns true.
     */
    public boolean scrollBy2(final double dx, final double dy) {
        precisePosition.x += dx;
        precisePosition.y += dy;

        final int ox = roundedPosition.x;
        final int oy = roundedPosition.y;
        roundedPosition.set((int) Math.round(precisePosition.x), (int) Math.round(precisePosition.y));

        return ox != roundedPosition.x || oy != roundedPosition.y;
    }

    /** @return true if position changed */
    public boolean moveTo(final double x, final double y) {
        precisePosition.x = x;
        precisePosition.y = y;

        final int ox = roundedPosition.x;
        final int oy = roundedPosition.y;
        roundedPosition.set((int) Math.round(precisePosition.x), (int) Math.round(precisePosition.y));

        return ox != roundedPosition.x || oy != roundedPosition.y;
    }

    /**
     * Returns the live Point field, so changing it changes this item's rounded position.
     */
    @NonNull
    public final Point getRoundedPosition() {
        return roundedPosition;
    }

    @NonNull
    public final PointD getPrecisePosition() {
        return precisePosition;
    }

    /**
     * @return true if item can scroll to given position
     */
    public boolean canScrollTo(@NonNull final int[] sizeWithOffset) {
        return false;
    }

    public void measureRange(final int start, final int end, @NonNull final int[] out) {
    }

    public void notifyLayout(final int start, final int end, @NonNull final LayoutCallbacks cb, final boolean onLayout) {
    }

    /**
     * The stored alpha is derived through lerpFloat with ends 1 and 0, not copied straight from
     * the argument.
     */
    public void applyAlpha(@NonNull final LayoutResult res, final float alpha, final boolean mayAnimate) {
        res.setAlpha(PowerList.lerpFloat(alpha, 1f, 0f));
    }

    /**
     * GroupLayout's version reads each non-negative entry as an item index and overwrites it with
     * a measured extent; addPaddingForLast is passed on to the measure of the last item.
     */
    public abstract void measureItems(@NonNull final int[] indices, final boolean addPaddingForLast);

    public void resetPosition() {
        position = -1;
    }

    public final boolean hasPosition() {
        return position != -1;
    }

    /**
     * The default is the shared empty array, so callers can loop without a null check.
     */
    @SuppressWarnings("null")
    @NonNull
    public ListItem[] getChildren() {
        return ItemTable.EMPTY_ITEMS;
    }

    public abstract void layoutRange(int min, int max, int childCount, @NonNull LayoutCallbacks cb);

    public void onStateChanged(boolean settled, final int settleDir) {
    }

    public void onSettleTransition(final float settleTransition, final boolean dismissable) {
    }

    public void onSettleChanged(final boolean settled, final int settleDir) {
    }

    /**
     * Hook for measureChild; the default leaves the rect equal to bounds.
     */
    protected void adjustMeasureRect(@NonNull final Rect to) {
    }

    /**
     * Measures the current item view into the bounds and sets its layout.
     *
     * @param cb layout callbacks interface
     */
    @SuppressWarnings("null")
    protected final void measureChild(@NonNull final LayoutCallbacks cb) {
        ListItem vh = currentHolder;
        if (vh == null) {
            return;
        }
        cb.onChildUpdate(position, vh, -4);
        View v = UiUtils.nonNull(vh.getView());
        Rect rect = measureRect;
        rect.set(bounds);
        adjustMeasureRect(rect);
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY);
        int l = rect.left;
        int t = rect.top;

        v.measure(measuredWidth, measuredHeight);
        LayoutResult res = vh.getOrCreateMetrics(position);
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        res.setAll(0, 1, 1);
        res.setRect(l, t, l + width, t + height);
    }


    public static final class PointD {
        public double x;
        public double y;

        @Override
        public final String toString() {
            return "PointD(" + x + ", " + y + ")";
        }
    }

    public interface PositionListener {
        void onPositionChanged(int position);
    }

    public interface FinishListener {
        void onFinished(@NonNull Transition2 t);
    }


    public interface Transition2 {
        boolean run2(@NonNull final PowerList parent, @NonNull final ListItem vh,
                         @NonNull final ScrollTargetListener scrollTarget, int direction, @Nullable FinishListener l);

        void reset();

        void stop();

        @Nullable
        int[] getValues();
    }

    public interface PositionTracker {
        void setRange(int min, int max);
        int getPos();
        void clear();
    }

    public interface Sticky {
    }

    /** A host of the list's item holders (PowerListCallback); a type tag. */
    public interface ItemHolderManager {
    }

    public interface Dismissable {
    }

    public interface Fixed {
    }

    /** An engine that check mode can run on; it widens a range to whole rows. */
    public interface Tag {
        void fillSizes(int startIndex, int endIndex, @NonNull int[] output);
    }

    /** An engine that settles on its own: an overscroll sets its speed, a transition its end. */
    public interface Animator2 {
        void cancel();

        void setSpeed(float speed);

        float getSpeed();

        float getAlpha();

        void onSettle(boolean settled, boolean commit);
    }


    public interface AlphaAware {

        void setAlpha(final float scale, final boolean fromScroller);

        float getAlpha();
    }

    public interface OffsetAware {
        void setOffset(float offset, boolean fromScroller);

        float getOffset();
    }

    public interface ValueControl {
        float getValue();

        float getTarget();

        void resetValue();

        void setValue(float value);

        void onValueStateChanged(boolean state, boolean animate);
    }

    public interface ItemInfoReceiver {

        final class ItemInfo {
            public long id;
            public int aaType;
            public float ratio;

            @Override
            public final String toString() {
                return super.toString() + " currentId=" + id + " currentAAType=" + aaType + " ratio=" + ratio;
            }
        }

        void onItemInfo(@NonNull final ItemInfo ii);
    }

    /**
     * Callback to {@link LayoutItem}'s parent
     */
    public interface LayoutCallbacks {
        /**
         * Called when range of items in layout changed.
         */
        void onRangeChanged(@NonNull LayoutItem child, int min, int max);

        boolean onChildUpdate(final int pos, @NonNull final ListItem vh, final int flags);

        @Nullable
        ListItem getChild(@NonNull LayoutItem caller, int idx);
    }

    public interface ItemConsumer {
        void accept(@NonNull final ListItem vh, int position);
    }


    public interface Measurer {
        float measureItem(@NonNull LayoutResult out, int position);


        void setTransition(float value1, float value2, float value3);


        void onSettleStart(boolean settling, int dir, int offset);
    }

    public interface LayoutInfoProvider {

        /**
         * Fills layout info for the given position.
         */
        void fillLayoutInfo(int position, int targetSizeWithOffset, @NonNull Margins out);
    }

    public interface Painter extends Overshootable {

        void draw2(@NonNull final Canvas canvas, @NonNull final PowerList pl);
    }


    public interface ChildInfoReceiver extends ItemInfoReceiver {

        void onChildAttrs(@Nullable AlbumArtTransition aaTransition);

        boolean applyItemInfos(@NonNull final ItemInfo[] itemInfos);
    }


    public interface ItemLifecycle {

        void onAttach(@NonNull final ListItem vh);

        void onDetach(@NonNull final ListItem vh);
    }

    public interface LayoutHost {
        @Nullable
        View getView(final int pos, @Nullable final LayoutResult layoutRes);

        @SuppressWarnings("null")
        LayoutResult getLayout(final int pos);

        void setLayout(final int pos, @NonNull final LayoutResult res);

        boolean isAnimating();

        void requestLayout3();

        @Nullable
        PowerListCallback getHeader();

        default boolean hasHeader() {
            return getHeader() != null;
        }

        /** The header's size above the first item, counted as SectionLayout.getHeaderSize counts it. */
        default int getHeaderOffset() {
            // Without a header the offset is 0.
            final PowerListCallback header = getHeader();
            return header != null ? header.getItemCount() : 0;
        }

        int getItemCount();

        @Nullable
        Object getTag();

        boolean isReady();
    }


    public interface Sized {
        float getSize();

        float getScale();
    }

    public interface SettleAware {
        float getSettleSize();

        float getSettleTransition();

        void setSettleTransitionRaw(int ord, float value);
    }

    public interface Recyclable {
        void recycle();
    }

    public interface RectListener {
        void onRectChanged(int start, int top, int end, int bottom);
    }

}
