package unnamed;

import android.view.animation.AnimationUtils;

/** Scroller of a single float value which also updates the velocity on each call to {@link #computeDelta()} */
/*package*/ final class TimedScroller {
    float lastVelocity;
    boolean finished;

    private long lastTime, startTime;
    private float duration, invDuration, distance;
    private FrictionModel interpolator;

    public TimedScroller(FrictionModel interpolator) {
        this.interpolator = interpolator;
    }

    public final void start(float deltaChange, float velocity, float duration) {
        float distance = deltaChange;
        // Duration is at least |distance / velocity|, because the signum factor only affects the
        // sign. For example, distance -200 and velocity 400 give 0.5 s.
        duration = Math.max(duration, Math.abs(distance / (velocity * Math.signum(distance))));
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        lastTime = startTime;
        this.distance = distance;
        invDuration = 1f / (duration * 500f);
        // Matches the velocity formula at interpolation 0, where (1 - 0) * distance = distance.
        lastVelocity = distance;
        finished = false;
    }

    /** Computes a delta that should be added to current output using <code>output += scroller.computeDelta();</code> */
    public final float computeDelta() {
        final float time = 1f;
        long stamp = AnimationUtils.currentAnimationTimeMillis();
        float linearTime = Math.min(time, (stamp - startTime) / 1000f / duration);
        float interpolated = interpolator.evaluate(linearTime, invDuration);

        float timeDelta = (stamp - lastTime) / 1000f;

        if(interpolated >= time) {
            finished = true;
            // Scales the last frame by the overshoot past 1, so an exact 1 adds nothing more.
            timeDelta *= (interpolated - time); // apply time correction for the last frame when interpolated > time
        }

        // Velocity falls linearly from distance to 0 as the interpolation goes from 0 to 1.
        float velocity = (time - interpolated) * distance;

        // Trapezoid of the two velocities, e.g. 100 and 80 over 0.016 s gives 1.44.
        final float delta = timeDelta * (velocity + lastVelocity) / 2f;
        lastVelocity = velocity;
        lastTime = stamp;
        return delta;
    }
}
