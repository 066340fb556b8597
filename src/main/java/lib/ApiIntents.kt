package lib

import android.content.Intent

/** Reads the command of the public API's intents. */
object ApiIntents {

    /**
     * @return the "cmd" extra that the tile, widgets and media buttons put in an API_COMMAND
     * intent, or -1000 (no command) when the intent has none.
     */
    @JvmStatic
    fun getCommand(intent: Intent?): Int = intent?.getIntExtra("cmd", -1000) ?: -1000
}
