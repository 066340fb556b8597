package _u5c5;

import unnamed.LibraryEntity;

/** The library's Files list (RestLibrary.getFiles) */
public final class FilesNode extends CategoryNode {
	public FilesNode(LibraryEntity entity) {
		super(entity);
	}
}
