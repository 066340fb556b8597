/*
 * Adds overscroll behavior to one View that scrolls along a single axis: it keeps a float scroll
 * offset, applies it with View.scrollTo, measures that offset against the content bounds and
 * paints edge glows over the view. Touch events go through the shared TouchEventHandler, which the
 * constructor hands this helper via setOverscroll; scrolling arrives through scrollBy, or through
 * scrollByNoCommit followed by commitScroll. When a scroll changes the rounded offset, and when a
 * scroll animation ends, calcOvershoot refreshes the status bits and signed overshoot exposed by
 * the OvershootStatusProvider getters. Pulls and fling hits start EdgeGlow effects that onPostDraw
 * paints, and mView must implement FlingController.ScrollingSizeProvider for the size casts to
 * work.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One instance is the layout, touch, intercept, post-draw and scroll-change listener for mView, so
 * the host must route those callbacks here; it also implements FlingController's status-provider
 * and overshoot-listener interfaces.
 */
public class OverscrollHelper
        implements
        View.OnLayoutChangeListener,
        View.OnTouchListener,
        OverscrollTarget,
        OnInterceptTouchListener,
        PostDrawListener,
        OnScrollChangedListener,
        FlingController.OvershootStatusProvider,
        FlingController.OvershootListener,
        Scrollable {

    @NonNull
    public final View mView;
    @NonNull
    public final TouchEventHandler mTouchHandler;
    @NonNull
    protected final PointF mScrollOffsetF = new PointF();
    /**
     * Signed overshoot along the helper's axis: positive by how far the offset lies before the
     * start, negative by how far past the end, otherwise 0.
     */
    protected int mOvershoot;
    /**
     * 17 is 0x01|0x10, the bits calcOvershoot sets when the offset is 0 and also equals the scroll
     * end, with no vertical bit.
     */
    protected int mOvershootStatus = 17;
    public int mMaxOvershoot = 50;
    /**
     * Color given to EdgeGlows when they are created; changing it later does not recolor glows
     * that already exist.
     */
    protected int mColorPrimary = Color.BLACK;
    /**
     * True only while commitScroll calls scrollTo, so onScrollChanged does not overwrite the float
     * offset with the rounded position.
     */
    protected boolean mChangingScroll;
    /**
     * When set, an ACTION_DOWN seen in onInterceptTouchEvent asks the parent not to intercept the
     * rest of the gesture.
     */
    public boolean mDisallowParentScroll;
    public boolean mNoScrollbars;
    /**
     * Glows exist in pairs, top with bottom and left with right, and stay null until
     * ensureVerticalGlows or ensureHorizontalGlows creates them.
     */
    @Nullable
    private EdgeGlow mEdgeGlowTop;
    @Nullable
    private EdgeGlow mEdgeGlowBottom;
    @Nullable
    private EdgeGlow mEdgeGlowLeft;
    @Nullable
    private EdgeGlow mEdgeGlowRight;

    // 4096 for vertical scrolling, 0 for horizontal
    private int mLayoutStateVerticalHorizontalFlags;

    public OverscrollHelper(@NonNull View view,
                            boolean horizontal,
                            @NonNull TouchEventHandler touchEventHandler) {
        this.mView = view;
        try {
            // Any Throwable from setOverScrollMode is logged and construction continues.
            view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } catch (Throwable t) {
            Log.e("ScrollingHelperBase", "", t);
        }
        // mNoScrollbars still holds its default false here, so drawing is always enabled at this
        // point.
        if (!mNoScrollbars) view.setWillNotDraw(false);

        mTouchHandler = touchEventHandler;
        // 4096 is 0x1000, the bit calcOvershoot ORs into the status and indicateOvershoot reads as
        // vertical; 0 means horizontal.
        mLayoutStateVerticalHorizontalFlags = horizontal ? 0 : 4096;
        // Registering last means the handler only sees this helper once mView, mTouchHandler and
        // the orientation are set.
        mTouchHandler.setOverscroll(this);
    }

    @Override
    public FlingController getScroller() {
        // Returns null when the touch handler does not provide a FlingController.
        boolean hasTouchHandler = mTouchHandler instanceof TouchEventHandler.FlingControllerProvider;
        return hasTouchHandler ? ((TouchEventHandler.FlingControllerProvider) mTouchHandler).getFlingController() : null;
    }

    public void setColorEdgeEffect(int color) {
        mColorPrimary = color;
    }

    @Override
    public void scrollBy(float dx, float dy, boolean animated) {
        scrollBy(dx, dy, animated ? 1 : 0);
    }

    @Override
    public void scrollBy(float dx, float dy, int flags) {
        boolean anim = (flags & 1) != 0;
        boolean scrolled = scrollByNoCommit(dx, dy, anim);
        // The view moves only when the rounded offset on the helper's axis changed; smaller deltas
        // stay accumulated in mScrollOffsetF.
        if (scrolled) commitScroll(dx, dy, anim);
    }

    @Override
    public boolean scrollByNoCommit(float dx, float dy, boolean animated) {
        int intOffY = Math.round(mScrollOffsetF.y);
        int intOffX = Math.round(mScrollOffsetF.x);
        mScrollOffsetF.offset(dx, dy);

        // Only the helper's axis decides. Example: a y offset of 10.4 plus dy 0.3 gives 10.7,
        // which rounds to 11 instead of 10, so the call reports a scroll and recomputes overshoot;
        // plus dy 0.05 gives 10.45, still 10, so it reports none.
        boolean scrolled = mLayoutStateVerticalHorizontalFlags == 4096 ?
                Math.round(mScrollOffsetF.y) != intOffY : Math.round(mScrollOffsetF.x) != intOffX;
        if (scrolled) calcOvershoot();

        return scrolled;
    }

    @Override
    public void commitScroll(float dx, float dy, boolean animated) {
        // dx, dy and animated are not used; the view goes to the negated, rounded total offset,
        // e.g. an offset y of -120.6 scrolls to y 121.
        int mx = -Math.round(mScrollOffsetF.x);
        int my = -Math.round(mScrollOffsetF.y);
        mChangingScroll = true;
        mView.scrollTo(mx, my);
        mChangingScroll = false;
    }

    @Override
    public boolean isTouchAllowed() {
        return mView.isEnabled() && mView.getVisibility() == View.VISIBLE && mView.getAlpha() != 0f;
    }

    @Override
    public boolean isTouchMoveAllowed() {
        return true;
    }

    @Override
    public void onScrollStart() {
    }

    @Override
    public void onScrollAnimEnded() {
        // Recomputes overshoot once a scroll animation finishes, so the status reflects the final
        // offset.
        calcOvershoot();
    }

    public void destroy() {
        // Resets the touch handler and drops the glows; a later setOverScrollMode or overshoot
        // indication creates new ones.
        mTouchHandler.onReset();
        mEdgeGlowTop = null;
        mEdgeGlowBottom = null;
        mEdgeGlowLeft = null;
        mEdgeGlowRight = null;
    }

    @Override
    public void postOnAnimation(Runnable r) {
        mView.postOnAnimation(r);
    }

    @Override
    public boolean removeCallbacks(Runnable r) {
        return mView.removeCallbacks(r);
    }

    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        // External scroll changes are copied in negated; those made by commitScroll are skipped so
        // the fractional offset is kept.
        if (!mChangingScroll) {
            mScrollOffsetF.x = -l;
            mScrollOffsetF.y = -t;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(ViewGroup v, MotionEvent ev) {
        if (mDisallowParentScroll && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only on ACTION_DOWN, so the request is made once at the start of each gesture.
            mView.getParent().requestDisallowInterceptTouchEvent(true);
        }

        int result = mTouchHandler.onTouchMove(ev);
        return result == 1;
    }


    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int status = handleOnTouchEvent(ev);
        switch (status) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                // Neither 0 nor 1: for a non-clickable view, claiming ACTION_DOWN keeps the rest
                // of the gesture coming to this view, while a clickable view's own onTouchEvent
                // already claims it.
                if (!mView.isClickable() && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Glows are created in pairs, so testing the top or left one is enough to resize both to
        // the new view size.
        if (mEdgeGlowTop != null) setVerticalGlowsLayout();
        if (mEdgeGlowLeft != null) setHorizontalGlowsLayout();
    }

    public int handleOnTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN is not passed to the touch handler here and maps to -1, which
                // onTouch treats as neither 0 nor 1.
                return -1;
            default:
                int result = mTouchHandler.onTouchMove(ev);
                // A handler result of 0 also becomes -1, so this method never returns 0.
                return result == 0 ? -1 : result;
        }
    }

    public int onInterceptTouchEvent(MotionEvent ev) {
        return mTouchHandler.onTouchMove(ev);
    }


    protected void calcOvershoot() {
        int scrollEnd;
        int offset;
        if (mLayoutStateVerticalHorizontalFlags == 4096) {
            // mView must implement FlingController.ScrollingSizeProvider or this cast throws
            // ClassCastException; scrollEnd is content size minus viewport size.
            scrollEnd = ((FlingController.ScrollingSizeProvider) mView).getVerticalScrollingSize() - mView.getHeight();
            offset = -Math.round(mScrollOffsetF.y);
        } else {
            scrollEnd = ((FlingController.ScrollingSizeProvider) mView).getHorizontalScrollingSize() - mView.getWidth();
            offset = -Math.round(mScrollOffsetF.x);
        }

        int status = this.mLayoutStateVerticalHorizontalFlags;
        // Bits 1, 2 and 4 place the offset at, before or after the start; 0x10, 0x20 and 0x40
        // place it at, past or before scrollEnd.
        if (offset == 0) {
            status |= 1;
        } else if (offset < 0) {
            status |= 2;
        } else {
            status |= 4;
        }
        if (offset == scrollEnd) {
            status |= 0x10;
        } else if (offset > scrollEnd) {
            status |= 0x20;
        } else {
            status |= 0x40;
        }
        mOvershootStatus = status;

        // Example with content 1500 in a view 500 high, so scrollEnd is 1000: offset -30 gives
        // status 0x1000|2|0x40 and overshoot 30; offset 1040 gives 0x1000|4|0x20 and overshoot
        // -40. With content 300 in 500, scrollEnd is -200 and offset 0 already counts as past the
        // end, with overshoot -200.
        if (offset < 0) {
            mOvershoot = -offset;
        } else if (offset > scrollEnd) {
            mOvershoot = scrollEnd - offset;
        } else {
            mOvershoot = 0;
        }
    }

    @Override
    public int getOvershootStatus() {
        return mOvershootStatus;
    }

    @Override
    public int getOvershoot() {
        return mOvershoot;
    }

    @Override
    public int getMaxOvershoot() {
        return mMaxOvershoot;
    }

    @Override
    public void onPostDraw(Canvas canvas, View v) {

        final EdgeGlow edgeGlowTop = this.mEdgeGlowTop;
        if (edgeGlowTop != null) {
            final EdgeGlow edgeGlowBottom = this.mEdgeGlowBottom;
            if (!edgeGlowTop.isFinished()) {
                // Each glow is drawn between save and restoreToCount so its transform does not
                // leak into the next glow or the caller's canvas.
                int restoreCount = canvas.save();
                final boolean invalidateTop = edgeGlowTop.drawEffect(canvas);

                canvas.restoreToCount(restoreCount);
                // drawEffect returning true means the effect is still animating, so another frame
                // is requested.
                if (invalidateTop) mView.postInvalidateOnAnimation();
            }
            if (edgeGlowBottom != null && !edgeGlowBottom.isFinished()) {
                final int width = mView.getWidth();
                int restoreCount = canvas.save();
                // With H the vertical scrolling size, the translate and the 180-degree turn around
                // (width, 0) map glow point (x, y) to (width - x, H - y), so the bottom glow grows
                // upward from the content's bottom edge with its x axis running right to left.
                canvas.translate(-width, ((FlingController.ScrollingSizeProvider) mView).getVerticalScrollingSize());
                canvas.rotate(180, width, 0);

                final boolean invalidateBottom = edgeGlowBottom.drawEffect(canvas);
                canvas.restoreToCount(restoreCount);
                if (invalidateBottom) mView.postInvalidateOnAnimation();
            }
        }

        final EdgeGlow edgeGlowLeft = this.mEdgeGlowLeft;
        if (edgeGlowLeft != null) {
            final EdgeGlow edgeGlowRight = this.mEdgeGlowRight;
            if (!edgeGlowLeft.isFinished()) {
                int restoreCount = canvas.save();
                final int height = mView.getHeight();
                // Rotating 270 degrees after shifting by -height maps glow point (x, y) to (y,
                // height - x): the glow grows rightward from the left edge with its x axis running
                // bottom to top, which is why its size is given as (height, width).
                canvas.rotate(270);
                canvas.translate(-height, 0);
                final boolean invalidateLeft = edgeGlowLeft.drawEffect(canvas);
                canvas.restoreToCount(restoreCount);
                if (invalidateLeft) mView.postInvalidateOnAnimation();
            }
            if (edgeGlowRight != null && !edgeGlowRight.isFinished()) {
                final int restoreCount = canvas.save();
                // Rotating 90 degrees and shifting by -W, with W the horizontal scrolling size,
                // maps glow point (x, y) to (W - y, x), so the right glow grows leftward from the
                // content's right edge.
                canvas.rotate(90);
                canvas.translate(0, -((FlingController.ScrollingSizeProvider) mView).getHorizontalScrollingSize());
                final boolean invalidateRight = edgeGlowRight.drawEffect(canvas);
                canvas.restoreToCount(restoreCount);
                if (invalidateRight) mView.postInvalidateOnAnimation();
            }
        }

    }

    public void setOverScrollMode(int overScrollMode) {
        // OVER_SCROLL_NEVER drops all glows; any other mode creates the pair for the helper's axis
        // only, and mView's own mode is left unchanged.
        if (overScrollMode == View.OVER_SCROLL_NEVER) {
            mEdgeGlowTop = null;
            mEdgeGlowBottom = null;
            mEdgeGlowLeft = null;
            mEdgeGlowRight = null;
        } else if (mLayoutStateVerticalHorizontalFlags == 4096) {
            ensureVerticalGlows();
        } else {
            ensureHorizontalGlows();
        }
    }


    private void ensureHorizontalGlows() {
        if (mEdgeGlowLeft == null) {
            // Both are created only when the left one is missing, with the color current at that
            // moment.
            mEdgeGlowLeft = new EdgeGlow(mColorPrimary);
            mEdgeGlowRight = new EdgeGlow(mColorPrimary);
            setHorizontalGlowsLayout();
        }
    }

    private void setHorizontalGlowsLayout() {
        final int width = mView.getWidth();
        final int height = mView.getHeight();

        if (mEdgeGlowLeft != null)
            mEdgeGlowLeft.setSize(height, width, 0.65f);
        if (mEdgeGlowRight != null)
            mEdgeGlowRight.setSize(height, width, 0.65f);
    }

    private void ensureVerticalGlows() {
        if (mEdgeGlowTop == null) {
            mEdgeGlowTop = new EdgeGlow(mColorPrimary);
            mEdgeGlowBottom = new EdgeGlow(mColorPrimary);
            setVerticalGlowsLayout();
        }
    }

    private void setVerticalGlowsLayout() {
        final int width = mView.getWidth();
        final int height = mView.getHeight();
        if (mEdgeGlowTop != null) {
            mEdgeGlowTop.setSize(width, height, .75f);
        }
        if (mEdgeGlowBottom != null) {
            mEdgeGlowBottom.setSize(width, height, .75f);
        }
    }

    @Override
    public void indicateOvershoot(int dir, int status, float touchX, float touchY, float offsetDiff) {
        boolean requiresAfterDraw = false;
        // The axis comes from bit 0x1000 of the passed status, not from the helper's own
        // orientation.
        boolean vertical = (status & 0x1000) != 0;

        // Reads mView's mode, so glows dropped by setOverScrollMode(NEVER) are created again here
        // while the view itself allows overscroll.
        if (mView.getOverScrollMode() != View.OVER_SCROLL_NEVER) {
            if (vertical) {
                ensureVerticalGlows();
                touchX -= mView.getX();
                if (dir > 0) {
                    if (mEdgeGlowTop != null) {
                        // Pull is offsetDiff as a fraction of the view height, e.g. 50 over 1000
                        // gives 0.05; the second argument is the touch position across the width,
                        // e.g. 300 over 1200 gives 0.25.
                        mEdgeGlowTop.onPull(offsetDiff / mView.getHeight(), touchX / mView.getWidth());
                        requiresAfterDraw = true;
                    }
                } else if (dir < 0) {
                    if (mEdgeGlowBottom != null) {
                        // The bottom glow is drawn mirrored, so it uses -offsetDiff and a flipped
                        // position: the 0.25 touch above becomes 0.75.
                        mEdgeGlowBottom.onPull(-offsetDiff / mView.getHeight(), 1.f - touchX / mView.getWidth());
                        requiresAfterDraw = true;
                    }
                }
            } else {
                ensureHorizontalGlows();
                // In the horizontal case touchX is reused to hold touchY relative to the view's
                // top.
                touchX = touchY - mView.getY();
                if (dir > 0) {
                    if (mEdgeGlowLeft != null) {
                        // The left glow's x axis runs bottom to top on screen, so the position is
                        // flipped; the right glow's runs top to bottom and uses it as is.
                        mEdgeGlowLeft.onPull(offsetDiff / mView.getWidth(), 1.f - touchX / mView.getHeight());
                        requiresAfterDraw = true;
                    }
                } else if (dir < 0) {
                    if (mEdgeGlowRight != null) {
                        mEdgeGlowRight.onPull(-offsetDiff / mView.getWidth(), touchX / mView.getHeight());
                        requiresAfterDraw = true;
                    }
                }
            }
        }
        // A dir of 0, or a view in OVER_SCROLL_NEVER, starts no glow and requests no redraw.
        if (requiresAfterDraw) mView.postInvalidateOnAnimation();
    }

    @Override
    public void indicateFlingOvershoot(int dir, int status, float velocity) {
        boolean requiresAfterDraw = false;
        boolean vertical = (status & 0x1000) != 0;

        if (mView.getOverScrollMode() != View.OVER_SCROLL_NEVER) {
            if (vertical) {
                ensureVerticalGlows();
                if (dir > 0) {
                    if (mEdgeGlowTop != null) {
                        // The cast binds before the division, so velocity 2999.9 becomes 2999 and
                        // then 599; the same value goes to either edge without a sign change.
                        mEdgeGlowTop.onAbsorb((int) velocity / 5);
                        requiresAfterDraw = true;
                    }
                } else if (dir < 0) {
                    if (mEdgeGlowBottom != null) {
                        mEdgeGlowBottom.onAbsorb((int) velocity / 5);
                        requiresAfterDraw = true;
                    }
                }
            } else {
                ensureHorizontalGlows();
                if (dir > 0) {
                    if (mEdgeGlowLeft != null) {
                        mEdgeGlowLeft.onAbsorb((int) velocity / 5);
                        requiresAfterDraw = true;
                    }
                } else if (dir < 0) {
                    if (mEdgeGlowRight != null) {
                        mEdgeGlowRight.onAbsorb((int) velocity / 5);
                        requiresAfterDraw = true;
                    }
                }
            }
        }
        if (requiresAfterDraw) mView.postInvalidateOnAnimation();
    }

    @Override
    public void releaseOvershoot() {
        if (mEdgeGlowTop != null) mEdgeGlowTop.onRelease();
        if (mEdgeGlowBottom != null) mEdgeGlowBottom.onRelease();
        if (mEdgeGlowLeft != null) mEdgeGlowLeft.onRelease();
        if (mEdgeGlowRight != null) mEdgeGlowRight.onRelease();
    }

    @Override
    public int computeVerticalScrollExtent(int originExtent) {
        // Shrinks the scrollbar extent by the overshoot size on the helper's axis only, e.g.
        // extent 500 with overshoot -40 gives 460.
        return mLayoutStateVerticalHorizontalFlags == 4096 ?
                originExtent - Math.abs(mOvershoot) : originExtent;
    }

    @Override
    public int computeHorizontalScrollExtent(int originExtent) {
        return mLayoutStateVerticalHorizontalFlags == 0 ?
                originExtent - Math.abs(mOvershoot) : originExtent;
    }
}
