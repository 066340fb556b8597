package common

import android.os.Binder

import com.lanvobex.audioplayer.player.PlayerServiceCore

/** The player service's binder: a bound client reaches the core through it until the service goes. */
class BinderStub : Binder() {
	@JvmField
	@Volatile
	var core: PlayerServiceCore? = null
}
