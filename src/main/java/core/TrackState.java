package core;

/** The current track as the player's state bus holds it (state_player_track), as its readers show it. */
public interface TrackState {
	/** @return the field's tag, or unknown when the track has none */
	String getTitle(String unknown, TrackFormatter.Field field);

	/** @return "artist - album", each part replaced by its unknown text when missing */
	String getArtistAndAlbum(String unknownArtist, String unknownAlbum);

	/** @return the track's length in ms */
	int getDurationMs();

	/** @return the album, or unknown when the track has none */
	default String getAlbum(String unknown) {
		return unknown;
	}

	/** @return the artist, or unknown when the track has none */
	default String getArtist(String unknown, boolean replaceWithTitle) {
		return unknown;
	}

	/** @return the album's artist, null when the track has none */
	default String getAlbumArtist() {
		return null;
	}

	/** @return the track's id in the library */
	default long getTrackId() {
		return 0L;
	}

	/** @return the category the track plays from (1000 for a file outside the library) */
	default int getCategory() {
		return 0;
	}

	/** @return the label of the category the track plays from, "" for none */
	default String getCatLabel() {
		return "";
	}

	/** @return the icon of the category the track plays from, 0 for none */
	default int getCatIcon() {
		return 0;
	}

	/** @return the "n/count" line of the track in its list, "" for none */
	default String getCounter() {
		return "";
	}

	/** @return the decoder's line for the track, null when it has none */
	default String getDecoderInfo(String cueLabel) {
		return null;
	}

	/** @return the bits of what changed with the last track change (1: the artwork), 0 for none */
	default int getChangeFlags() {
		return 0;
	}

	/** @return the track's artwork, {@link common.ArtworkRef#NONE} when it has none */
	default common.ArtworkRef getArtwork() {
		return common.ArtworkRef.NONE;
	}
}
