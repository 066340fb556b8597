/*
 * Shows alpha as the product of two factors: the alpha callers set, kept in currentAlpha, and an
 * enabled factor that is 1 or disabledAlpha. setEnabled either sets that factor at once or, when
 * the view is shown, fades it over 250 ms with FadeAnimator. Each update and the end of a fade
 * apply the product again through setAlpha. getAlpha returns only the caller's part.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;
import unnamed.FrameAnimator;
import unnamed.UiUtils;

public class AlphaDisabledView extends NonOverlappingView implements ClickActions.ClickListener {
	protected float disabledAlpha = 0.7f;
	protected float targetAlpha = 1f;
	// this is the "internal" alpha that we will restore to after finishing the transition
	protected float currentAlpha;
	@Nullable
	private FadeAnimator fadeAnimator;

	private boolean alphaInitialized;

	public AlphaDisabledView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlphaDisabledView);
		disabledAlpha = a.getFloat(0, disabledAlpha);
		a.recycle();

		// The flag and currentAlpha have no initializers, so a setAlpha call from the superclass
		// constructor survives and is applied here; otherwise the caller alpha starts at 1.
		if (alphaInitialized) {
			setRawAlpha(currentAlpha * targetAlpha);
		} else {
			currentAlpha = 1f;
			alphaInitialized = true;
		}
	}

	@Override
	public void setEnabled(final boolean enabled, final boolean animateIfShown) {
		if (animateIfShown) {
			if (!enabled) {
				setPressed(false);
			}
			final float newAlpha = !enabled ? disabledAlpha : 1f;
			final FadeAnimator animator = fadeAnimator;
			// Same target: only a running fade is canceled. A hidden view jumps straight to the
			// new factor.
			if (targetAlpha != newAlpha) {
				if (isShown()) {
					final FadeAnimator a;
					if (animator == null) {
						a = this.fadeAnimator = new FadeAnimator();
					} else {
						a = animator;
						a.cancel();
					}
					// The fade starts from targetAlpha, which a running fade has already moved, so
					// a reversal continues from the visible value. Example: going from 1 to 0.7
					// gives a delta of -0.3, and progress 0.5 gives 0.85.
					a.endValue2 = newAlpha;
					a.startValue = targetAlpha;
					a.delta = newAlpha - targetAlpha;
					a.startWithDirection(250L, true);
				} else {
					targetAlpha = newAlpha;
					setAlpha(currentAlpha);
				}
			} else if (animator != null) {
				animator.cancel();
			}
		} else {
			final FadeAnimator animator = fadeAnimator;
			if (animator != null) {
				animator.cancel();
			}
			targetAlpha = !enabled ? disabledAlpha : 1f;
			setAlpha(currentAlpha);
		}
		super.setEnabled(enabled);
	}

	@Override
	public float getAlpha() {
		return currentAlpha;
	}

	@Override
	public void setAlpha(final float alpha) {
		// Clamped to 0..1; the first call before initialization only stores the value and sets the
		// flag.
		currentAlpha = UiUtils.clampFloat(alpha, 0f, 1f);

		if (alphaInitialized) {
			super.setAlpha(targetAlpha * currentAlpha);
		} else {
			alphaInitialized = true;
		}
	}

	public void setRawAlpha(final float alpha) {
		super.setAlpha(alpha);
	}
	
	public final class FadeAnimator extends FrameAnimator {
		public double startValue;
		public double delta;
		public float endValue2;

		protected FadeAnimator() {
		}

		@Override
		protected final void onUpdate(final double progress) {
			// Linear in progress; onEnd then sets endValue2 even when the fade was canceled.
			targetAlpha = (float) (startValue + delta * progress);
			// arg alpha is just used to trigger redraw
			setAlpha(currentAlpha);
		}

		@Override
		protected final void onEnd(final boolean canceled) {
			super.onEnd(canceled);
			targetAlpha = endValue2;
			setAlpha(currentAlpha);
		}
	}
}
