/*
 * A Track that also carries pipeline playback state: the owning pipeline, its serial, the last
 * known position, a reversed flag and an attached EQ preset. parseFromBuffer turns a position
 * buffer into a track-relative position only when the buffer's serial matches this entry's.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Track entry used for pipeline. */
public class TrackEntry extends Track {
	@NonNull public final LibraryEntity pipeline;

	/**
	 * Compared against the serial stored in position buffers; a mismatch makes parseFromBuffer
	 * return -1.
	 */
	public int pipelineSerial;
	public int lastKnownPosMS;
	/** Set when the list it plays from runs backwards; the nav bar then swaps its drag directions. */
	public boolean reversed;
	/** The EQ preset bound to this track (eq_preset_songs), 0 and null without one. */
	public long presetId;
	public String presetName;
	public String presetData;
	
	public TrackEntry(long fileId, long folderId, long albumId, long artistId, long entryId, long dateAdded, int playbackOrder,
			int cueOffsetMs, int flags, @NonNull String path, String title, int duration, @NonNull String contentId, int trackNumber,
			int trackChannels, @NonNull String playlistName, String artist, String album, String albumArtist, int entryFlags, int category,
			int playlistId, int targetCategoryIndex, int positionInPlaylist, String displayPath, String iconFilePath, String mtpName,
			boolean initWaveform, @Nullable float[] initialWaveform, int playbackTarget, boolean libraryEntity, int rating, long fileDateModified,
		    String albumTitle, String genre, @NonNull Uri contentUri, @NonNull Uri iconUri, int fileNumber, @NonNull LibraryEntity pipeline) {
		super(fileId, folderId, albumId, artistId, entryId, dateAdded, playbackOrder, cueOffsetMs, flags, path, title, duration, contentId,
				trackNumber, trackChannels, playlistName, artist, album, albumArtist, entryFlags, category, playlistId, targetCategoryIndex,
				positionInPlaylist, displayPath, iconFilePath,	mtpName, initWaveform, initialWaveform, playbackTarget, libraryEntity, rating,
				fileDateModified, albumTitle, genre, contentUri, iconUri, fileNumber);
		this.pipeline = pipeline;
	}

	@Override
	public final int parseFromBuffer(@NonNull ByteBuffer buffer) {
		// Reads by absolute index, so the buffer's position does not move: an int position in ms
		// at byte 0 and the serial at byte 4. Example: 5000 ms with a matching serial and
		// cueOffsetMs 2000 returns 3000.
		int posMS = buffer.getInt(0);
		int serial = buffer.getInt(4);
		if(serial == pipelineSerial) {
			return posMS - cueOffsetMs;
		} else { // Position belongs to another pipeline
			return -1;
		}
	}
	
	/**
	 * Replaces only the bits in mask and leaves all other bits unchanged. Example: flags 0b1010,
	 * set 0b0101, mask 0b0011 clears to 0b1000, then ORs in 0b0001 to give 0b1001.
	 */
	public final void setMaskedFlags(int set, int mask) {
		int flags = this.flags;
		flags &= ~mask;
		this.flags = flags | (set & mask);
	}

	@Override
	public final String toString() {
		return super.toString() + " pipelineSerial=" + pipelineSerial + " lastPosMS=" + rating + " lastKnownPosMS=" + lastKnownPosMS;
	}
	
	/**
	 * Every listed field must be equal; the path is compared with TextUtils.equals, so two null
	 * paths match.
	 */
	public static boolean matchesTrack(@NonNull TrackEntry track, long mediaId, long fileAlbumId, long fileArtistId, long id, long dateAdded,
			int positionInPlaylist, int targetCategoryIndex, String path, int category_cue, int category, boolean libraryEntity,
			int cueOffsetMs, @NonNull Uri uri) {
		return (positionInPlaylist == track.trackCount && mediaId == track.fileId && fileAlbumId == track.entryId
				&& fileArtistId == track.folderId && dateAdded == track.artistId && id == track.albumId
				&& targetCategoryIndex == track.position && category_cue == track.catUriMatch && cueOffsetMs == track.cueOffsetMs
				&& category == track.fileType && libraryEntity == track.isCue && uri.equals(track.cueUri))
				&& TextUtils.equals(path, track.path);
	}
}
