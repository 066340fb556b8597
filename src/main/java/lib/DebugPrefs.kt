package lib

import common.BoolOption
import common.PrefsPlugin

/** The developer settings of the player (file "debug"). */
object DebugPrefs : PrefsPlugin("debug") {
    /** Turns off the warning that the system killed the player while it played. */
    @JvmField
    val noKillDetector = BoolOption(this, "no_kill_detector", false)
}
