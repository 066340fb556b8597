/*
 * Moves by (dx, dy) over a duration from distance over speed, with easing supplied by
 * FrictionModel.evaluate. Like DecelerateScroller, getDelta() returns only the change since its
 * previous call, and isFinished() turns true once the eased value reaches 1.
 */
package unnamed;

import android.graphics.PointF;
import android.view.animation.AnimationUtils;

/**
 * Scroller whose easing is given by a {@link FrictionModel}
 */
final /*package*/ class SpringScroller implements Scroller {
    private float lastInterp, deltaX, deltaY, lastX, lastY, duration;
    private long startTime;
    private boolean finished, reverseX, reverseY;
    private FrictionModel interpolator;
    private float invDuration;
    private PointF current;

    public SpringScroller(FrictionModel interpolator) {
        current = new PointF();
        this.interpolator = interpolator;
    }

    @Override public final void start(float dx, float dy, float speed, boolean reverseX, boolean reverseY) {
        deltaX = dx;
        deltaY = dy;
        // In seconds, because getDelta divides elapsed milliseconds by 1000. For example, dx 600
        // and dy 800 at speed 2000 give 0.5 s.
        duration = (float) Math.max(0, Math.sqrt(dx * dx + dy * dy) / speed);
        // Passed to the friction model on every frame. A duration of 0.5 gives 1 / 250 = 0.004.
        invDuration = 1f / (duration * 500f);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        finished = false;
        lastX = !reverseX? 0f : dx;
        lastY = !reverseY? 0f : dy;
        this.reverseX = reverseX;
        this.reverseY = reverseY;
    }

    @Override public final PointF getDelta() {
        final float time = 1.0f;
        // Clamped to 1. A zero duration jumps directly to the end.
        float linearTime = duration > 0 ? Math.min(time, (AnimationUtils.currentAnimationTimeMillis() - startTime) / 1000f / duration) : time;

        float interpolated = interpolator.evaluate(linearTime, invDuration);
        // The eased value may overshoot 1, and any value at or above 1 ends the move.
        if(interpolated >= time) finished = true;

        float dx = reverseX? time - interpolated : interpolated;
        float dy = reverseY? time - interpolated : interpolated;
        lastInterp = interpolated;

        current.x = deltaX * dx;
        current.y = deltaY * dy;

        dx = current.x;
        dy = current.y;
        // The difference from the previous position makes the result an increment, and the first
        // one is measured from 0, or from the full delta on a reversed axis.
        float deltaX = dx - lastX;
        float deltaY = dy - lastY;
        lastX = dx;
        lastY = dy;

        current.x = deltaX;
        current.y = deltaY;
        // The same PointF instance is reused, so callers must read it before the next call.
        return current;
    }

    @Override public final boolean isFinished() {
        return finished;
    }
}
