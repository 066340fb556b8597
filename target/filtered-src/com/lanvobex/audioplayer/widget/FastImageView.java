package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;

import com.lanvobex.audioplayer.gui.widget.FadeAnimator;

/**
 * View that draws a bitmap scaled into its padded bounds, optionally fading it in.
 */
public class FastImageView extends View implements Interpolator {
	public FastImageView(Context context) {
		super(context);

		initFadeAnimator();
	}

	public FastImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initFadeAnimator();
	}

	public FastImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initFadeAnimator();
	}

	private void initFadeAnimator() {
		// Drawing caching is turned off for this view.
		setWillNotCacheDrawing(true);
		// The view is its own interpolator, and getInterpolation is the identity, so the fade is
		// linear. The fade drives view alpha, and alpha returns to 1 when it ends.
		fadeAnimator = new FadeAnimator(this, this) {
			@Override
			protected final void onFadeProgress(boolean fadeout, float progress) {
				FastImageView.this.setAlpha(progress);
			}

			@Override
			protected final void onFadeEnd(boolean fadeout) {
				FastImageView.this.setAlpha(1.0f);
			}
		};

		paint.setFilterBitmap(true);
	}

	/**
	 * The view draws a single bitmap and nothing overlaps, so alpha can be applied without an
	 * offscreen layer.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	public int debugPos;

	private Rect dstRect = new Rect();
	private Rect srcRect = new Rect();
	private Bitmap bitmap;

	private Paint paint = new Paint();

	private FadeAnimator fadeAnimator;

	@Override
	public float getInterpolation(float input) {
		return input;
	}


	public void setBitmap(Bitmap bitmap, boolean animate) {
		this.bitmap = bitmap;

		if ( this.bitmap != null ) {
			// srcRect covers the whole bitmap. A null bitmap leaves srcRect as it was, but nothing
			// is drawn.
			srcRect.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			if ( animate ) {
				fadeAnimator.start(500, true, 0);
			}
		}
		// On API 16 and up the redraw waits for the next animation frame.
		if ( Build.VERSION.SDK_INT >= 16 ) {
			postInvalidateOnAnimation();
		} else {
			invalidate();
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The bitmap is stretched into the padded area with no aspect ratio kept. A 100x100 view
		// with padding 10 gives (10, 10, 90, 90).
		dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// These checks only log; drawing goes ahead either way.
		if ( dstRect.height() <= 0 ) Log.e("FastImageView", "debugPos=" + debugPos + " bad dst rect");
		if ( srcRect.height() <= 0 ) Log.e("FastImageView", "debugPos=" + debugPos + " bad dst rect");
		if ( bitmap != null ) {
			canvas.drawBitmap(bitmap, srcRect, dstRect,  paint);
		}
	}
}
