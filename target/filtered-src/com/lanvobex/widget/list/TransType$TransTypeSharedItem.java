package com.lanvobex.widget.list;

/**
 * Marker type for shared-item transitions; declares no members.
 */
public interface TransType$TransTypeSharedItem extends TransType$TransTypeNavigationBase {
}
