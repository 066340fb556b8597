package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** Scroll view that does not consume system window insets */
public class FitsSystenWindowsScrollView extends ScrollView {
	public FitsSystenWindowsScrollView(final Context context) {
		super(context);
	}

	public FitsSystenWindowsScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public FitsSystenWindowsScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public FitsSystenWindowsScrollView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public void jasi2169teamuret() {}

	/** Restores the insets after delegating to super on KitKat */
	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		// Copied before super, which may change the insets in place.
		int top = insets.top, left = insets.left, right = insets.right, bottom = insets.bottom;

		super.fitSystemWindows(insets);

		// Only on KitKat are the original values put back, so later views see unmodified insets.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			insets.top = top;
			insets.left = left;
			insets.right = right;
			insets.bottom = bottom;
		}

		return false; // insets are not consumed
	}

}
