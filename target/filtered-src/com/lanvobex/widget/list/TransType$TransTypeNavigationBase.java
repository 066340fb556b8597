package com.lanvobex.widget.list;

import internal.TransitionCategory;
import internal.TransitionSwipeHandler;

/**
 * Marker type combining swipe handling and category for navigation transitions.
 */
public interface TransType$TransTypeNavigationBase extends TransitionSwipeHandler, TransitionCategory {}
