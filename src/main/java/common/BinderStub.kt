package common

import android.os.Binder

import com.lanvobex.audioplayer.player.PlayerService
import com.lanvobex.audioplayer.player.PlayerServiceCore

/** The player service's binder: a bound client reaches the core through it until the service goes. */
class BinderStub : Binder() {
	@JvmField
	@Volatile
	var core: PlayerServiceCore? = null

	/** The service of the bound core; null once the service went. */
	fun getService(): PlayerService? = core?.service
}
