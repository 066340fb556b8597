package com.lanvobex.audioplayer.gui.widget;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Runs a fade on a view's animation frames: after the delay, reports the interpolated progress
 * (0..1) of the given duration on each frame, then the end.
 */
public abstract class FadeAnimator implements Runnable {
	private final View view;
	private final Interpolator interpolator;
	private long startTime;
	private int duration;
	private boolean fadeout;
	private boolean running;

	public FadeAnimator(View view, Interpolator interpolator) {
		this.view = view;
		this.interpolator = interpolator;
	}

	public void start(int durationMs, boolean fadeout, int delayMs) {
		this.duration = durationMs;
		this.fadeout = fadeout;
		this.startTime = SystemClock.uptimeMillis() + delayMs;
		view.removeCallbacks(this);
		running = true;
		onFadeProgress(fadeout, interpolator.getInterpolation(0f));
		view.postOnAnimation(this);
	}

	@Override public void run() {
		if(!running) return;
		final long elapsed = SystemClock.uptimeMillis() - startTime;
		if(elapsed >= duration) {
			running = false;
			onFadeProgress(fadeout, interpolator.getInterpolation(1f));
			onFadeEnd(fadeout);
			return;
		}
		onFadeProgress(fadeout, interpolator.getInterpolation(elapsed <= 0 ? 0f : (float)elapsed / duration));
		view.postOnAnimation(this);
	}

	protected abstract void onFadeProgress(boolean fadeout, float progress);

	protected abstract void onFadeEnd(boolean fadeout);
}
