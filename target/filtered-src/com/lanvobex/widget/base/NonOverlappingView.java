package com.lanvobex.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.utils.AUtils;

/** View that reports no overlapping rendering. */
public class NonOverlappingView extends View {
	public NonOverlappingView(Context context) {
		super(context);
	}

	public NonOverlappingView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
	}

	public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returning false lets alpha changes be drawn without an extra offscreen buffer.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public void setBackground(Drawable background) {
		if (background instanceof RippleDrawable) {
			// Ripple backgrounds are switched to software rendering before they are installed.
			AUtils.forceSoftwareRipple((RippleDrawable)background);
		}
		super.setBackground(background);
	}

	@Override
	public final void getDrawingRect(Rect outRect) {
		super.getDrawingRect(outRect);
		// The translation is truncated toward zero, so 2.7 shifts by 2 and -2.7 by -2.
		outRect.offset((int)getTranslationX(), (int)getTranslationY());
	}

}
