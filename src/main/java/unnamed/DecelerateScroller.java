/*
 * Eases a two-dimensional move of (dx, dy) with a cubic ease-out. start() fixes the total
 * distance, a duration from distance over speed and the start time. Each getDelta() call turns
 * elapsed time into an eased fraction, scales the totals by it and returns only the change since
 * the previous call, so callers add the results up. isFinished() reports true once the fraction
 * reaches 1.
 */
package unnamed;

import android.graphics.PointF;
import android.view.animation.AnimationUtils;

/** Scroller that eases out with a cubic curve: fastest at the start, slowing down until the destination is reached */
final /*package*/ class DecelerateScroller implements Scroller {
    private float deltaX, deltaY, lastX, lastY, duration;
    private long startTime;
    private boolean finished, reverseX, reverseY, quadratic = true;
    private PointF current = new PointF();

    public DecelerateScroller() {}

    @Override public final void start(float dx, float dy, float speed, boolean reverseX, boolean reverseY) {
        this.deltaX = dx;
        this.deltaY = dy;
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy)); // timeInMs = (diff) / speed
        // Elapsed milliseconds are divided by 1000 before being divided by this, so it is in
        // seconds. For example, dx 300 and dy 400 give distance 500, and at speed 1000 the move
        // lasts 0.5 s.
        this.duration = (float) Math.max(0, distance / speed);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        finished = false;
        // A reversed axis runs from the full delta back to 0, so the first increment is measured
        // from dx rather than 0.
        lastX = !reverseX? 0f : dx;
        lastY = !reverseY? 0f : dy;
        this.reverseX = reverseX;
        this.reverseY = reverseY;
    }

    @Override public final PointF getDelta() {
        final float time = 1.0f;
        // The elapsed fraction is clamped to 1. A zero duration jumps straight to the end.
        float linearTime = duration > 0 ? Math.min(time, ((float) (AnimationUtils.currentAnimationTimeMillis() - startTime)) / 1000 / duration) : time;
        float interpolated;
        if(quadratic) {
            float remaining = time - linearTime;
            // Ease-out 1 - (1 - t)^3. At t = 0.5, remaining is 0.5, so interpolated = 1 - 0.125 =
            // 0.875.
            interpolated = time - remaining * (remaining * remaining);
        }else {
            interpolated = (linearTime * linearTime * linearTime);
        }
        if(interpolated >= time) finished = true;

        float dx = reverseX? time - interpolated : interpolated;
        float dy = reverseY? time - interpolated : interpolated;

        current.x = deltaX * dx;
        current.y = deltaY * dy;

        dx = current.x;
        dy = current.y;
        // The difference from the previous position makes this an increment, not an absolute
        // offset.
        float deltaX = dx - lastX;
        float deltaY = dy - lastY;
        lastX = dx;
        lastY = dy;

        // The same PointF is returned on every call, so its values change on the next call.
        current.x = deltaX;
        current.y = deltaY;
        return current;
    }

    @Override public final boolean isFinished() {
        return finished;
    }
}
