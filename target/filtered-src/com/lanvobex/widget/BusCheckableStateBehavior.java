package com.lanvobex.widget;

import android.view.View;

import unnamed.CheckedStateBinder;

/** Checked state binder behavior that updates the checked state on click. */
public class BusCheckableStateBehavior extends CheckedStateBinder implements View.OnAttachStateChangeListener, View.OnClickListener, Behavior {
	@Override public void onClick(View v) {
		updateCheckedState();
	}

	protected BusCheckableStateBehavior() {
		// Built with no context, attributes or view; only subclasses can construct it.
		super(null, null, 0, 0, null);
	}
}
