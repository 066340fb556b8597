package com.lanvobex.widget.base;

import shared.BasePopupLayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Popup layout which posts a bus action through {@link BusActionBehavior} on click.
 */
public class BusActionPopupLayout extends BasePopupLayout {
	public BusActionBehavior actionBehavior;

	public BusActionPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		// When behaviors are disabled, there is no action behavior and clicks post nothing.
		if (!behaviorsDisabled) {
			// Listeners are not installed; performClick forwards to the behavior.
			this.actionBehavior = new BusActionBehavior(context, attrs, 0, 0,
					this, false, true);
		}
	}

	@Override
	public final boolean performClick() {
		boolean res = super.performClick();
		BusActionBehavior actionBehavior = this.actionBehavior;
		if (actionBehavior != null) {
			actionBehavior.onClick(this);
		}
		return res;
	}
}
