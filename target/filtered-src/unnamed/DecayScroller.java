package unnamed;

import android.view.animation.AnimationUtils;

/** Decay scroller state */
/*package*/ final class DecayScroller {
    float velocity;
    float duration;
    float invDuration;
    float startOffset;
    long startTime;
    boolean reversed;
    boolean done;

    FrictionModel interpolator;

    public DecayScroller(FrictionModel interpolator) {
        this.interpolator = interpolator;
    }

    public final void start(float velocity, float duration, float decelerationFactor, boolean reverse) {
        this.velocity = velocity;
        // Duration is at least velocity / decelerationFactor, e.g. 600 / 2 = 300. A factor of 0
        // removes that lower bound.
        duration = Math.max(duration, decelerationFactor == 0f? 0f : velocity / decelerationFactor);
        this.duration = duration;
        invDuration = 1f / (duration * 500f);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.done = false;
        // A reversed run starts from the full velocity instead of 0.
        this.startOffset = !reverse? 0f : velocity;
        reversed = reverse;
    }
}
