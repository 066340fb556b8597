/*
 * Platform AutoCompleteTextView in which every constructor, after the superclass one, calls
 * applyCompat with the same attributes, default style attribute and style resource. The one- and
 * two-argument forms default to autoCompleteTextViewStyle with no style resource.
 */
package com.lanvobex.widget;

import internal.TextStyleUtils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	public AutoCompleteTextView(Context context) {
		super(context);
		applyCompat(context, null, android.R.attr.autoCompleteTextViewStyle, 0);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCompat(context, attrs, android.R.attr.autoCompleteTextViewStyle, 0);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCompat(context, attrs, defStyle, 0);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyCompat(context, attrs, defStyleAttr, defStyleRes);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Resources.Theme popupTheme) {
		super(context, attrs, defStyleAttr, defStyleRes, popupTheme);
		applyCompat(context, attrs, defStyleAttr, defStyleRes);
	}

	private void applyCompat(Context context, AttributeSet attrs, int defStyle, int defRes) {
		// On API 26 and later nothing extra happens; below that, the view and those same style
		// inputs are handed to TextStyleUtils.applyStyleLegacy.
		if(Build.VERSION.SDK_INT < 26) {
			TextStyleUtils.applyStyleLegacy(this, context, attrs, defStyle, defRes);
		}
	}
}
