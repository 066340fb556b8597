/*
 * Draws a clickable, focusable view with an optional background, an image and one line of text,
 * and can cycle through a list of labels on each click. The constructor reads the text appearance
 * and button attributes. setImage and the state hooks keep the image's tint, the text colour and
 * both drawables' states in step with the view's drawable state. onSizeChanged computes the image
 * bounds and the text origin that onDraw uses. Each setter that changes text, image or level
 * re-runs onSizeChanged at the current size, and level indexes entries to drive both the shown
 * text and the image's drawable level.
 */
package com.lanvobex.audioplayer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lanvobex.audioplayer.R;

import unnamed.TextStyleLoader;

public class MenuImageButton extends View {

	/**
	 * Labels cycled by level; when null, setLevel and performClick leave the level alone.
	 */
	protected CharSequence[] entries;
	protected String text;

	protected Drawable image;
	protected Drawable background;
	protected ColorStateList textColors;
	protected ColorStateList tintColors;
	protected Rect imageBounds = new Rect();
	/**
	 * Last colour applied from tintColors; 0 makes the next non-zero tint always apply.
	 */
	protected int lastTintColor = 0;
	protected float imageScale;
	protected int gravity;
	protected int textX, textY, textSize;
	protected int textColor = 0xff000000;
	/**
	 * Index into entries, -1 while no entry has been applied.
	 */
	protected int level = -1;
	/**
	 * 0 means no inversion, 1 means an inverting filter is pending for the current image, 2 means
	 * it has been applied.
	 */
	protected int tintState;
	/**
	 * Horizontal text margin in pixels, used both for left-aligned text and to clip text in
	 * onDraw.
	 */
	protected int textInset;

	protected Paint paint = new Paint();
	protected Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	/**
	 * Scratch rectangles shared by all instances, written and read only inside onSizeChanged's
	 * gravity branch.
	 */
	protected static Rect contentRect = new Rect();
	protected static Rect textRect = new Rect();

	public MenuImageButton(final Context context) {
		this(context, null);
	}

	public MenuImageButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, 2130773215);
	}

	public MenuImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final Resources.Theme theme = context.getTheme();
		TypedArray arr = theme.obtainStyledAttributes(attrs, R.styleable.MenuImageButtonText, defStyle, 0);

		// readTextAppearance is handed the paint and font metrics and returns the colour list; the
		// text size is read back from the paint afterwards, so this order matters.
		textColors = TextStyleLoader.readTextAppearance(context, paint, fontMetrics, theme, arr);
		textSize = (int)paint.getTextSize();
		text = arr.getString(6);
		arr.recycle();

		arr = context.obtainStyledAttributes(attrs, R.styleable.MenuImageButton, defStyle, 0);
		tintColors = arr.getColorStateList(3);

		Drawable d = arr.getDrawable(2);
		background = arr.getDrawable(4);

		imageScale = arr.getFloat(6, 1f);
		gravity = arr.getInt(0, 0);
		entries = arr.getTextArray(1);

		// A true flag marks the first image as pending inversion; setImage re-arms it for each
		// later image.
		tintState = arr.getBoolean(7, false) ? 1 : 0;

		// The start level is applied only when entries exist, and its label replaces any text read
		// above.
		if (entries != null) {
			int i = arr.getInt(5, 0);
			setLevel(i);
		}
		arr.recycle();

		// setImage mutates the drawable, sets this view as its callback and applies the current
		// state and tint.
		setImage(d);

		if (background != null) {
			background.setCallback(this);
		}
		updateTextColor();
		paint.setTextAlign(Paint.Align.LEFT);

		setFocusable(true);
		setClickable(true);

		// 4 dp rounded to pixels, e.g. density 1.5 gives 6.5, truncated to 6.
		textInset = (int)((context.getResources().getDisplayMetrics().density) * 4 + 0.5f);
	}

	private void updateTextColor() {
		// Without a list, textColor keeps its initial opaque black.
		if (textColors == null) return;

		final int[] state = getDrawableState();
		// A state with no match gives 0, a fully transparent colour.
		final int color = textColors.getColorForState(state, 0);
		if (color != textColor) {
			textColor = color;
			invalidate();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void drawableHotspotChanged(final float x, final float y) {
		super.drawableHotspotChanged(x, y);
		if (background != null && background.isStateful()) {
			background.setHotspot(x, y);
		}
		if (image != null) {
			image.setHotspot(x, y);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		updateTextColor();

		if (image != null) {
			// A pending inversion takes precedence over the tint; the matrix maps each channel c
			// to 255 - c and keeps alpha, so red 40 becomes 215. Once state is 2, the tint branch
			// below runs on later state changes.
			if (tintState == 1) {
				image.getCurrent();
				final ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(
						new float[] {
								-1, 0, 0, 0, 255, // red
								0, -1, 0, 0, 255, // green
								0, 0, -1, 0, 255, // blue
								0, 0, 0, 1, 0 // alpha
						});

				image.setColorFilter(matrixColorFilter);
				tintState = 2;

			} else if (tintColors != null) {
				final int[] state = getDrawableState();
				final int color = tintColors.getColorForState(state, 0);
				// A zero colour keeps the current filter, and repeating the last colour skips
				// building a new one.
				if (color != 0 && color != lastTintColor) {
					lastTintColor = color;

					image.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
					invalidate();
				}
			}
		}

		final int[] state = getDrawableState();
		if (image != null && image.isStateful()) {
			image.setState(state);
		}
		if (background != null && background.isStateful()) {
			background.setState(state);
		}
	}

	public int getLevel() {
		return level;
	}

	@Override
	public void invalidateDrawable(final Drawable drawable) {
		// Both drawables have this view as callback, so their redraw requests invalidate the whole
		// view.
		if (drawable == background || drawable == image) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	public void jasi2169teamuret() {
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (background != null) {
			background.jumpToCurrentState();
			background.invalidateSelf();
		}
		if (image != null) {
			image.jumpToCurrentState();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();

		if (background != null) {
			background.draw(canvas);
		}

		canvas.translate(getPaddingLeft(), getPaddingTop());

		final boolean enabled = isEnabled();
		// Disabled image and text are drawn at alpha 100 of 255.
		if (image != null) {
			if (enabled) {
				image.setAlpha(255);
			} else {
				image.setAlpha(100);
			}
			image.draw(canvas);
		}

		if (!TextUtils.isEmpty(text)) {
			paint.setColor(textColor);
			if (enabled) {
				paint.setAlpha(255);
			} else {
				paint.setAlpha(100);
			}

			// Clips text to the content width less textInset on each side; the image is drawn
			// before this, so only text is cut, and restore undoes the clip.
			canvas.clipRect(textInset, 0, getWidth() - textInset - getPaddingLeft() - getPaddingRight(), getHeight());
			canvas.drawText(text, textX, textY, paint);
		}

		canvas.restore();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Width asks only for padding, so the parent spec decides it; height asks for padding plus
		// one text size, e.g. 8 + 8 + 14 = 30 when unspecified.
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();

		h += textSize;

		setMeasuredDimension(getDefaultSize(w, widthMeasureSpec), getDefaultSize(h, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		int left, top;

		// Gravity 0 uses a fixed layout: the text baseline sits at the content bottom and the
		// image is centred above it.
		if (gravity == 0) {
			if (background != null) {
				background.setBounds(0, 0, w, h);
			}

			final int cw = w - (getPaddingLeft() + getPaddingRight());
			final int ch = h - (getPaddingTop() + getPaddingBottom());

			textY = ch;
			if (image != null) {
				int iw = image.getIntrinsicWidth();
				int ih = image.getIntrinsicHeight();

				if (imageScale != 1.0f) {
					iw = (int)(iw * imageScale + 0.5f);
					ih = (int)(ih * imageScale + 0.5f);
				}

				left = (cw - iw) / 2;

				if (!TextUtils.isEmpty(text)) {
					// Centres the image in the space above the text, e.g. ch 60, text 14 and image
					// 24 give top 11.
					top = (ch - textSize - ih) / 2;
				} else {
					top = (ch + getPaddingBottom() - ih) / 2;
				}

				image.setBounds(left, top, left + iw, top + ih);
			} else {
				// Without an image, the baseline at (ch + textSize) / 2 roughly centres the text
				// vertically.
				textY = (ch + textSize) / 2;
			}

			if (text != null) {
				final float tw = paint.measureText(text);

				// Text too wide for the content is left-aligned at textInset and clipped in
				// onDraw; otherwise it is centred at cw / 2.
				if (tw >= cw) {
					paint.setTextAlign(Paint.Align.LEFT);
					textX = textInset;
				} else {
					paint.setTextAlign(Paint.Align.CENTER);
					textX = cw / 2;
				}
			}
		} else {
			if (background != null) {
				background.setBounds(0, 0, w, h);
			}
			final int cw = w - (getPaddingLeft() + getPaddingRight());
			final int ch = h - (getPaddingTop() + getPaddingBottom());
			textRect.setEmpty();
			contentRect.set(0, 0, cw, ch);

			if (image != null) {
				int iw = image.getIntrinsicWidth();
				int ih = image.getIntrinsicHeight();

				if (imageScale != 1.0f) {
					iw = (int)(iw * imageScale + 0.5f);
					ih = (int)(ih * imageScale + 0.5f);
				}
				// Places a box of image height plus text size by gravity, then trims the text size
				// off its bottom so the image sits above the text slot.
				Gravity.apply(gravity, iw, ih + textSize, contentRect, imageBounds);

				imageBounds.bottom -= textSize;
				image.setBounds(imageBounds);

				// Text is then placed by gravity only within the area below the image.
				contentRect.top = imageBounds.bottom;
			}

			if (text != null) {
				final float tw = paint.measureText(text);
				Gravity.apply(gravity, (int)(tw + 0.5f), textSize, contentRect, textRect);

				textX = textRect.left;
				textY = textRect.top + textSize;
			}
		}

	}

	@Override
	public boolean performClick() {
		// Clicks advance the level only once one is applied and there are at least two entries,
		// wrapping from 2 to 0 with three entries.
		if (level != -1) {
			if (entries != null && entries.length > 1) {
				int l = level + 1;
				setLevel(l >= entries.length ? 0 : l);
			}
		}
		return super.performClick();
	}

	public void setDrawableLevel(final int i) {
		if (image != null) {
			image.setLevel(i);

			// Image bounds depend on the intrinsic size, which can change with the level.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}

	public void setEntries(final CharSequence[] textArray) {
		entries = textArray;
		if (textArray != null) {
			// Resetting to -1 makes setLevel reapply the same index from the new array; if that
			// index is out of range, level stays -1 and the text is unchanged.
			final int level = getLevel();
			this.level = -1;
			setLevel(level);
		}
		invalidate();
	}

	public void setImage(final Drawable imageDrawable) {
		// Passing the current drawable again re-applies neither its filter nor its state.
		if (imageDrawable == image) return;
		if (image != null) {
			image.setCallback(null);
			image = null;
		}

		// Re-arms inversion for the new image when the flag was set.
		if (tintState != 0) {
			tintState = 1;
		}

		image = imageDrawable;

		if (imageDrawable != null) {
			image = image.mutate();	// to avoid color filters setting colors on all instances of this drawable
			image.setCallback(this);
			// Clears the remembered tint so the new copy receives it even when the colour is
			// unchanged.
			lastTintColor = 0;
			drawableStateChanged();
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public void setImageResource(final int resource) {
		if (resource != 0) {
			// On API 21 and later, the drawable is loaded with the current theme; resource 0
			// clears the image.
			if (Build.VERSION.SDK_INT >= 21) {
				setImage(getResources().getDrawable(resource, getContext().getTheme()));
			} else {
				setImage(getResources().getDrawable(resource));
			}
		} else {
			setImage(null);
		}
	}

	public void setLevel(final int l) {
		// Out-of-range values and repeats of the current level are ignored.
		if (entries != null && l >= 0 && l < entries.length) {
			if (level != l) {
				level = l;
				setText(entries[level]);
				setDrawableLevel(level);
			}
		}
	}

	public void setText(final int resId) {
		if (resId != 0) {
			text = getResources().getText(resId).toString();
		} else {
			text = null;
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public void setText(final CharSequence text) {
		if (text != null) {
			this.text = text.toString();
		} else {
			this.text = null;
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(final Drawable who) {
		// Accepting both drawables lets their callbacks and animation scheduling reach this view.
		return background == who || image == who || super.verifyDrawable(who);
	}
}
