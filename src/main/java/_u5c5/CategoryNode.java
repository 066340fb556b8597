package _u5c5;

import android.net.Uri;

import unnamed.LibraryEntity;

/** A top-level list of the library (RestLibrary.getCategory, the recently added and played files) */
public class CategoryNode extends ContentNode {
	public CategoryNode(LibraryEntity entity) {
		super(entity, entity.getContentUri());
	}

	/** The index of its icon in StyleAttrs.BROWSER_ATTRS */
	public int getIconRes() {
		return 0;
	}
}
