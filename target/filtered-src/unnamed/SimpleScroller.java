package unnamed;

import android.view.animation.AnimationUtils;

/** Simple scroller that eases the output with a cubic curve */
public final class SimpleScroller {
	private float duration, distance, totalDistance;
	private long startTime;
	public boolean finished;
	private boolean reversed;

	private boolean useDecelerate = true;

	/** Starts scrolling by dx now. Set reverse to true to run from dx back to 0 */
	public final void start(float dx, float duration, float decelerationFactor, boolean reverse) {
		float distance = dx;
		this.totalDistance = distance;
		// Duration is at least |dx| / factor, e.g. |-300| / 600 = 0.5 s. A factor of 0 removes the
		// bound.
		duration = Math.max(duration, decelerationFactor == 0f? 0f : Math.abs(distance) / decelerationFactor);
		this.duration = duration;
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.finished = false;
		this.distance = !reverse? 0f : dx;
		reversed = reverse;
	}
	
	/** Computes an absolute delta that should be used as-is. */
	public final float computeOffset() {
		final float time = 1f;
		float linearTime = Math.min(time, (AnimationUtils.currentAnimationTimeMillis() - startTime) / 1000f / duration);
		float interpolated;
		if(useDecelerate) {
			float remaining = time - linearTime;
			// Ease-out cubic 1 - (1 - t)^3, e.g. t 0.5 gives 0.875.
			interpolated = time - remaining * (remaining * remaining);
		}else {
			interpolated = linearTime * (linearTime * linearTime);
		}
		
		// Clamped to 1, so the final offset is exactly totalDistance, or 0 when reversed.
		if(interpolated >= time) { this.finished = true; interpolated = time; }
		if(reversed) interpolated = time - interpolated;
		// Absolute offset, not a delta since the last call.
		return interpolated * totalDistance;
	}
}
