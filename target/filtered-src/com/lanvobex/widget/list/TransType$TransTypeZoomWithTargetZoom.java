package com.lanvobex.widget.list;

/**
 * Zoom marker that also exposes a target zoom value.
 */
public interface TransType$TransTypeZoomWithTargetZoom extends TransType$TransTypeZoomBase {
	int getTargetZoom();
}
