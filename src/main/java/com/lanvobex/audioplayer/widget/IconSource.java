package com.lanvobex.audioplayer.widget;

/**
 * Parent of checkable items that gives the icon shown on a checked item (0 for none).
 */
public interface IconSource {
	int getIconRes();
}
