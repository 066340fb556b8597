package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.eclipse.jdt.annotation.Nullable;

public class BusActionPopupLayout extends PopupLayout {
	@Nullable protected BusActionBehavior actionBehavior;

	public BusActionPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);

		// The behavior is only created when the popup is not opened at construction; otherwise
		// clicks send nothing.
		if (!opened) {
			actionBehavior = new BusActionBehavior(context, attrs, 0, 0, this, false);
		}
	}

	@Override public boolean performClick() {
		final boolean handled = super.performClick();
		if (actionBehavior != null) {
			actionBehavior.onClick(this);
		}
		return handled;
	}


}
