package lib

import android.util.Log

/** The player's event lines in the log: commands and what came of them. */
object EventLog {

    /**
     * Logs [event] of [tag] with its details [msg]: level 1 as a warning, other levels as info.
     * For example log(0, "PlayerServiceCore", "API_COMMAND_NEXT", "from app IGNORED").
     */
    @JvmStatic
    fun log(level: Int, tag: String, event: String?, msg: String?) {
        val line = if (msg != null) "$event $msg" else event.toString()
        if (level == 1) Log.w(tag, line) else Log.i(tag, line)
    }
}
