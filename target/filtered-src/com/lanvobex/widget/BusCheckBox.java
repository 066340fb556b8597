package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.CheckedStateBinder;
import unnamed.StateBusIdSetter;

public class BusCheckBox extends FastCheckBox implements StateBusIdSetter {
	@NonNull private CheckedStateBinder stateBinder;

	public BusCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BusCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		stateBinder = new CheckedStateBinder(context, attrs, defStyleAttr, defStyleRes, this);
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		stateBinder.onViewAttachedToWindow(this);
	}

	@Override protected void onDetachedFromWindow() {
		// The binder detaches before super, the reverse of the attach order.
		stateBinder.onViewDetachedFromWindow(this);
		super.onDetachedFromWindow();
	}

	@Override public boolean performClick() {
		final boolean handled = super.performClick();
		// Runs after super toggles the checked state, so the binder pushes the new value.
		stateBinder.updateCheckedState();
		return handled;
	}

	public int getStateBusId() {
		return stateBinder.getStateBusId();
	}

	@Override public void setStateBusId(int stateBusId) {
		stateBinder.setStateBusId(stateBusId);
	}
}
