/*
 * Button that reads a primary and a secondary action string from styled attributes and, after each
 * normal click, schedules a PhaseRunnable on itself after CLICK_DELAY_MS when either action is
 * set.
 */
package com.lanvobex.widget.app;

import support.PhaseRunnable;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import com.lanvobex.widget.base.FastButton;

public class IntentActionButton extends FastButton {
	public static final int DEFAULT_FLAGS =
			0;
	public final String primaryAction;
	public final String secondaryAction;

	/**
	 * 100 ms on API 26 and later, 120 ms before.
	 */
	public static final long CLICK_DELAY_MS = Build.VERSION.SDK_INT >= 26 ? 100 : 120;

	public IntentActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, DEFAULT_FLAGS);

	}
	public IntentActionButton(Context context, AttributeSet attrs, int defStyleAttr, int styleFlags) {
		super(context, attrs, defStyleAttr, styleFlags);

		// Either value is null when its attribute is absent; with both null, performClick
		// schedules nothing.
		TypedArray ar = context.obtainStyledAttributes(attrs, StyleableAttrs.ATTRS_INTENT_ACTION, defStyleAttr, styleFlags);
		primaryAction = ar.getString(0);
		secondaryAction = ar.getString(1);
		ar.recycle();
	}
	@Override public final boolean performClick() {
		boolean res = super.performClick();

		if (primaryAction != null || secondaryAction != null) {
			postDelayed(new PhaseRunnable(7, this), CLICK_DELAY_MS);
		}

		return res;
	}
}
