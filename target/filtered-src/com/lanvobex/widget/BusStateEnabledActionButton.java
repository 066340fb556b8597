package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.StateBusIdSetter;
import unnamed.StateEnabledHelper;

/**
 * Enables/disables itself based on State (stateId and state msg ids)
 */
public class BusStateEnabledActionButton extends BusActionButton implements StateBusIdSetter {
	/**
	 * Drives this button's enabled state from the state bus.
	 */
	@NonNull private final StateEnabledHelper stateBehavior2;

	public BusStateEnabledActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BusStateEnabledActionButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		stateBehavior2 = new StateEnabledHelper(context, attrs, this);
	}

	@Override
	protected void onAttachedToWindow() {
		// Attached after super, and detached before it below, so the helper is active only while
		// the view is attached.
		super.onAttachedToWindow();

		stateBehavior2.onViewAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		stateBehavior2.onViewDetachedFromWindow(this);

		super.onDetachedFromWindow();
	}

	/**
	 * Returns id of the state bus this view tracks.
	 */
	public int getStateBusId() {
		// Reads the id straight from the helper, which owns it.
		return stateBehavior2.stateBusId;
	}

	/**
	 * Sets id of state bus, this view should track for state and message states.
	 */
	@Override
	public void setStateBusId(int busId) {
		// Delegates to the helper, which tracks state and state messages on that bus.
		stateBehavior2.setStateBusId(busId);
	}
}
