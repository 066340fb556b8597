package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that skips drawing when it starts out gone.
 */
public class InvisibleView extends View {

	public InvisibleView(Context context) {
		this(context, null, 0, 0);
	}

	public InvisibleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public InvisibleView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public InvisibleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Visibility is checked only once, here. Nothing shown re-enables drawing if the view is
		// made visible later.
		if (getVisibility() == GONE) {
			setWillNotDraw(true);
		}
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
