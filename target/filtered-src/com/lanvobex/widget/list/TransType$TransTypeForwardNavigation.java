package com.lanvobex.widget.list;

/**
 * Marker for forward navigation; implemented by the forward header-to-item classes.
 */
public interface TransType$TransTypeForwardNavigation extends TransType$TransTypeNavigationBase {
}
