/*
 * Text view that, below API level 26, reapplies the platform textViewStyle attribute through
 * StyleCompat after construction.
 */
package com.lanvobex.widget;

import support.StyleCompat;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Build.VERSION.SDK_INT < 26){
			StyleCompat.applyStyle(this, context, attrs, android.R.attr.textViewStyle, 0);
		}
	}
}
