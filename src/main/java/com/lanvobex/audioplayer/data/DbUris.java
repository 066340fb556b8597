package com.lanvobex.audioplayer.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.lanvobex.audioplayer.player.Player.BrowseMode;

/**
 * The library provider's list URIs for the older browse modes, and the media store's for its system playlists.
 */
public final class DbUris {
	private DbUris() {
	}

	/** The files of the category that ref names in the given mode: folders/&lt;id&gt;/files, playlists/&lt;id&gt;/files; the queue; a system playlist's members in the media store. */
	public static Uri uriFor(BrowseMode by, ItemRef ref) {
		switch(by) {
		case QUEUE:
			return Uri.parse("content://com.lanvobex.audioplayer.data/queue");
		case PLAYLIST:
			return MediaStore.Audio.Playlists.Members.getContentUri("external", ref.byId);
		case FOLDER:
			return MediaUris.FOLDERS.buildUpon().appendEncodedPath(ref.byId + "/files").build();
		default:
			return Uri.parse("content://com.lanvobex.audioplayer.data/playlists/" + ref.byId + "/files");
		}
	}
}
