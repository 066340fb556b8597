package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Only the (Context, AttributeSet) constructor is defined, the one layout inflation uses.
 */
public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
