package com.lanvobex.widget;

import unnamed.ScrollingPager;

public final class AAScrollingBehavior extends ScrollingPager implements Behavior {
	/**
	 * Protected no-argument constructor. The pager superclass is given null as its only argument.
	 */
	protected AAScrollingBehavior() {
		super(null);
	}
}
