package com.lanvobex.audioplayer.gui.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lanvobex.audioplayer.gui.R;

public class MenuImageButton extends View
{
	/**
	 * Static, so it is computed once from the first instance's density and shared by all buttons.
	 * 4dp rounded gives 6px at density 1.5 and 8px at 2.0.
	 */
	private static int textInset;

	private int gravity;
	private Drawable image;
	private Drawable background;

	private ColorStateList textColors;
	private int textColor = Color.BLACK;
	private int textSize;
	private String text;
	private int textStyle;

	private int textX;
	private int textY;

	private Paint textPaint = new Paint();

	private float imageScale;

	private Rect containerRect = new Rect();
	private Rect gravityRect = new Rect();

	public MenuImageButton(Context context)
	{
		this(context, null, R.attr.menuImageButtonStyle);
	}

	public MenuImageButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.menuImageButtonStyle);
	}

	public MenuImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a =
				context.obtainStyledAttributes(
						attrs, R.styleable.MenuImageButtonText, defStyle, 0);
		textColors = a.getColorStateList(R.styleable.MenuImageButtonText_textColor);
		// Falls back to 20 pixels when the style gives no size.
		textSize = a.getDimensionPixelSize(R.styleable.MenuImageButtonText_textSize, 20);
		text = a.getString(R.styleable.MenuImageButtonText_text);
		textStyle = a.getInt(R.styleable.MenuImageButtonText_textStyle, Typeface.NORMAL);
		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.MenuImageButton, defStyle, 0);
		image = a.getDrawable(R.styleable.MenuImageButton_image);
		background = a.getDrawable(R.styleable.MenuImageButton_background);
		// Exactly 1 skips the scaling step in onSizeChanged.
		imageScale = a.getFloat(R.styleable.MenuImageButton_imageScale, 1);
		// 0 selects the centered layout in onSizeChanged. Any other value is passed to
		// Gravity.apply.
		gravity = a.getInt(R.styleable.MenuImageButton_gravity, 0);
		a.recycle();

		if(image != null)
		{
			// The callback lets invalidateDrawable and verifyDrawable recognise this drawable.
			image.setCallback(this);
		}

		if(background != null)
		{
			background.setCallback(this);
		}

		// A color list, when given, sets textColor. Otherwise the text keeps the initial
		// BLACK.
		updateTextColor();

		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(textStyle));
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);

		setFocusable(true);
		setClickable(true);

		if(Build.VERSION.SDK_INT < 21)
		{
			setHorizontalFadingEdgeEnabled(true);
		}

		if(textInset == 0)
		{
			// Adding .5f before the int cast rounds to the nearest pixel.
			textInset = (int)(4 * context.getResources().getDisplayMetrics().density + .5f);
		}
	}

	@Override
	protected float getLeftFadingEdgeStrength()
	{
		return 0;
	}

	/**
	 * Fades the right edge of long text before Lollipop.
	 */
	@Override
	protected float getRightFadingEdgeStrength()
	{
		// 40 is returned only below API 21, where the fading edge is enabled.
		return Build.VERSION.SDK_INT < 21 ? 40 : 0;
	}

	/**
	 * Sets a drawable as the content of this MenuImageButton.
	 * <p/>
	 * <p>If the drawable is a StateListDrawable, its state will be updated
	 * to reflect the current state of this MenuImageButton.
	 * </p>
	 *
	 * @param resId the resource identifier of the the drawable
	 */
	public void setImageResource(int resId)
	{
		if(image != null)
		{
			// The old drawable is detached so its invalidations no longer reach this view.
			image.setCallback(null);
			this.image = null;
		}
		if(resId != 0)
		{
			Resources res = getResources();
			image = res.getDrawable(resId);
			if(image != null)
			{
				image.setCallback(this);
			}
			// Applies the current pressed/focused state to the new drawable.
			drawableStateChanged();
		}
		// Recompute image bounds
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Sets a drawable as the content of this MenuImageButton.
	 * <p/>
	 * <p>If the drawable is a StateListDrawable, its state will be updated
	 * to reflect the current state of this MenuImageButton.
	 * </p>
	 *
	 * @param image The drawable to set
	 */
	public void setImage(Drawable image)
	{
		if(image != this.image)
		{
			if(this.image != null)
			{
				this.image.setCallback(null);
				this.image = null;
			}
			this.image = image;
			if(this.image != null)
			{
				this.image.setCallback(this);
				drawableStateChanged();
			}
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			invalidate();
		}
	}

	public void setText(int resId)
	{
		if(resId != 0)
		{
			this.text = getResources().getText(resId).toString();
		}
		else
		{
			this.text = null;
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public void setText(CharSequence text)
	{
		if(text != null)
		{
			this.text = text.toString();
		}
		else
		{
			this.text = null;
		}

		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Sets the image drawable's level and recomputes its bounds.
	 *
	 * @param level
	 */
	public void setDrawableLevel(int level)
	{
		if(image != null)
		{
			image.setLevel(level);
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}

	/**
	 * Check if the drawable matches one of our Drawables, by comparing without matching state ourselves.
	 *
	 * @param who The Drawable to verify.
	 *
	 * @return true if the Drawable is either background or image drawable, false otherwise.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		// Returning true for both drawables allows their animations and invalidations to be
		// scheduled on this view.
		return background == who || image == who || super.verifyDrawable(who);
	}

	/**
	 * Redraws this view when the background or image drawable needs redrawing.
	 */
	@Override
	public void invalidateDrawable(Drawable drawable)
	{
		if(drawable == background || drawable == image)
		{
			invalidate();
		}
		else
		{
			super.invalidateDrawable(drawable);
		}
	}

	/**
	 * Ends running state transitions of the background and image drawables.
	 */
	@Override
	public void jumpDrawablesToCurrentState()
	{
		super.jumpDrawablesToCurrentState();
		if(background != null)
		{
			background.jumpToCurrentState();
			// The background is redrawn after its transition has been cut short.
			background.invalidateSelf();
		}
		if(image != null)
		{
			image.jumpToCurrentState();
		}
	}

	/**
	 * Updates the text color and the state of the image and background drawables.
	 */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		final int[] state = getDrawableState();
		updateTextColor();

		if(image != null && image.isStateful())
		{
			image.setState(state);
		}

		if(background != null && background.isStateful())
		{
			background.setState(state);
		}
	}

	@Override
	public void drawableHotspotChanged( float x, float y)
	{
		super.drawableHotspotChanged(x, y);

		if(background != null && background.isStateful())
		{
			background.setHotspot(x, y);
		}
		if(image != null)
		{
			image.setHotspot(x, y);
		}
	}

	/**
	 * Changes text color based on the drawable state.
	 */
	private void updateTextColor()
	{
		if(textColors != null)
		{
			// Falls back to 0 (transparent) when no state in the list matches.
			final int color = textColors.getColorForState(getDrawableState(), 0);
			if(color != textColor)
			{
				textColor = color;
				invalidate();
			}
		}
	}

	/**
	 * Disables the fading edge while pressed or focused before Lollipop.
	 */
	@Override
	public void refreshDrawableState()
	{
		final boolean pressed = isPressed();
		final boolean focused = isFocused();

		if(Build.VERSION.SDK_INT < 21)
		{
			// Must run before super.refreshDrawableState, so the fading edge is off while pressed
			// or focused.
			setHorizontalFadingEdgeEnabled(!pressed && !focused);
		}

		super.refreshDrawableState();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int width = getPaddingLeft() + getPaddingRight();
		// Width is padding only and height is padding plus textSize. getDefaultSize uses these
		// only for UNSPECIFIED specs: padding 8+8 with textSize 20 gives 36 when unspecified.
		final int height = getPaddingTop() + getPaddingBottom() + textSize;
		setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		if(gravity == 0)
		{
			// All sizes have changed after resize, update bounds...
			if(background != null)
			{
				background.setBounds(0, 0, w, h);
			}
			final int pl = getPaddingLeft();
			final int pr = getPaddingRight();
			final int pt = getPaddingTop();
			final int pb = getPaddingBottom();
			final int innerWidth = w - (pl + pr);
			final int innerHeight = h - (pt + pb);
			// textY is a text baseline, not a top.
			textY = innerHeight;  // will change below if there is no image
			if(image != null)
			{
				int imgW = image.getIntrinsicWidth();
				int imgH = image.getIntrinsicHeight();
				if(imageScale != 1)
				{
					// Example: 25 * 1.3 = 32.5, and adding 0.5 before truncating gives 33.
					imgW = (int)(imgW * imageScale + 0.5f);  // Round to nearest
					imgH = (int)(imgH * imageScale + 0.5f);
				}
				final int imgX = (innerWidth - imgW) / 2;
				final int imgY;
				if(!TextUtils.isEmpty(text))
				{
					// The image is centered in the space above the text: innerHeight 100, textSize
					// 20 and imgH 40 give 20.
					imgY = (innerHeight - textSize - imgH) / 2;
				}
				else
				{
					// With no text, the bottom padding is included in the centering.
					imgY = (innerHeight + pb - imgH) / 2;
				}
				image.setBounds(imgX, imgY, imgX + imgW, imgY + imgH);
			}
			else
			{
				// Example: textSize 20 and innerHeight 100 put the baseline at 60.
				textY = (textSize + innerHeight) / 2;  // centered if no drawable
			}

			if(text != null)
			{
				// Text at least as wide as the inner area starts at textInset and is clipped at
				// the right. Narrower text is centered.
				if(textPaint.measureText(text) >= innerWidth)
				{
					textPaint.setTextAlign(Paint.Align.LEFT);
					textX = textInset;
				}
				else
				{
					textPaint.setTextAlign(Paint.Align.CENTER);
					textX = innerWidth / 2;
				}
			}
		}
		else
		{
			if(background != null)
			{
				background.setBounds(0, 0, w, h);
			}
			final int pl = getPaddingLeft();
			final int pr = getPaddingRight();
			final int pt = getPaddingTop();
			final int pb = getPaddingBottom();
			final int innerWidth = w - (pl + pr);
			final int innerHeight = h - (pt + pb);

			gravityRect.setEmpty();
			containerRect.set(0, 0, innerWidth, innerHeight);

			if(image != null)
			{
				int imgW = image.getIntrinsicWidth();
				int imgH = image.getIntrinsicHeight();
				if(imageScale != 1)
				{
					imgW = (int)(imgW * imageScale + 0.5f);  // Round to nearest
					imgH = (int)(imgH * imageScale + 0.5f);
				}

				// Image and text height are placed as one block. The text's share is then cut off,
				// and the text is laid out in the area below the image.
				Gravity.apply(gravity, imgW, imgH + textSize, containerRect, gravityRect);

				gravityRect.bottom -= textSize;

				image.setBounds(gravityRect);

				containerRect.top = gravityRect.bottom;
			}

			if(text != null)
			{
				float textW = textPaint.measureText(text);
				Gravity.apply(gravity, (int)(textW + 0.5f), textSize, containerRect, gravityRect);

				textX = gravityRect.left;
				// The baseline is placed textSize below the top of the text's rectangle.
				textY = gravityRect.top + textSize;
			}
		}
	}


	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		// The saved state undoes both the padding translation and the text clip.
		int restoreCount = canvas.save();

		if(background != null)
		{
			background.draw(canvas);
		}

		// The background is drawn before the translation, so it covers the padding too.
		canvas.translate(getPaddingLeft(), getPaddingTop());

		final boolean enabled = isEnabled();

		if(image != null)
		{
			if(enabled)
			{
				image.setAlpha(0xff);
			}
			else
			{
				// Disabled content is drawn at alpha 100 of 255, about 39%.
				image.setAlpha(100);
			}
			image.draw(canvas);
		}

		if(!TextUtils.isEmpty(text))
		{
			if(enabled)
			{
				textPaint.setColor(textColor);
				textPaint.setAlpha(0xff);
			}
			else
			{
				textPaint.setColor(textColor);
				textPaint.setAlpha(100);
			}

			// These are translated coordinates: the right edge is the width less both paddings and
			// textInset.
			canvas.clipRect(textInset, 0, getWidth() - textInset - getPaddingLeft() - getPaddingRight(), getHeight());
			canvas.drawText(text, textX, textY, textPaint);

		}

		canvas.restoreToCount(restoreCount);
	}
}
