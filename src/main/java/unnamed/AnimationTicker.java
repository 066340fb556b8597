package unnamed;

import android.animation.TimeInterpolator;

/**
 * A FrameAnimator driven by duration and direction alone: forward runs its value from 0 to 1,
 * backward from 1 to 0.
 */
public abstract class AnimationTicker extends FrameAnimator {
	public AnimationTicker() {
	}

	public AnimationTicker(TimeInterpolator interpolator) {
		super(interpolator);
	}

	public final void animate(int duration, boolean forward) {
		startWithDirection(duration, forward);
	}

	/** The view went away: stops without the end callback. */
	public final void detach() {
		cancel();
	}
}
