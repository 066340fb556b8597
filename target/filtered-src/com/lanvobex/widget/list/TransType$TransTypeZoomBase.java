package com.lanvobex.widget.list;

import internal.TransitionCategory;
import internal.TransitionSwipeHandler;

/**
 * Marker type combining swipe handling and category for zoom transitions.
 */
public interface TransType$TransTypeZoomBase extends TransitionSwipeHandler, TransitionCategory {}
