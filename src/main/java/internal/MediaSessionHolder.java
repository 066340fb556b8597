package internal;

/**
 * The player's media session as the player state bus holds it (state_player_media_session).
 */
public final class MediaSessionHolder {
	public MediaSessionHandle session;
}
