/*
 * Draws a focusable button made of a background drawable with an icon centred on it and an
 * optional text label centred near the bottom. Text settings and drawables come from two styleable
 * attribute arrays. Drawable state changes recolour the text from its colour list and pass the
 * state to both drawables. Size is measured from the background plus padding. `onSizeChanged` sets
 * bounds relative to the padded origin, which `onDraw` reaches by translating the canvas.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.res.Styleables;

public class LabelledImageButton extends View {
	private String text;
	private int textColor = Color.BLACK;
	private ColorStateList textColors;
	private Paint textPaint;
	private int textSize;
	private int textCenterX;
	private int imageHeight;
	private int textStyle;
	
	private Drawable icon;
	private Drawable background;

	private LabelledImageButton(Context context) {
		this(context, null, 0);
	}

	public LabelledImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.LabelledImageButton);
	}

	public LabelledImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		/*
		 * Text.
		 */
		Paint p = textPaint = new Paint();
		// Indices 0 to 3 are positions within the `LABELLED_IMAGE_BUTTON_TEXT` array. Text size
		// falls back to 20 px and style to 0.
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.LABELLED_IMAGE_BUTTON_TEXT, defStyle, 0);
		textColors = a.getColorStateList(2/*TEXT_COLOR_IDX*/);
		textSize = a.getDimensionPixelSize(0/*TEXT_SIZE_IDX*/, 20);
		text = a.getString(3/*TEXT_IDX*/);
		textStyle = a.getInt(1/*TEXT_STYLE_IDX*/, 0);
		a.recycle();
		
		/*
		 * Background, icon.
		 */
		a = context.obtainStyledAttributes(attrs, Styleables.LABELLED_IMAGE_BUTTON_ICON, defStyle, 0);
		// The image height defaults to 30 px. It later fixes the background's height regardless of
		// the view height.
		imageHeight = a.getDimensionPixelSize(1/*ICON_IMAGE_HEIGHT_IDX*/, 30);
		icon = a.getDrawable(0/*ICON_IDX*/);
		background = a.getDrawable(2/*ICON_BACKGROUND_IDX*/);
		a.recycle();
		// Registering this view as callback routes the drawables' invalidations to
		// `invalidateDrawable` below.
		if(icon != null) {
			icon.setCallback(this);
		}
		if(background != null) {
			background.setCallback(this);
		}
		
		// Picks the initial text colour from the colour list for the current drawable state.
		updateTextColor();
		
		p.setAntiAlias(true);

		Typeface tf = Typeface.defaultFromStyle(textStyle);
		p.setTypeface(tf);
		
		p.setTextSize(textSize);
		p.setTextAlign(Paint.Align.CENTER);
		setFocusable(true);
	}

	/**
	 * Detaches the old icon's callback first. A resource id of 0 leaves the view with no icon. The
	 * manual `onSizeChanged` call recomputes the icon bounds at the current size, because
	 * replacing the icon alone triggers no layout.
	 */
	public final void setIconRes(int resourceId) {
		if(icon != null) {
			icon.setCallback(null);
			icon = null;
		}
		if(resourceId != 0) {
			icon = getResources().getDrawable(resourceId);
			if(icon != null) {
				icon.setCallback(this);
			}
			drawableStateChanged();
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}
	
	/**
	 * An id of 0 sets empty text, which `onDraw` then skips.
	 */
	public final void setTextRes(int resourceId) {
		if(resourceId != 0) {
			text = getResources().getText(resourceId).toString();
		}else {
			text = "";
		}
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable dr) {
		// Recognising both drawables lets them schedule and invalidate through this view.
		return (background == dr) || (icon == dr) || super.verifyDrawable(dr);
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		if(dr == background || dr == icon) {
			invalidate();
		}else {
			super.invalidateDrawable(dr);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		updateTextColor();
		
		int[] state = getDrawableState();
		if(icon != null && icon.isStateful()) {
			icon.setState(state);
		}
		if(background != null && background.isStateful()) {
			background.setState(state);
		}
	}
	
	private void updateTextColor() {
		// A color list, when given, sets textColor. Without one the text keeps the initial BLACK.
		if(textColors != null) {
			// If the state is absent from the list, colour 0 is used.
			final int color = textColors.getColorForState(getDrawableState()/*state*/, 0/*default*/);
			if(color != textColor) {
				textColor = color;
				invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Only padding and the background's intrinsic size count; the text adds nothing.
		// `resolveSize` then fits the result to the parent's constraints.
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		
		if(background != null) {
			w += background.getIntrinsicWidth();
			h += background.getIntrinsicHeight();
		}

		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(background != null) {
			w = w - (getPaddingLeft() + getPaddingRight());
			// The background height is fixed at `imageHeight`, which leaves the area below it for
			// the label.
			h = imageHeight; /*original image height*/
			
			background.setBounds(0, 0, w, h);

			if(icon != null) {
				/*
				 * Center icon in the middle of the background image. NOTE: set bounds relative to the 0,0 so we don't have to
				 * translate in the onDraw(). 
				 */
				int iconW = icon.getIntrinsicWidth();
				int iconH = icon.getIntrinsicHeight();
				
				// Example: content width 100 with a 40 px icon gives a left edge of 30, and height
				// 30 with a 20 px icon gives a top of 5.
				int l = (w-iconW)/2;
				int t = (h-iconH)/2;
				
				icon.setBounds(l, t, l+iconW, t+iconH);
			}
			
			/*
			 * Prepare: canvas already translated to the padding.
			 */
			textCenterX = w/2;
		}
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		// Save and restore keep the padding translation from leaking to later drawing.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		
		if(background != null) {
			background.draw(canvas);
			
			if(icon != null) {
				icon.draw(canvas);
			}
		}
		
		// The baseline is the bottom of the padded content area minus the font descent, so
		// descenders stay inside. For example, height 80, top and bottom padding of 5 each and a
		// descent of 4 give a baseline at 66.
		if(! TextUtils.isEmpty(text)) {
			textPaint.setColor(textColor);
			
			/*
			 * Text: below the background image. 
			 */
			canvas.drawText(text, textCenterX, getHeight() - getPaddingTop() - getPaddingBottom() - textPaint.descent()/*bottom*/, textPaint);			
		}
		
		canvas.restore();
	}
}
