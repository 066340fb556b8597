package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.ClickActions;

/** Layout that is a clickable button */
public class ClickableFastLayout extends FastLayout {
	/** if false, pressed state is released and drawables jump to current state after performClick */
	protected boolean keepPressed = true;

	public ClickableFastLayout(Context context) {
		this(context, null);
	}

	public ClickableFastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public ClickableFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		// Clickable by default, so the layout receives clicks without any extra setup.
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		boolean performed = super.performClick();

		// Clears the pressed look right after the click instead of waiting for touch release.
		if (!keepPressed) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		// Reports the click as handled whenever a ClickActions listener is attached, even if super
		// found no OnClickListener.
		return ClickActions.ClickListener.getClickListener(this) != null ? true : performed;
	}
}
