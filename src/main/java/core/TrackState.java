package core;

/** The current track as the player's state bus holds it (state_player_track), as its readers show it. */
public interface TrackState {
	/** @return the field's tag, or unknown when the track has none */
	String getTitle(String unknown, TrackFormatter.Field field);

	/** @return "artist - album", each part replaced by its unknown text when missing */
	String getArtistAndAlbum(String unknownArtist, String unknownAlbum);
}
