package _u5c5;

import android.net.Uri;

import unnamed.PlayerConstants;

/** The browser's uris: the album art of a node's rows (the art provider, which reads the id from segment 1) */
public final class BufferUtils {
	private BufferUtils() {
	}

	/** Clients that connect without showing the library to a user: this app and Play services */
	public static final String[] knownPackages = {"com.lanvobex.audioplayer", "com.google.android.gms"};

	/** The art uri of node's rows, to which a row's album id is appended */
	public static Uri.Builder buildUri(ContentNode node, boolean shuffle) {
		return PlayerConstants.ART_URI.buildUpon().appendEncodedPath(node.entity.getPathSegment());
	}

	/** The art uri of a track: its album's */
	public static Uri buildIconUri(Uri.Builder filesArtUri, long trackId, String albumId, boolean favorite) {
		return filesArtUri.appendEncodedPath(albumId).build();
	}
}
