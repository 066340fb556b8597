package com.lanvobex.widget.list;

/**
 * Marker type for backward navigation transitions; declares no members.
 */
public interface TransType$TransTypeBackNavigation extends TransType$TransTypeNavigationBase {
}
