package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayout extends android.widget.LinearLayout {

	public LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see android.view.View#hasOverlappingRendering()
	 */
	@Override public boolean hasOverlappingRendering() {
		// False skips the offscreen layer otherwise used for alpha drawing.
		return false;
	}
}
