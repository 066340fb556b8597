package _u5c5;

import android.net.Uri;

import unnamed.LibraryEntity;

/** The tracks of one Playlist, as AppState.resolveNode gives them */
public class PlaylistNode extends ContentNode {
	public PlaylistNode(LibraryEntity entity, Uri uri) {
		super(entity, uri);
	}
}
