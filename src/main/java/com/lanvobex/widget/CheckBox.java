/*
 * Check box that, below API level 26, reapplies its style through StyleCompat after the platform
 * constructor has run; the context-only constructor uses the same fixed style resource for both
 * steps.
 */
package com.lanvobex.widget;

import support.StyleCompat;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStyle(context, attrs, 0);
	}

	public CheckBox(Context context) {
		super(context, null, 0, 2131624983); // default checkbox style resource

		initStyle(context, null, 2131624983);
	}

	private void initStyle(Context context, AttributeSet attrs, int defStyle) {
		if(Build.VERSION.SDK_INT < 26) {
			StyleCompat.applyStyle(this, context, attrs, 0, defStyle);
		}
	}
}
