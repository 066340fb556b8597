package common;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.widget.base.FastTextView;

/**
 * Animates a float of its target from startValue by delta to targetValue; kind 2 is a text
 * view's enabled alpha, applied on top of the alpha the view was given.
 */
public final class FloatAnimator implements ValueAnimator.AnimatorUpdateListener {
	public final int kind;
	public final Object target;
	public float startValue, delta, targetValue;
	private ValueAnimator animator;

	public FloatAnimator(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/** Runs over durationMs; decelerate eases the end. */
	public void start(long durationMs, boolean decelerate) {
		cancel();
		final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
		a.setDuration(durationMs);
		if(decelerate) a.setInterpolator(new DecelerateInterpolator());
		a.addUpdateListener(this);
		animator = a;
		a.start();
	}

	public void cancel() {
		final ValueAnimator a = animator;
		animator = null;
		if(a != null) a.cancel();
	}

	@Override public void onAnimationUpdate(ValueAnimator animation) {
		apply(startValue + delta * animation.getAnimatedFraction());
	}

	private void apply(float value) {
		if(kind == 2) {
			final FastTextView view = (FastTextView)target;
			view.setBaseAlpha(view.getAlpha() * value);
		}
	}
}
