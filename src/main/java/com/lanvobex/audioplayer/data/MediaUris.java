package com.lanvobex.audioplayer.data;

import android.net.Uri;

/**
 * The library provider's URIs as the older classes name them; the manifest gives their authority to
 * RestProvider.
 */
public final class MediaUris {
	private MediaUris() {
	}

	/** The folders table: the scanned folders and the CUE sheets (is_cue=1) */
	public static final Uri FOLDERS = Uri.parse("content://com.lanvobex.audioplayer.data/folders");
	/** Notified when the CUE sheets' rows change */
	public static final Uri CUE_FILES = Uri.parse("content://com.lanvobex.audioplayer.data/cue_files");
	/** The playlists that hold folder files */
	public static final Uri FOLDER_PLAYLIST_URI = Uri.parse("content://com.lanvobex.audioplayer.data/playlists");
}
