package com.lanvobex.audioplayer.data;

/**
 * A reference to a folder's list in the older browse model.
 */
public class FolderItemRef extends ItemRef {
	public FolderItemRef(long byId) {
		super(byId);
	}
}
