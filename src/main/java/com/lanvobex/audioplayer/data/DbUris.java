package com.lanvobex.audioplayer.data;

import android.net.Uri;

import com.lanvobex.audioplayer.player.Player.BrowseMode;

/**
 * The library provider's list URIs for the older browse modes.
 */
public final class DbUris {
	private DbUris() {
	}

	/** The files of the category that ref names in the given mode: folders/&lt;id&gt;/files, playlists/&lt;id&gt;/files; the queue. */
	public static Uri uriFor(BrowseMode by, ItemRef ref) {
		switch(by) {
		case QUEUE:
			return Uri.parse("content://com.lanvobex.audioplayer.data/queue");
		case FOLDER:
			return MediaUris.FOLDERS.buildUpon().appendEncodedPath(ref.byId + "/files").build();
		default:
			return Uri.parse("content://com.lanvobex.audioplayer.data/playlists/" + ref.byId + "/files");
		}
	}
}
