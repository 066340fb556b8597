package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The now playing list keeps the stored serial only for the same track (RestNowPlayingManager). */
@RunWith(RobolectricTestRunner.class)
public class TrackEntryMatchTest {
	private static final Uri FILES = Uri.parse("content://x/files/1");
	private static final Uri LIST = Uri.parse("content://x/playlists/2");

	/** Built with the arguments in the order RestNowPlayingManager passes them. */
	private static TrackEntry entry() {
		// id, virtualId, folderId, artistId, albumArtistId, albumId, npSerial, totalCount, position, path
		return new TrackEntry(1, 2, 3, 4, 5, 6, 7, 8, 9, "/m/a.mp3", null, 10, "cat", 0, 0,
				"title", "album", "artist", "albumArtist", 1000, 0, 0, 0, 0, null, null, null, false, null,
				11, true, 12, 0L, null, null, FILES, LIST, 13, null);
	}

	@Test
	public void sameTrackMatchesAndAnotherDoesNot() {
		// matchesTrack(track, id, virtualId, folderId, artistId, albumId, totalCount, position, path,
		//              uriCode, fileType, isCue, trackOffset, loadedListUri), as the manager calls it
		assertTrue(TrackEntry.matchesTrack(entry(), 1, 2, 3, 4, 6, 8, 9, "/m/a.mp3", 10, 11, true, 12, LIST));
		assertFalse(TrackEntry.matchesTrack(entry(), 1, 2, 3, 4, 6, 8, 9, "/m/b.mp3", 10, 11, true, 12, LIST));
		assertFalse(TrackEntry.matchesTrack(entry(), 1, 2, 3, 4, 6, 8, 9, "/m/a.mp3", 10, 11, true, 12, FILES));
	}
}
