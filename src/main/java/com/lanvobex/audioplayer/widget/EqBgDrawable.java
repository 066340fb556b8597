package com.lanvobex.audioplayer.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * EqBgLayout's background: a rounded panel inset from the left, top and right edges, filled, stroked and
 * shadowed with the layout's colors. Corner radii, when given (in px, clockwise from top-left, as a Path takes
 * them), replace the single corner radius.
 */
public class EqBgDrawable extends Drawable {
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF panel = new RectF();
	private final Path path = new Path();
	private int insetLeft, insetTop, insetRight;
	private float cornerRadius;
	private float[] cornerRadii;

	public EqBgDrawable() {
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
	}

	public void setInsetLeft(int inset) { insetLeft = inset; invalidateSelf(); }

	public void setInsetTop(int inset) { insetTop = inset; invalidateSelf(); }

	public void setInsetRight(int inset) { insetRight = inset; invalidateSelf(); }

	public void setStrokeColor(int color) { stroke.setColor(color); invalidateSelf(); }

	public void setShadowColor(int color) { fill.setShadowLayer(2, 0, 0, color); invalidateSelf(); }

	public void setFillColor(int color) { fill.setColor(color); invalidateSelf(); }

	public void setCornerRadius(int radius) { cornerRadius = radius; invalidateSelf(); }

	public void setCornerRadii(float[] radii) {
		// A Path takes two values (x, y) a corner.
		cornerRadii = new float[8];
		for (int i = 0; i < 4 && i < radii.length; i++) {
			cornerRadii[2 * i] = cornerRadii[2 * i + 1] = radii[i];
		}
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		panel.set(b.left + insetLeft, b.top + insetTop, b.right - insetRight, b.bottom);
		path.reset();
		if (cornerRadii != null) {
			path.addRoundRect(panel, cornerRadii, Path.Direction.CW);
		} else {
			path.addRoundRect(panel, cornerRadius, cornerRadius, Path.Direction.CW);
		}
		canvas.drawPath(path, fill);
		canvas.drawPath(path, stroke);
	}

	@Override
	public void setAlpha(int alpha) {
		fill.setAlpha(alpha);
		stroke.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fill.setColorFilter(cf);
		stroke.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
