/*
 * Builds an EqBgDrawable from styled attributes and sets it as this layout's background. It reads
 * left, top and right insets, stroke, shadow and fill colours, a uniform corner radius, and an
 * optional comma-separated list of per-corner radii. Every constructor routes to applyAttributes,
 * and the two shorter ones pass a fixed default style attribute.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import unnamed.UiUtils;
import com.lanvobex.audioplayer.R;

import java.util.regex.Pattern;

public class EqBgLayout extends LinearLayout {

	public EqBgLayout(Context context) {
		super(context);

		applyAttributes(context, null, 2130772216);
	}

	public EqBgLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyAttributes(context, attrs, 2130772216);
	}

	public EqBgLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		applyAttributes(context, attrs, defStyle);
	}

	private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EqBgLayout, defStyle, 0);
		
		EqBgDrawable d = new EqBgDrawable();
		
		d.setInsetLeft(array.getDimensionPixelOffset(0, 0));
		d.setInsetTop(array.getDimensionPixelOffset(1, 0));
		d.setInsetRight(array.getDimensionPixelOffset(2, 0));
		
		d.setStrokeColor(array.getColor(3, Color.WHITE));
		d.setShadowColor(array.getColor(4, Color.WHITE));
		// The fallback of 3 is in pixels, because getDimensionPixelSize returns its default
		// unscaled.
		d.setCornerRadius(array.getDimensionPixelSize(6, 3));
		d.setFillColor(array.getColor(5, Color.TRANSPARENT));
		
		// For example, "4, 4,0,0" splits on commas with any surrounding spaces into four values,
		// each multiplied by UiUtils.density, so at density 2 it becomes 8, 8, 0, 0. An entry that
		// fails to parse is logged and stays 0.
		String uneqCornerRadiii = array.getString(7);
		if ( !TextUtils.isEmpty(uneqCornerRadiii) ) {
		
			String[] splits = Pattern.compile("\\s*,\\s*").split(uneqCornerRadiii);
			float[] floats = new float[splits.length];
			
			float scale = UiUtils.density;
			
			for ( int i=0; i < splits.length; i++ ) {
				try {
					floats[i] = Float.parseFloat(splits[i]) * scale;
				} catch (Exception e) {
					Log.e("EqBgLayout", "", e);
				}
			}
			d.setCornerRadii(floats);
		}
		
		setBackgroundDrawable(d);
		
		array.recycle();
	}
}
