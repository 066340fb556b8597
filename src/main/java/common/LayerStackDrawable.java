package common;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * Layers whose top layer fades from fromAlpha to toAlpha over duration ms once transitionState
 * is set to 0 (0 start, 1 running, 2 idle: at fromAlpha before the first run, toAlpha after it); with crossFade the
 * lower layers fade out as the top one comes in.
 */
public class LayerStackDrawable extends LayerDrawable {
	public int transitionState = 2;
	public int fromAlpha;
	public int toAlpha = 255;
	public int duration;
	public boolean crossFade;
	private long startTime;

	public LayerStackDrawable(Drawable[] layers) {
		super(layers);
	}

	@Override public void draw(Canvas canvas) {
		final int n = getNumberOfLayers();
		if(n == 0) return;
		final float t;
		if(transitionState == 0) {
			startTime = SystemClock.uptimeMillis();
			transitionState = 1;
			t = 0f;
		} else if(transitionState == 1) {
			t = duration > 0 ? Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float)duration) : 1f;
			if(t >= 1f) transitionState = 2;
		} else {
			t = startTime != 0 ? 1f : 0f;
		}
		final int topAlpha = (int)(fromAlpha + (toAlpha - fromAlpha) * t);
		for(int i = 0; i < n - 1; i++) {
			final Drawable d = getDrawable(i);
			d.setAlpha(crossFade ? 255 - topAlpha : 255);
			d.draw(canvas);
		}
		final Drawable top = getDrawable(n - 1);
		top.setAlpha(topAlpha);
		top.draw(canvas);
		if(transitionState == 1) invalidateSelf();
	}
}
