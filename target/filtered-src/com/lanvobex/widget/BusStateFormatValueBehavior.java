package com.lanvobex.widget;

import unnamed.StateTextHelper;

/**
 * Behavior form of StateTextHelper.
 */
public class BusStateFormatValueBehavior extends StateTextHelper implements Behavior {

	protected BusStateFormatValueBehavior() {
		// Passes null context, attrs and view to the helper. It is protected, so only subclasses
		// or package code construct it.
		super(null, null, null);
	}
}
