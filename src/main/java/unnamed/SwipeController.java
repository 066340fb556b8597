package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A swipe / fling controller for paging. It settles the scroll source either to a page position or
 * back from an overshoot.
 */
public class SwipeController implements FlingController, FlingController.ItemRequester {

    /**
     * The scroll source is an object that holds the internal scroll counter.
     */
    public interface ScrollSource extends LayoutItem.SettleAware, ScrollPositionable {
    }

    /**
     * Set by handleTouch from the larger of dx and dy. onTouchEvent then drops the movement on the
     * other axis.
     */
    private boolean isVertical;

    protected float pageSize;

    protected float pageHeight;

    /**
     * Scales the release velocity into extra duration when the release goes against the current
     * transition.
     */
    private final float dampingFactor = 0.2f;

    private float lastTouchY;

    /**
     * Settle transition, in pages, above which canScrollOvershoot asks the pager before a settle
     * may start.
     */
    protected float overshootLimit = 0.6f;

    // Settle zone percentage
    protected float settleThreshold = 0.2f;

    /** 0 idle, 1 and 4 settling, 2 moving back into place, 6 settle blocked by an overshoot. */
    protected int state;

    /** Delegate that receives the vertical drag, if any. */
    private TouchEventHandler.ScrollDelegate activeTouch;

    /** The scroll source provides the coordinates to work on. */
    protected @Nullable ScrollSource scrollSource;

    /** Whether an overshoot drag is in progress. */
    private boolean overshootStarted;

    protected @Nullable PositionList pager;

    /**
     * Constructor.
     * 
     * @param context a context
     * @param scrolls a scroll source
     */
    public SwipeController(Context context, @Nullable ScrollSource scrolls) {
        // Default speed divisors: 0.65 for swipe settles, 0.55 for requested positions.
        this(context, scrolls, 0.65f, 0.55f);
    }

    /**
     * Constructor.
     * 
     * @param context a context
     * @param scrolls a scroll source
     * @param pageSize speed factor for settling after a swipe
     * @param pageHeight speed factor for settling to a requested position
     */
    public SwipeController(Context context, @Nullable ScrollSource scrolls, float pageSize, float pageHeight) {
        scrollSource = scrolls;
        float mDensity = context.getResources().getDisplayMetrics().density;
        // Density-scaled pixels: 1 and 4 per density unit. At density 2 these are 2 px and 8 px.
        pxUnit = 1.0f * mDensity;
        pxSpacing = 4.0f * mDensity;
        scroller = new SpringScroller(new CubicBezier());
        overshootScroller = new DecelerateScroller();
        flingScroller = new DecelerateScroller();
        currentScroller = scroller;
        this.pageSize = 0 + pageSize;
        this.pageHeight = 0 + pageHeight;
        state = 0;
    }

    @Override
    public final void setListener(@NonNull TouchTarget v) {
        // The listener must also be a PositionList, or the cast throws.
        pager = (PositionList) v;
    }

    @Override
    public final void release() {
        // Callbacks are removed through the pager, so both cancels must run before it is cleared.
        cancelSettle();
        cancelOvershoot();
        pager = null;
    }

    public final void setPageSize(float size) {
        pageSize = size;
    }

    public final void setPageHeight(float height) {
        pageHeight = height;
    }

    public final void setScrollSource(@NonNull ScrollSource s) {
        scrollSource = s;
    }

    /**
     * Settle into a position.
     * 
     * @param velocity velocity
     */
    private void settle(float velocity) {
        // Settles to a page from the remaining transition plus the release velocity.
        cancelSettle();
        cancelOvershoot();
        ScrollSource s = scrollSource;
        PositionList l = pager;
        if (s != null && l != null) {
            // Converts the velocity to page units. For example, 1000 becomes 0.1.
            float v = 0.0001f * velocity;
            int count = l.getCount();
            float transition = s.getSettleTransition();
            // The whole pages in the transition move the position; only the fraction is kept.
            int delta = -(int) transition;
            transition = transition % 1;
            int p;
            int status;
            ScrollSource sv = scrollSource;
            if (sv != null) {
                p = sv.getPos();
                status = sv.getLastLayoutStatus();
            } else {
                p = 0;
                status = 0;
            }
            int tPos = p + delta;
            // Fraction plus velocity decides the page change. For example, 0.15 + 0.1 = 0.25
            // reaches the 0.2 threshold.
            float ab = Math.abs(transition + v);
            if (ab >= settleThreshold) {
                if (transition > 0) {
                    // Status bit 1 or a negative target keeps the fraction, so the source springs
                    // back instead of crossing.
                    if ((status & 1) == 0 && --tPos >= 0) {
                        transition--;
                    }
                } else {
                    // The pre-increment runs only when status bit 0x10 is clear.
                    if ((status & 0x10) == 0 && ++tPos < count) {
                        transition++;
                    }
                }
            }
            if (tPos < 0) {
                tPos = 0;
            } else if (tPos >= count) {
                tPos = count - 1;
            }
            // Stores the target page and the remaining fraction, which is then animated to zero.
            s.setSettleTransitionRaw(tPos, transition);
            startSettleAnimation(velocity, s, pageSize, 0, false);
        }
    }

    /**
     * (Swipe) - Check if the overshoot is exceeded.
     * 
     * @return true if a settle may start
     */
    private boolean canScrollOvershoot() {
        // A settle is blocked only if the pager refuses an overshoot that is larger than
        // overshootLimit, or if there is no pager.
        boolean allowSettle = true;
        ScrollSource s = scrollSource;
        if (s != null) {
            int overshoot = s.getOvershoot();
            if (overshoot != 0) {
                float maxOs = overshootLimit;
                if (Math.abs(s.getSettleTransition()) > maxOs) {
                    PositionList l = pager;
                    // Direction is 1 for a negative overshoot and -1 otherwise.
                    allowSettle = l != null && l.doOnPosChanged(true, overshoot < 0 ? 1 : -1);
                }
            }
        }
        return allowSettle;
    }

    /**
     * Starts the settle animation for the current settle transition.
     * 
     * @param angle the release velocity
     * @param src the scroll source
     * @param modDistance the speed divisor for the duration
     * @param overshootSpace extra distance added to the scroll
     * @param element whether to use the main scroller instead of the overshoot scroller
     */
    private void startSettleAnimation(float angle, @NonNull ScrollSource src, float modDistance, float overshootSpace,
            boolean element) {
        // Starts only if there is a transition or a scale left. Otherwise the state stays
        // unchanged.
        float transRatio = src.getSettleTransition();
        float fy = 0;
        float sy = 0;
        if (src instanceof LayoutItem.Sized) {
            sy = ((LayoutItem.Sized) src).getScale();
            fy = ((LayoutItem.Sized) src).getSize();
        }
        if (transRatio != 0 || sy != 0) {
            float fullTransition = src.getSettleSize();
            boolean isForward = transRatio > 0.0f;
            boolean isYForward = sy > 0.0f;
            // True when the release velocity points against the sign of the transition.
            final boolean backMover = isForward && angle < 0.0f || !isForward && angle > 0.0f;

            /* Distance covered relative to the distance in full pages */
            float distance = Math.abs(transRatio);
            float fractoffset = distance - (float) Math.floor(distance);

            float backflingDampener = 0.0f;
            boolean usePxMode = pxUnit != 0;
            // Adds pxUnit per fraction of a page only while moving and not nearly at a full page.
            // For example, 2 px × 0.5 = 1 px.
            float offset = usePxMode && angle != 0.0f && fractoffset < 0.999f ? pxUnit * fractoffset : 0.0f;
            if (backMover) {
                // Dampening at the direction turnaround
                backflingDampener += Math.abs(angle) * dampingFactor;

                // Add additional modifications when possible
                if (usePxMode) {
                    offset += backflingDampener * 0.01f;
                }
            }
            // When the position is changed manually, add a few pixels per step in the same direction
            offset = offset + overshootSpace + distance * fullTransition;
            // In pixels. For example, a transition of 0.5 with a 400 px settle size gives 200 px
            // plus the extras.
            double xScroll = offset;

            double yScroll = Math.abs(sy) * fy;
            double pixels = Math.sqrt(xScroll * xScroll + yScroll * yScroll);

            distance = (float) offset;
            float initialXCorrection = backflingDampener;
            // Duration grows with the path length. For example, 200 px / 0.65 ≈ 308, plus the
            // turnaround dampener.
            float duration = (float) (pixels / modDistance + initialXCorrection);
            // Requested positions use the main scroller; swipes use the overshoot scroller.
            currentScroller = element ? scroller : overshootScroller;
            currentScroller.start(distance, (float) yScroll, duration, isForward, isYForward);
            state = 1;
            // true removes any pending frame so only one settle callback is queued.
            postSettle(true);
        }
    }

    final private Scroller scroller;

    final protected Scroller flingScroller;

    final private Scroller overshootScroller;

    @NonNull protected Scroller currentScroller;

    /** A runnable for page settling. */
    @NonNull private final Runnable settleRunnable = new Runnable() {
        @Override
        @SuppressLint("NewApi")
        public final void run() {
            // Stop once settling ended or the pager is gone
            PositionList l = pager;
            // Only states 1 and 4 animate; any other state ends the loop silently.
            if (state != 1 && state != 4 || l == null) {
                return;
            }
            // Apply the scroll delta of this animation frame
            Scroller scroller = currentScroller;
            PointF d = scroller.getDelta();
            // Only the horizontal delta is applied.
            l.scrollBy(d.x, 0, 0);
            if (scroller.isFinished()) {
                // When the settle ends, any transition still left is moved back by startFling.
                startFling();
            } else {
                // Perform the next steps
                postSettle(false);
            }
        }
    };

    /**
     * Cancel the settle animation.
     */
    private void cancelSettle() {
        // Callbacks are removed before the state check, so a pending frame never runs after a
        // cancel.
        PositionList l = pager;
        if (l != null) {
            l.removeCallbacks(settleRunnable);
        }
        if (state == 1 || state == 4) {
            state = 0;
        } else if (state == 2) {
            cancelOvershoot();
        }
    }

    /**
     * Pass true for a new animation to drop a pending frame; frames re-posting themselves pass
     * false.
     */
    protected final void postSettle(boolean newPor) {
        PositionList l = pager;
        if (l != null) {
            if (newPor) {
                l.removeCallbacks(settleRunnable);
            }
            l.postOnAnimation(settleRunnable);
        }
    }

    /** A runnable that moves the scroll source back into place. */
    @NonNull
    protected final Runnable overshootRunnable = new Runnable() {
        @Override
        public final void run() {
            PositionList l = pager;
            if (state != 2 || l == null) {
                return;
            }
            // Apply the scroll delta of this animation frame
            PointF d = flingScroller.getDelta();
            // The delta is read before the finish check, so the last step is still taken.
            if (flingScroller.isFinished()) {
                if (scrollSource instanceof LayoutItem) {
                    // The overshoot always needs to resolve to a correct position.
                    LayoutItem.PointD p = ((LayoutItem) scrollSource).getPrecisePosition();
                    // Scrolls by the negated exact position so the source ends at zero, not at a
                    // rounded delta.
                    l.scrollBy(-(float) p.x, -(float) p.y, false);
                } else {
                    l.scrollBy(d.x, d.y, false);
                }
                state = 0;
            } else {
                l.scrollBy(d.x, d.y, false);
                postOvershoot(false);
            }
        }
    };

    private void cancelOvershoot() {
        PositionList l = pager;
        if (l != null) {
            l.removeCallbacks(overshootRunnable);
        }
        // Only state 2 belongs to this animation; other states are left alone.
        if (state == 2) {
            state = 0;
        }
    }

    protected final void postOvershoot(boolean newPor) {
        PositionList l = pager;
        if (l != null) {
            if (newPor) {
                l.removeCallbacks(overshootRunnable);
            }
            l.postOnAnimation(overshootRunnable);
        }
    }

    /** Moves the scroll source back from the remaining settle transition. */
    protected final void startFling() {
        cancelSettle();
        cancelOvershoot();
        ScrollSource s = scrollSource;
        if (s != null) {
            // Nothing happens when the transition is already zero.
            float transition = s.getSettleTransition();
            if (transition != 0) {
                float os = s.getSettleSize();
                float ratio = -transition;

                float distance = Math.abs(ratio * os);
                // Fixed speed of 0.25 px per time unit. For example, 100 px takes 400.
                float time = distance / 0.25F;
                boolean isForward = transition > 0;
                flingScroller.start(distance, 0, time, isForward, false);
                state = 2;
                postOvershoot(true);
            }
        }
    }

    @Override
    public final boolean handleTouch(MotionEvent event, PointF start, float dx, float dy) {
        boolean proceed = false;
        PositionList l = pager;
        if (l != null) {
            // The gesture is treated as either vertical or horizontal.
            this.isVertical = Math.abs(dy) > Math.abs(dx);
            lastTouchY = start.y;
            ScrollSource s = scrollSource;
            if (s != null) {
                float transition = s.getSettleTransition();
                // A vertical drag is refused while a page is 5% or more off alignment.
                if (isVertical && (transition >= 0.05f || transition <= -0.05f)) {
                    return false;
                }
            }
            if (l instanceof TouchEventHandler.ViewResolver) {
                // Vertical drags go to a resolved delegate
                if (isVertical) {
                    // Only Animator2 sources can hand vertical drags to a delegate; otherwise
                    // vertical drags are refused.
                    if (scrollSource instanceof LayoutItem.Animator2) {
                        TouchEventHandler.ViewResolver r = (TouchEventHandler.ViewResolver) l;
                        boolean isForward = dy > 0;
                        TouchEventHandler.ScrollDelegate g = r.resolve(TransitionOverscrollHandler.class, isForward);
                        if (g != null) {
                            activeTouch = g;
                            return true;
                        } else {
                            activeTouch = null;
                            return false;
                        }
                    }
                    activeTouch = null;
                    return false;
                } else if (!l.isTouchAllowed()) {
                    return false;
                }
            }
            activeTouch = null;
            proceed = true;
        }
        return proceed;
    }

    @Override
    public final void onTouchEvent(MotionEvent event, float x, float y, PointF start) {
        PositionList l = pager;
        if (l == null)
            return;
        /*
         * Track the change of the finger along the axis of the gesture.
         */
        Overshootable o;
        float dx, dy;
        // dx and dy are the total displacement from the gesture start, not per event.
        if (isVertical) {
            dx = 0.0f;
            dy = y - start.y;
        } else {
            dx = x - start.x;
            dy = 0.0f;
        }
        o = scrollSource;
        if (o != null) {
            int offset = o.getOvershoot();
            // The pager must also be an OvershootStatusProvider, or the cast throws.
            int status = ((FlingController.OvershootStatusProvider) l).getOvershootStatus();
            float currentD;
            // Status bit 0x1000 measures the overshoot along dy instead of dx.
            boolean horizontal = (status & 0x1000) != 0;
            if (horizontal) {
                currentD = dy;
            } else {
                currentD = dx;
            }
            if (offset != 0) {
                float initOvershoot;
                // The first overshooting event anchors at the offset; later events accumulate the
                // drag.
                if (!overshootStarted) {
                    overshootStarted = true;
                    overshootAnchor = offset;
                    initOvershoot = offset;
                } else {
                    overshootAnchor += currentD;
                    initOvershoot = currentD;
                }
                if (pager instanceof FlingController.OvershootListener) {
                    FlingController.OvershootListener lr = (FlingController.OvershootListener) pager;
                    lr.indicateOvershoot(offset, status, x, y, initOvershoot);
                }
                int limit = ((FlingController.OvershootStatusProvider) l).getMaxOvershoot();
                // Damps only when dragging further into the overshoot, i.e. the same sign as the
                // offset.
                if (offset > 0 && currentD > 0 || offset < 0 && currentD < 0) {
                    dx = dampen(dx, offset, limit);
                }
            } else {
                overshootStarted = false;
            }
        }
        // Normal scroll processing
        o = (ScrollSource) UiUtils.nonNull(scrollSource);
        // Scroll mode 1, or 5 while a delegate takes the drag
        int mode = 1;
        boolean touchedMove = activeTouch != null;
        if (touchedMove) {
            // Mode 1 always; bit 4 is added while a delegate takes the drag.
            mode |= 4;
        }
        l.scrollBy(dx, dy, mode);
        if (touchedMove) {
            LayoutItem.Animator2 anim = (LayoutItem.Animator2) o;
            float scale = anim.getAlpha();
            // The delegate gets the drag and the change from the start y, both divided by the
            // source alpha.
            activeTouch.scrollBy(dy / scale, (y - lastTouchY) / scale);
        }
    }

    // Accumulated overshoot while dragging

    private int overshootAnchor;

    /**
     * Factor is 1 - |offset| / limit. For example, 30 / 100 gives d × 0.7, and the drag stops at
     * the limit. With a limit of 0 the float division gives infinity or NaN.
     */
    protected float dampen(float d, int offset, int limit) {
        return d * (1f - (float) Math.abs(offset) / (float) limit);
    }

    @Override
    public final void onDragMove(float vx, float vy) {
        // The delegate consumes the fling and is released; no page settle runs then.
        if (activeTouch != null) {
            float ratio = ((LayoutItem.Animator2) (ScrollSource) UiUtils.nonNull(scrollSource)).getAlpha();
            activeTouch.flingBy(vy, vy / ratio);
            activeTouch = null;
        } else if (canScrollOvershoot()) {
            settle(vx);
        } else {
            // State 6 marks a settle refused by the pager until cancel clears it.
            state = 6;
        }
        if (pager instanceof FlingController.OvershootListener) {
            ((FlingController.OvershootListener) pager).releaseOvershoot();
        }
    }

    /**
     * Clears the position tracking of the scroll source.
     */
    public final void notifyScrollEnd() {
        Overshootable scroll = scrollSource;
        if (scroll instanceof LayoutItem.PositionTracker) {
            ((LayoutItem.PositionTracker) scroll).clear();
        }
    }

    public final void onRelease() {
        // Nothing to do while settling
        if (state != 1 && state != 4) {
            if (state == 5) {
                state = 0;
            } else if (state != 6 && canScrollOvershoot()) {
                settle(0f);
            }
            if (pager instanceof FlingController.OvershootListener) {
                ((FlingController.OvershootListener) pager).releaseOvershoot();
            }
        }
    }

    private final float pxUnit, pxSpacing;

    @Override
    public final void onRequest(int pos, ScrollPositionable c) {
        PositionList l = pager;
        ScrollSource s = scrollSource;
        if (l == null || s == null) {
            return;
        }
        // Requests are ignored while the pager disallows touch moves.
        if (!l.isTouchMoveAllowed()) {
            return;
        }
        int count = l.getCount();
        // Clamps to 0..count-1; an empty pager uses 0.
        if (pos < 0 || count == 0) {
            pos = 0;
        } else if (pos >= count) {
            pos = count - 1;
        }
        int delta;
        int currentPos = l.getPos();
        if (pos == currentPos) {
            // Same page: nothing to do if already aligned or if an animation is running.
            if (s.getSettleTransition() == 0.0f || state != 0) {
                return;
            }
        }
        delta = pos - currentPos;
        // Requests further than two pages away jump directly
        boolean accept = delta <= 2 && delta >= -2;
        cancelSettle();
        cancelOvershoot();
        if (accept) {
            float transition = s.getSettleTransition();
            if (delta != 0) {
                // The transition is shifted by delta so the visible position stays put. For
                // example, going from page 3 to page 5 gives transition +2, which is then animated
                // to 0.
                s.setSettleTransitionRaw(pos, delta + transition);
            }
            float transOverhag = 0.0f;
            if (transition > 0.1f || transition < -0.1f) {
                // Adds pxSpacing when the source is already more than 0.1 page off.
                transOverhag = pxSpacing;
            }
            startSettleAnimation(0, s, pageHeight, transOverhag, true);
            if (delta != 0) {
                // Reports a position change that was not made by the user.
                l.doOnPosChanged(false, 0);
            }
        } else {
            l.setPos(pos);
        }
    }

    /**
     * Reset the scrolling.
     */
    @Override
    public final void reset() {
        cancelSettle();
    }

    /**
     * Check alignment.
     */
    @Override
    public final void cancel() {
        // An idle source is settled to the nearest page.
        if (state == 0) {
            settle(0f);
        }

        // Clears a refused settle so the next check can settle again.
        if (state == 6) {
            state = 0;
        }
    }
}
