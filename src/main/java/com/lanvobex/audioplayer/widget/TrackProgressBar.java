/*
 * Draws playback progress as a seek bar whose progress layer is swapped for a ProgressClipDrawable
 * that sets its width from the level. Inset, ramp width and reverse flag come from attributes;
 * syncClip copies them into whichever clip is current, so it runs both after attributes are read
 * and whenever setProgressDrawable builds a new clip. Enabled state is kept in the clip too, and
 * the clip draws nothing while disabled.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;

/** SeekBar whose progress layer is wrapped into a {@link ProgressClipDrawable}. */
public class TrackProgressBar extends SeekBar {
	private ProgressClipDrawable progressClip;

	private int startInset;
	private float rampWidth;

	private boolean reverse;

	public TrackProgressBar(Context context, AttributeSet attrs) {
		// default style attribute from the application resources
		this(context, attrs, 2130772141);
	}

	public TrackProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrackProgressBar, defStyle, 0);
		startInset = a.getDimensionPixelSize(0, 0);
		rampWidth = a.getDimensionPixelSize(1, 0);
		reverse = a.getBoolean(2, false);
		a.recycle();

		// The superclass constructor may already have installed a progress drawable before these
		// fields were read, leaving its clip with zero values; this copies the values just read.
		syncClip();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			// Software layer on API 11-16
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private void syncClip() {
		if (progressClip != null) {
			progressClip.minLevelWidth = startInset;
			progressClip.translation = rampWidth;
			progressClip.scaleWithLevel = reverse;
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (isEnabled()) {
			super.setPressed(pressed);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false for a non-clickable bar lets the touch pass to the parent instead of
		// moving the thumb.
		return isClickable() ? super.onTouchEvent(event) : false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (progressClip != null) {
			progressClip.setDrawEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final int[] state = getDrawableState();

		Drawable background = getBackground();
		if (background != null && background.isStateful()) {
			background.setState(state);
		}

		Drawable progressDrawable = getProgressDrawable();
		if (progressDrawable != null && progressDrawable.isStateful()) {
			progressDrawable.setState(state);
		}
	}

	@Override
	public void setProgressDrawable(Drawable d) {
		if (d instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) d;
			// Mutating first means replacing the progress layer below does not change other users
			// of the same drawable state.
			layers.mutate();

			Drawable drawable = layers.findDrawableByLayerId(android.R.id.progress);
			if (drawable != null) {
				// The clip gets its values and enabled flag before it is put into the layer list,
				// because it draws nothing until setDrawEnabled(true).
				final ProgressClipDrawable clipDrawable = new ProgressClipDrawable(drawable);
				progressClip = clipDrawable;
				syncClip();
				clipDrawable.setDrawEnabled(isEnabled());
				layers.setDrawableByLayerId(android.R.id.progress, clipDrawable);
				clipDrawable.setCallback(layers);
			}
		}
		super.setProgressDrawable(d);
		drawableStateChanged();
	}

	/** Sizes the wrapped drawable by level; below the start inset it is scaled down instead. */
	public static final class ProgressClipDrawable extends ScaleDrawable {
		/** Temporary rect used for gravity calculations. */
		private final Rect gravityRect = new Rect();

		int minLevelWidth;
		float translation;
		boolean scaleWithLevel;

		private boolean drawEnabled;

		private float clipFraction = 1;

		public ProgressClipDrawable(Drawable drawable) {
			// Width scale 1.0 and height scale 0 leave sizing to onBoundsChange below.
			super(drawable, Gravity.LEFT, 1.0f, 0);

			// Finalize level as maximum.
			drawable.setLevel(10000);
		}

		public final void setDrawEnabled(boolean enabled) {
			drawEnabled = enabled;
		}

		@Override
		public final void draw(Canvas canvas) {
			// drawEnabled starts false, so nothing draws until setDrawEnabled(true). At width 0 nothing
			// draws either: a wrapped scale drawable keeps its last bounds when sized to 0.
			if (drawEnabled && gravityRect.width() > 0) {
				if (clipFraction != 1f) {
					canvas.save();
					// Shifts by the unused part of the ramp, then squeezes horizontally from x 0;
					// with translation 10 and clipFraction 0.5 the content moves 5 px and draws at
					// half width.
					canvas.translate(translation * (1f - clipFraction), 0);
					canvas.scale(clipFraction, 1, 0, 0);
				}

				getDrawable().draw(canvas);

				if (clipFraction != 1f) {
					canvas.restore();
				}
			}
		}

		@Override
		protected final boolean onLevelChange(int level) {
			// Width depends on the level, so a level change is handled as a bounds change;
			// returning true reports that the drawable changed.
			onBoundsChange(getBounds());
			invalidateSelf();
			return true;
		}

		@Override
		protected final void onBoundsChange(Rect bounds) {
			final Drawable d = getDrawable();
			final Rect r = gravityRect;
			final int level = getLevel();
			final int width;

			if (scaleWithLevel) {
				float fullWidth = bounds.width();
				// Example: width 200 and inset 20 give a threshold level of 1000; level 500 keeps
				// width 20 and sets clipFraction to 0.5, and level 5500 gives width 110.
				float minFrac = minLevelWidth / fullWidth;
				float min = minFrac * 10000;

				if (level < min) {
					width = minLevelWidth;
					clipFraction = level / min;
				} else {
					clipFraction = 1;
					d.setAlpha(255);

					width = (int) ((fullWidth - minLevelWidth) * (level - min) / (10000 - min) + minLevelWidth + .5f);
				}
			} else {
				// Example: width 200, inset 20 and level 5000 give 180 / 10000 * 5000 + 0.5 = 90,
				// plus 20, so 110.
				width = (int) ((bounds.width() - minLevelWidth) / 10000f * level + .5f) + minLevelWidth;
			}

			final int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			Gravity.apply(gravity, width, bounds.height(), bounds, r);

			d.setBounds(r.left, r.top, width + r.left, r.bottom);
		}
	}
}
