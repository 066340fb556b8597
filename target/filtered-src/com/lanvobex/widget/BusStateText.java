package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.StateBusIdSetter;
import unnamed.StateTextHelper;

/**
 * Render some state value supplied by Bus as text.
 */
public class BusStateText extends FastTextView implements StateBusIdSetter {

	@NonNull private StateTextHelper stateHelper;

	public BusStateText(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BusStateText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		// The helper renders the bus state value as this view's text.
		stateHelper = new StateTextHelper(context, attrs, this);
	}

	@Override
	protected void onAttachedToWindow() {
		// The helper attaches after super and detaches before it, so it runs only while the view
		// is attached.
		super.onAttachedToWindow();

		stateHelper.onViewAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		stateHelper.onViewDetachedFromWindow(this);

		super.onDetachedFromWindow();
	}

	/**
	 * Returns id of the state bus this view tracks.
	 */
	public int getStateBusId() {
		// Reads the id straight from the helper, which owns it.
		return stateHelper.stateBusId;
	}

	/**
	 * Sets id of state bus, this view should track for state and message states.
	 */
	@Override
	public void setStateBusId(int busId) {
		// Delegates to the helper, which tracks state and state messages on that bus.
		stateHelper.setStateBusId(busId);
	}
}
