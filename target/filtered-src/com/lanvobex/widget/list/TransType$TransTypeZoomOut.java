package com.lanvobex.widget.list;

/**
 * Marker type for zoom-out transitions; declares no members.
 */
public interface TransType$TransTypeZoomOut extends TransType$TransTypeZoomBase {
}
