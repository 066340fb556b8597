/*
 * An ImageButton that draws its drawable at intrinsic size, positioned inside the padded area by a
 * gravity attribute, and can optionally invert its colours. Attributes are read once at
 * construction; after every layout the image matrix is set to a pure translation computed with
 * Gravity.apply.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.lanvobex.audioplayer.R;

import unnamed.UiUtils;

public class ImageButton extends android.widget.ImageButton {
	private int gravity;
	
	/**
	 * No attributes are read here, so gravity stays 0 and the scale type is left as the superclass
	 * set it.
	 */
	public ImageButton(Context context) {
		super(context);
	}
	
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadAttributes(context, attrs, 0, 0);
	}
	
	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		loadAttributes(context, attrs, defStyle, 0);
	}
	
	public ImageButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		loadAttributes(context, attrs, defStyle, defStyleRes);
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.U, defStyle, defStyleRes);
		
		if(a.getBoolean(1, false)) {
			// Maps each colour channel c to 255 - c and keeps alpha: (200, 50, 0) becomes (55,
			// 205, 255).
			ColorMatrix cm = new ColorMatrix(new float[] {
					-1,	0,	0,	0,	255,
					0,	-1,	0,	0,	255,
					0,	0,	-1,	0,	255,
					0,	0,	0,	1,	0
			});
			setColorFilter(new ColorMatrixColorFilter(cm));
		}
		gravity = a.getInt(0, Gravity.CENTER);
		
		a.recycle();
		
		// With MATRIX scaling the drawable is drawn only through the image matrix, which onLayout
		// sets to a translation, so it is never scaled.
		setScaleType(ScaleType.MATRIX);
	}
	
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		final Drawable drawable = getDrawable();
		if(drawable != null) {
			int w = right - left - (getPaddingLeft() + getPaddingRight());
			int h = bottom - top - (getPaddingTop() + getPaddingBottom());
			
			// Shared scratch rectangles from UiUtils avoid allocating during layout.
			UiUtils.sTmpRect.set(0, 0, w, h);
			
			// Example: a 100x60 content area and a 40x40 drawable with CENTER give left 30, top
			// 10.
			Gravity.apply(gravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), UiUtils.sTmpRect, UiUtils.sTmpRect2);
			
			Matrix m = getImageMatrix();
			// setTranslate replaces any earlier transform rather than adding to it.
			m.setTranslate(UiUtils.sTmpRect2.left, UiUtils.sTmpRect2.top);
			
			setImageMatrix(m);
		}
	}
}
