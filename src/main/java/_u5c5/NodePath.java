package _u5c5;

import android.net.Uri;

import unnamed.LibraryEntity;

/** A media id resolved against the library: its content uri and the entity that serves it (ErrorLog.resolve) */
public final class NodePath {
	public final RestLibrary library;
	public final Uri uri;
	public final LibraryEntity entity;

	public NodePath(RestLibrary library, Uri uri, LibraryEntity entity) {
		this.library = library;
		this.uri = uri;
		this.entity = entity;
	}
}
