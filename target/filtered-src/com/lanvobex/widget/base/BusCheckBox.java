package com.lanvobex.widget.base;

import shared.StateBusIdHolder;
import shared.BusStateBehavior;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.MsgBus;

/**
 *
 * Check box which talks to Bus
 *
 */
public class BusCheckBox extends FastCheckBox implements
		StateBusIdHolder {
	public final BusStateBehavior stateBehavior;

	public BusCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.stateBehavior = new BusStateBehavior(context,
				attrs, 0, 0, this);
	}

	/** {@inheritDoc} */
	@Override
	public final int getStateBusId() {
		return this.stateBehavior.stateBusId;
	}

	/** {@inheritDoc} */
	@Override
	public final void setStateBusId(final int busId) {
		this.stateBehavior.setStateBusId(busId);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		this.stateBehavior.attach();
	}

	@Override
	public final void onDetachedFromWindow() {
		final BusStateBehavior stateBehavior = this.stateBehavior;

		// Unsubscribes only when bound, then resets to EMPTY so a second detach does nothing; this
		// runs before the superclass detach.
		if (stateBehavior.bus != MsgBus.EMPTY) {
			stateBehavior.bus
					.unsubscribe(stateBehavior);
			stateBehavior.bus = MsgBus.EMPTY;
		}

		super.onDetachedFromWindow();
	}

	@Override
	public final boolean performClick() {
		final boolean res = super.performClick();

		final BusStateBehavior stateBehavior = this.stateBehavior;
		// The behavior is notified after the superclass click handling.
		stateBehavior.onViewClicked();

		return res;
	}
}
