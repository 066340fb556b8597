package com.lanvobex.widget.list;

/**
 * Marker type for fade transitions; adds nothing to the navigation base.
 */
public interface TransType$TransTypeFade extends TransType$TransTypeNavigationBase {
}
