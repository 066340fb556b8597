/*
 * Moves a double value from startValue to endValue over a duration on Choreographer frames and
 * passes each interpolated value to the subclass's onUpdate. Starting goes through startInternal,
 * which records the range, the duration and the bits in stateFlags, sets the running bit and posts
 * a frame callback. Each frame passes through updateFrame, which either reports the value and
 * reposts itself or hands over to finish. finish calls onEnd only on completion, not on cancel,
 * and calls onFinished in both cases.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.view.Choreographer;
import android.view.animation.AnimationUtils;

import org.eclipse.jdt.annotation.NonNull;

@TargetApi(16)
public abstract class FrameAnimator implements Choreographer.FrameCallback, Runnable {

	/**
	 * Bits of stateFlags. FLAG_DIRECTION comes from the reverseTransform argument and makes finish
	 * report endValue; FLAG_REVERSE_TRANSFORM turns on the early stop set by setFraction.
	 */
	private static final int
		FLAG_FORWARD = 0x1,
		FLAG_DIRECTION = 0x2,
		FLAG_RUNNING = 0x4,
		FLAG_INCREASING = 0x8,
		FLAG_REVERSE_TRANSFORM = 0x10;

	private double reverseValue = 1D;

	private @NonNull final Choreographer choreographer;

	protected int stateFlags;

	public TimeInterpolator interpolator;

	public double endValue;

	protected long duration,
			startTime;

	protected double startValue;

	public FrameAnimator(TimeInterpolator interpolator) {
		this.choreographer = Choreographer.getInstance();
		this.interpolator = interpolator;
	}

	public FrameAnimator() {
		this(null);
	}

	@Override
	public String toString() {
		return super.toString() + " running=" + isRunning();
	}

	public final boolean isRunning() {
		return (stateFlags & FLAG_RUNNING) != 0;
	}

	public final boolean isForward() {
		return (stateFlags & FLAG_FORWARD) != 0;
	}

	public final FrameAnimator startDelayed(long delay) {
		return startFrom(delay, true, 0D);
	}

	/**
	 * Clamps fraction to [0, 1] and stores its complement as the stop threshold. setFraction(0.25)
	 * gives reverseValue 0.75, so the run finishes on the first frame whose interpolated fraction
	 * exceeds 0.75; a fraction of 0 turns the early stop off.
	 */
	public final FrameAnimator setFraction(double fraction) {
		if (fraction > 1D) {
			fraction = 1D;
		} else {
			if (fraction < 0D) {
				fraction = 0D;
			}
		}
		reverseValue = 1D - fraction;

		if (fraction != 0D) {
			stateFlags |= FLAG_REVERSE_TRANSFORM;
		} else {
			stateFlags &= ~FLAG_REVERSE_TRANSFORM;
		}
		return this;
	}

	public final FrameAnimator startWithDirection(long duration, boolean forward) {
		return startInternal(duration, forward, true, forward ? 0D : 1D, forward ? 1D : 0D, false, 0L);
	}

	public final FrameAnimator startFrom(long duration, boolean forward, double value) {
		return startInternal(duration, forward, true, value, forward ? 1D : 0D, true, 0L);
	}

	public final FrameAnimator startFromValue(long duration, boolean forward, double value) {
		return startInternal(duration, forward, true, value, forward ? 1D : 0D, true, 0L);
	}

	public FrameAnimator startWithOptions(long duration, boolean forward, boolean reverseTransform, double startValue, long minDuration) {
		return startInternal(duration, forward, reverseTransform, startValue, forward ? 1 : 0, true, minDuration);
	}

	public final FrameAnimator startInternal(long duration, boolean forward, boolean reverseTransform, double startValue, double endValue, boolean calculateDuration, long minDuration) {
		// Removes the callback still pending from an earlier run, so a restart leaves only the one
		// posted below.
		if ((stateFlags & FLAG_RUNNING) != 0) {
			unscheduleFrame();
		}

		boolean increasing = endValue >= startValue;
		// Scales duration by the share of the range left to travel. Duration 300 from 0.4 to 1
		// gives round(300 * 0.6) = 180 ms; this is raised to minDuration if that is larger, and to
		// 1 if it rounds to 0. A full 0-to-1 or 1-to-0 run keeps the given duration.
		if (calculateDuration) {
			if (increasing && (startValue != 0.0D || endValue != 1.0D)) {
				double distance = endValue - startValue;
				this.duration = Math.round(duration * distance);
				if (this.duration < minDuration) {
					this.duration = minDuration;
				}
				if (this.duration == 0L) {
					this.duration = 1L;
				}
			} else if (!increasing && (startValue != 1.0D || endValue != 0.0D)) {
				double distance = startValue - endValue;
				this.duration = Math.round(duration * distance);
				if (this.duration < minDuration) {
					this.duration = minDuration;
				}
				if (this.duration == 0L) {
					this.duration = 1L;
				}
			} else {
				this.duration = duration;
			}
		} else {
			this.duration = duration;
		}
		this.startValue = startValue;
		this.endValue = endValue;
		// Zero means no frame has arrived yet; updateFrame takes the first frame's time as
		// startTime.
		this.startTime = 0L;
		if (increasing) {
			stateFlags |= FLAG_INCREASING;
		} else {
			stateFlags &= ~FLAG_INCREASING;
		}
		if (forward) {
			stateFlags |= FLAG_FORWARD;
		} else {
			stateFlags &= ~FLAG_FORWARD;
		}
		if (reverseTransform) {
			stateFlags |= FLAG_DIRECTION;
		} else {
			stateFlags &= ~FLAG_DIRECTION;
		}
		// the result is not used here
		shouldContinue();
		stateFlags |= FLAG_RUNNING;
		scheduleFrame();
		return this;

	}

	/**
	 * Ends a running animation at once as completed. finish reports endValue if FLAG_DIRECTION is
	 * set and calls onEnd; when nothing is running, nothing happens.
	 */
	public final FrameAnimator start() {
		return finish(true, true);
	}

	public FrameAnimator cancel() {
		return finish(false, true);
	}

	/**
	 * stopFrames is false only when called from updateFrame, whose callback has already fired and
	 * left none pending. The running bit is cleared before the callbacks, so they see isRunning()
	 * false.
	 */
	final FrameAnimator finish(boolean finished, boolean stopFrames) {
		if ((stateFlags & FLAG_RUNNING) != 0) {
			if (stopFrames) {
				unscheduleFrame();
			}
			boolean forward = (stateFlags & FLAG_FORWARD) != 0;
			stateFlags &= ~FLAG_RUNNING;
			if (finished) {
				if ((stateFlags & FLAG_DIRECTION) != 0) {
					onUpdate(endValue);
				}
				onEnd(forward);
			}
			onFinished();
		}
		return this;
	}

	@Override
	public void run() {
		// Uses the animation clock in milliseconds, the same unit doFrame gets by dividing
		// Choreographer nanoseconds by 1,000,000.
		updateFrame(AnimationUtils.currentAnimationTimeMillis());
	}

	@Override
	public final void doFrame(long frameTimeNanos) {
		updateFrame(frameTimeNanos / 1000000L);
	}

	public boolean shouldContinue() {
		return true;
	}

	protected void updateFrame(long start) {
		if ((stateFlags & FLAG_RUNNING) != 0) {
			if (startTime == 0L) {
				startTime = start;
			}
			long dt = start - startTime;
			double fraction;
			// Clamps to 1 once elapsed time reaches duration, so the division below runs only
			// while dt < duration.
			if (dt >= duration) {
				fraction = 1D;
			} else {
				fraction = (double)dt / (double)duration;
			}
			if (interpolator != null) {
				fraction = interpolator.getInterpolation((float)fraction);
			}

			double currentValue = startValue + (endValue - startValue) * fraction;

			// Continues while time remains and, if the early stop is on, while the interpolated
			// fraction has not passed reverseValue. Otherwise this frame's value is not reported;
			// only endValue is, through finish, when FLAG_DIRECTION is set.
			if (start < startTime + duration && ((stateFlags & FLAG_REVERSE_TRANSFORM) == 0 || fraction <= reverseValue)) {
				onUpdate(currentValue);
				scheduleFrame();
			} else {
				finish(true, false);
			}
		}
	}

	protected final void scheduleFrame() {
		choreographer.postFrameCallback(this);
	}

	private void unscheduleFrame() {
		choreographer.removeFrameCallback(this);
	}

	public void onFinished() {}

	/** Called when the animation finishes without being cancelled. */
	protected void onEnd(boolean forward) {}

	/** Called when animation value changes. */
	protected abstract void onUpdate(double fraction);
}
