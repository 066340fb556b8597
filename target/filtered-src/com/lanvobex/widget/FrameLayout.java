package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FrameLayout extends android.widget.FrameLayout {
	public FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see com.lanvobex.widget.LinearLayout#hasOverlappingRendering()
	 */
	@Override public boolean hasOverlappingRendering() {
		// False lets alpha be applied without first drawing into an offscreen layer.
		return false;
	}
}
