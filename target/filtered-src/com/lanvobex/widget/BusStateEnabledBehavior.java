package com.lanvobex.widget;

import unnamed.StateEnabledHelper;

/**
 * Behavior form of StateEnabledHelper.
 */
public class BusStateEnabledBehavior extends StateEnabledHelper implements Behavior {

	protected BusStateEnabledBehavior() {
		// Passes null context, attrs and view to the helper. It is protected, so only subclasses
		// or package code construct it.
		super(null, null, null);
	}
}
