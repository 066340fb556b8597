package com.lanvobex.widget.list;

/**
 * Marker implemented by PowerListHeaderToItemTransitionBase; declares no members of its own.
 */
public interface TransType$TransTypeHeaderToItem extends TransType$TransTypeNavigationBase {
}
