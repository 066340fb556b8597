package _u5c5;

import android.net.Uri;

import unnamed.LibraryEntity;

/** The tracks of one Folder, as AppState.resolveNode gives them */
public final class FolderNode extends ContentNode {
	public FolderNode(LibraryEntity entity, Uri uri) {
		super(entity, uri);
	}
}
