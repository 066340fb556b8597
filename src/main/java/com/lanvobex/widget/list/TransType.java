package com.lanvobex.widget.list;

import internal.TransitionCategory;
import internal.TransitionSwipeHandler;

/**
 * The kinds of list transitions, as marker types the list's transitions implement.
 */
public final class TransType {
	private TransType() {
	}

	/**
	 * Marker type for backward navigation transitions; declares no members.
	 */
	public interface TransTypeBackNavigation extends TransTypeNavigationBase {
	}

	/**
	 * Marker type for fade transitions; adds nothing to the navigation base.
	 */
	public interface TransTypeFade extends TransTypeNavigationBase {
	}

	/**
	 * Marker for forward navigation; implemented by the forward header-to-item classes.
	 */
	public interface TransTypeForwardNavigation extends TransTypeNavigationBase {
	}

	/**
	 * Marker implemented by PowerListHeaderToItemTransitionBase; declares no members of its own.
	 */
	public interface TransTypeHeaderToItem extends TransTypeNavigationBase {
	}

	/**
	 * Marker type for item-to-header transitions; declares no members.
	 */
	public interface TransTypeItemToHeader extends TransTypeNavigationBase {
	}

	/**
	 * Marker type combining swipe handling and category for navigation transitions.
	 */
	public interface TransTypeNavigationBase extends TransitionSwipeHandler, TransitionCategory {}

	/**
	 * Marker type for shared-item transitions; declares no members.
	 */
	public interface TransTypeSharedItem extends TransTypeNavigationBase {
	}

	/**
	 * Marker type combining swipe handling and category for zoom transitions.
	 */
	public interface TransTypeZoomBase extends TransitionSwipeHandler, TransitionCategory {}

	/**
	 * Marker type for zoom-in transitions; declares no members.
	 */
	public interface TransTypeZoomIn extends TransTypeZoomBase {
	}

	/**
	 * Marker type for zoom-out transitions; declares no members.
	 */
	public interface TransTypeZoomOut extends TransTypeZoomBase {
	}

	/**
	 * Zoom marker that also exposes a target zoom value.
	 */
	public interface TransTypeZoomWithTargetZoom extends TransTypeZoomBase {
		int getTargetZoom();
	}
}
