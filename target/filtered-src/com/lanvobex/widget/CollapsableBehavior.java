package com.lanvobex.widget;

/**
 * Behavior form of CollapsableHelper.
 */
public class CollapsableBehavior extends CollapsableHelper implements Behavior {

	protected CollapsableBehavior() {
		// Passes nulls for all four helper arguments. It is protected, so only subclasses or
		// package code construct it.
		super(null, null, null, null);
	}
}
