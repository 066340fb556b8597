/*
 * Maps the horizontal scroll of a view group, whose children share the first child's width, onto a
 * page index plus a fractional page offset, and back again. Its constructor registers it as the
 * scroll source of a new touch pager's swipe controller. That controller moves pages through
 * setPos and setSettleTransitionRaw, and each call turns pos and offset into a single scrollTo.
 * Layout supplies the page width and the child count. Scrolls made elsewhere are folded back into
 * the offset, and mChangingScroll marks the scrolls this class makes itself.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapts a view group with equally wide children to paged swipe handling.
 */
public class ScrollingPager extends OverscrollHelper implements SwipeController.ScrollSource, PositionList {

    /**
     * Set by the first layout pass, so the stored ratio is turned into a scroll only once, after a
     * page width is known.
     */
    private boolean mInitialScrollSet;

    /**
     * Page width in pixels, read from the first child, and zero until the first layout.
     */
    private float mMainSize;

    /**
     * Fraction of a page the view sits away from its page, scaled by the page width to give
     * mScrollOffsetF.x.
     */
    private float mTransitionRatio;

    protected int mCount = 1;

    public int mPos;

    /**
     * Constructor.
     * 
     * @param pager a view group
     */
    public ScrollingPager(ViewGroup pager) {
        super(pager, true, new TouchPager((Context) UiUtils.assertNonNull(pager.getContext()),
                new SwipeController(pager.getContext(), null)));
        SwipeController pagerGestures = (SwipeController) ((TouchPager) mTouchHandler).getFlingController();
        pagerGestures.setScrollSource(this);
        mCount = ((ViewGroup) mView).getChildCount();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        mMainSize = ((ViewGroup) mView).getChildAt(0).getWidth();
        mCount = ((ViewGroup) mView).getChildCount();
        if (!mInitialScrollSet) {
            mInitialScrollSet = true;
            mScrollOffsetF.x = getSettleSize() * mTransitionRatio;
            updateScrollFromTransitionAndPos();
        }
    }

    @Override
    public int getLastLayoutStatus() {
        return 0;
    }

    @Override
    public int getPos() {
        return mPos;
    }

    @Override
    public void setPos(int pos) {
        mPos = pos;
        if (((ViewGroup) mView).isLaidOut()) {
            updateScrollFromTransitionAndPos();
        }
    }

    @Override
    public boolean doOnPosChanged(boolean userIsScrolling, int dir) {
        return true;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void onScrollChanged(View svView, int svScrollW, int svScrollY, int svOldScrollX, int svOldScrollY) {
        if (!mChangingScroll) {
            // Keeps only the part of the scroll inside the current page, negated: scrollX 650 with
            // a 300 px page gives an offset of -50.
            mScrollOffsetF.x = -(svScrollW % getSettleSize());
        }
    }

    @Override
    public void setSettleTransitionRaw(int pos, float transRatio) {
        mPos = pos;
        // Precision
        if (transRatio <= 0.001f && transRatio >= -0.001f) {
            // Ratios within 0.001 of zero snap to exactly zero, which the swipe controller reads
            // as no transition left to animate.
            transRatio = 0.0f;
        }
        // Store
        mTransitionRatio = transRatio;
        mScrollOffsetF.x = getSettleSize() * transRatio;
        if (((ViewGroup) mView).isLaidOut()) {
            updateScrollFromTransitionAndPos();
        }
    }

    @Override
    public float getSettleTransition() {
        return mTransitionRatio;
    }

    @Override
    public float getSettleSize() {
        return mMainSize;
    }

    @Override
    public void setMaxOvershoot(int range) {
    }

    private void updateScrollFromTransitionAndPos() {
        // Scroll x is the page start minus the offset: pos 2, width 300 and offset 60 give
        // 2*300-60 = 540.
        int sx = -Math.round(mScrollOffsetF.x - mPos * getSettleSize());
        // Keep onScrollChanged from feeding this scroll back
        mChangingScroll = true;
        ((ViewGroup) mView).scrollTo(sx, ((ViewGroup) mView).getScrollY());
        mChangingScroll = false;
    }

    @Override
    public void commitScroll(float xVelocity, float yVelocity, boolean isDragging) {
        // Update the ratio to represent the updated items
        int sx = -Math.round(mScrollOffsetF.x - mPos * getSettleSize());
        // The ratio is refreshed from the offset, so a later settle starts from where the drag
        // left the view.
        mTransitionRatio = mScrollOffsetF.x / getSettleSize();

        // Keep onScrollChanged from feeding this scroll back
        mChangingScroll = true;
        ((ViewGroup) mView).scrollTo(sx, ((ViewGroup) mView).getScrollY());
        mChangingScroll = false;
    }

    @Override
    protected void calcOvershoot() {
        // At the last page, bit 16 covers an offset in [0,1] and bit 32 covers an offset below
        // zero. At the first page, bit 1 covers [0,1] and bit 2 covers above one. The first-page
        // test runs second, so with a single page it overrides the last-page value.
        int os = 0;
        if (mPos == mCount - 1) {
            if (mScrollOffsetF.x >= 0 && mScrollOffsetF.x <= 1) {
                os = 16;
            } else if (mScrollOffsetF.x < 0) {
                os = 32;
            }
        }
        if (mPos == 0) {
            if (mScrollOffsetF.x > 1) {
                os = 2;
            } else if (mScrollOffsetF.x >= 0 && mScrollOffsetF.x <= 1) {
                os = 1;
            }
        }
        mOvershootStatus = os;
        // Mask 0x22 picks bits 2 and 32, where the offset lies past an edge, so only those cases
        // report the rounded offset as overshoot.
        if ((os & 0x22) != 0) {
            mOvershoot = Math.round(mScrollOffsetF.x);
        } else {
            mOvershoot = 0;
        }
    }
}
