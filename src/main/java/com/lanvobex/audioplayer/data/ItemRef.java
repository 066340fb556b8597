package com.lanvobex.audioplayer.data;

/**
 * The older browse model's reference to a list: the id of the category (folder, playlist ...)
 * whose rows the list shows.
 */
public class ItemRef {
	public final long byId;

	public ItemRef(long byId) {
		this.byId = byId;
	}
}
