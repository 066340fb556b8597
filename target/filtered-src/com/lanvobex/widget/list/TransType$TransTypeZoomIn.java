package com.lanvobex.widget.list;

/**
 * Marker type for zoom-in transitions; declares no members.
 */
public interface TransType$TransTypeZoomIn extends TransType$TransTypeZoomBase {
}
