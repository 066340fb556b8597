package lib

import android.content.Intent

/**
 * The advance flags of the public API's commands. An instance is a plain lock object; its
 * [capacity] is only a tag.
 */
class CommandUtils(@JvmField val capacity: Int) {
    companion object {
        /** The "flags" extra of a command intent, 0 when there is none. */
        @JvmStatic
        fun getFlags(intent: Intent?): Int = intent?.getIntExtra("flags", 0) ?: 0
    }
}
