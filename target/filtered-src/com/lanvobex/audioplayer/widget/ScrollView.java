package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

/**
 * KitKat ScrollView fix
 */
public class ScrollView extends android.widget.ScrollView {

	public ScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollView(Context context) {
		super(context);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copy the insets first, because the super call may consume them by changing this Rect in
		// place.
		final int top = insets.top;
		final int left = insets.left;
		final int right = insets.right;
		final int bottom = insets.bottom;

		super.fitSystemWindows(insets);

		// On KitKat the insets are restored after the super call
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			insets.top = top;
			insets.left = left;
			insets.right = right;
			insets.bottom = bottom;
		}

		// Returning false reports the insets as not consumed, so other views can still apply them.
		return false;
	}
}
