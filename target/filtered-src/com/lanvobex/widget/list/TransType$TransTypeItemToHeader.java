package com.lanvobex.widget.list;

/**
 * Marker type for item-to-header transitions; declares no members.
 */
public interface TransType$TransTypeItemToHeader extends TransType$TransTypeNavigationBase {
}
