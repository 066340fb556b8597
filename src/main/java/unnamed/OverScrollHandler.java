/*
 * Handles dragging past a scroll edge and the spring back to rest. Until startAnimation sets
 * released, flingBy and scrollBy pass movement to onDrag and onOffsetChanged. After release,
 * scrollBy moves offset through onDragMove, and flingBy calls snapToNearest, which runs a
 * SimpleScroller one step per view animation frame through animationRunner. offset, released,
 * flinging and animating are shared between these touch calls and the posted runnable;
 * view.postOnAnimation runs the runnable on the view's UI thread.
 */
package unnamed;

import android.view.View;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class OverScrollHandler implements TouchEventHandler.ScrollDelegate {
    @NonNull protected final View view;

    /**
     * Set by startAnimation and reported by canScroll; reset leaves it unchanged.
     */
    protected boolean released;
    /**
     * Current displacement; onDragMove subtracts scroll deltas from it, and the spring writes each
     * step into it.
     */
    protected float offset;
    protected boolean flinging;
    /**
     * Guards animationRunner so that a frame already queued after a cancel does nothing.
     */
    protected boolean animating;
    
    /**
     * Created on the first snap that has a nonzero distance, then reused.
     */
    @Nullable protected SimpleScroller springAnimator;
    
    public OverScrollHandler(@NonNull View view) {
        this.view = view;
    }

    protected boolean canHandle(boolean down) { return true; }

    protected abstract void onDrag(float deltaX, float deltaY);
    
    public boolean onFlingStart(float velX, float velY, boolean down) { return false; }
    
    protected abstract boolean canFling(boolean down);
    
    protected abstract void onSnapStart();
    
    protected abstract void onOffsetChanged(float offsetX);
    
    protected abstract boolean setOffset(float newOffset, boolean instant, boolean animation);
    
    protected abstract void onSnapEnd();

    public void onFlingEnd() { }
    
    public boolean fling(boolean instant) {
        // Passes instant as the down argument, with resistance applied.
        return startAnimation(instant, false);
    }

    protected final void cancelRunnable() {
        view.removeCallbacks(animationRunner);
        
        animating = false;
    }
    
    /**
     * Start animation to seq end.
     * 
     * @param down
     * @param skipResistance
     * @return True if event consumed
     */
    protected final boolean startAnimation(boolean down, boolean skipResistance) {
        // When the subclass refuses, no state changes and the event is not consumed.
        if (!canHandle(down)) return false;
        
        // Cancel running animation
        cancelRunnable();
        
        final boolean canFling = canFling(down);
        // A fling clears offset and released, so later scrollBy and flingBy calls go back to
        // onOffsetChanged and onDrag.
        if (canFling) {
            offset = 0;
            
            released = false;

            flinging = true;

            onSnapStart();
            
        } else {
            // Resistance applies only to a nonzero offset, and only when the caller has not
            // skipped it.
            if (!skipResistance && offset != 0) {// target may request to disable resistance
                offset = applyResistance(offset);
            }

            flinging = false;

            // onSnapStart runs only on the first release; repeated calls while released do not
            // repeat it.
            if (!released) {// is start of an animation ?
                released = true;
                
                onSnapStart();
            }
       }
        
        return true;
    }

    @Override
    final public boolean canScroll() {
        return released;
    }
        
    @Override
    final public void flingBy(float velX, float velY) {
        if (!released) {
            onDrag(velX, velY);
            
       } else {
           snapToNearest();
       }
    }

    @Override
    final public void scrollBy(float offsetX, float velX) {
        if (!released) {
            onOffsetChanged(offsetX);
            
        } else {
            onDragMove(offsetX, velX);
        }
    }

    protected void onDragMove(float offsetX, float velX) {
        // With offset 10 and a scroll of 4, offset becomes 6, which is clamped before setOffset.
        offset -= offsetX;
        
        setOffset(clampOffset(offset), true, true);
    }

    /**
     * Identity by default; subclasses can limit the range.
     */
    protected float clampOffset(float newOffset) {
        return newOffset;
    }

    /**
     * Identity by default; subclasses can damp the offset.
     */
    protected float applyResistance(float newOffset) {
        return newOffset;
    }
    
    /**
     * Does not touch released or any running spring.
     */
    public void reset() {
        offset = 0;
        
        flinging = false;
    }

    protected abstract float getSpringDistance();
    
    protected final void snapToNearest() {
        // stop old anim
        animating = false;

        view.removeCallbacks(animationRunner);

        float dist = getSpringDistance();

        // With no distance to cover, no animation starts and onSnapEnd runs at once.
        if (dist != 0) {
            if (springAnimator == null) springAnimator = new SimpleScroller();

            springAnimator.start(dist, 0.35f, 2f, true);

            // start animation
            animating = true;

            // true removes any queued frame first, so only one runnable is ever pending.
            postFrame(true);

        } else {
            offset = 0;

            onSnapEnd();
        }
    }

    @NonNull
    private final Runnable animationRunner = new Runnable() {
            @Override public final void run() {
                final SimpleScroller springAnimator = OverScrollHandler.this.springAnimator;
                if (!animating || springAnimator == null) return;

                float newOffset = springAnimator.computeOffset();
                // On the final step the offset is set exactly to 0 rather than to the last
                // computed value.
                if (springAnimator.finished) {
                    setOffset(0, false, true);
                    offset = 0;
                    
                    onSnapEnd();
                } else {
                    offset = newOffset;
                    
                    setOffset(newOffset, false, true);
                    
                    // Each step queues the next until the scroller reports finished.
                    postFrame(false);
                }
            }
    };
    
    protected final void postFrame(boolean reset) {
        if (reset) view.removeCallbacks(animationRunner);

        view.postOnAnimation(animationRunner);
    }
}
