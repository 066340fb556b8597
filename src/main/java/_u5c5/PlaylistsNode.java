package _u5c5;

import unnamed.LibraryEntity;

/** The library's Playlists list (RestLibrary.getPlaylists) */
public final class PlaylistsNode extends CategoryNode {
	public PlaylistsNode(LibraryEntity entity) {
		super(entity);
	}
}
