package com.lanvobex.audioplayer.widget;

import android.view.View;

/**
 * View tag of a list item: its check icon view and the id of the item it shows.
 */
public class TagHolder {
	public View checkIcon;
	public long itemId;
}
