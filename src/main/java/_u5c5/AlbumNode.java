package _u5c5;

import android.net.Uri;

import unnamed.LibraryEntity;

/** The albums of a list, as AppState.resolveNode gives them */
public final class AlbumNode extends ContentNode {
	public AlbumNode(LibraryEntity entity, Uri uri) {
		super(entity, uri);
	}
}
