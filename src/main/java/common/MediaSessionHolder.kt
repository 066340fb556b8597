package common

import lib.MediaSessionWrapper

/** The player's media session as the player state holds it (state_player_media_session); [handle] is null once released. */
open class MediaSessionHolder {
	@JvmField
	@Volatile
	var handle: MediaSessionWrapper? = null
}
