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

    /** The names of the commands, for the log; an unknown number logs as itself. */
    @JvmStatic
    fun cmdToString(command: Int): String = when (command) {
        1 -> "TOGGLE_PLAY_PAUSE"
        2 -> "PAUSE"
        3 -> "RESUME"
        4 -> "NEXT"
        5 -> "PREVIOUS"
        6 -> "NEXT_CATEGORY"
        7 -> "PREVIOUS_CATEGORY"
        8 -> "REPEAT"
        9 -> "SHUFFLE"
        10 -> "SEEK_FORWARD_START"
        11 -> "SEEK_FORWARD_END"
        12 -> "SEEK_BACK_START"
        13 -> "SEEK_BACK_END"
        14 -> "RESET"
        15 -> "SEEK"
        16 -> "REFRESH"
        17 -> "SLEEP_TIMER"
        18 -> "LIST_FORWARD"
        19 -> "LIST_BACKWARD"
        20 -> "OPEN_URI"
        21 -> "LIKE_TOGGLE"
        22 -> "JUMP_FORWARD"
        23 -> "JUMP_BACKWARD"
        24 -> "SET_RATING"
        50 -> "EQ_PRESET"
        51 -> "EQ_STRING"
        52 -> "EQ_BAND"
        53 -> "EQ_ENABLE"
        100 -> "STOP_FOREGROUND"
        200 -> "VIS_PRESET"
        else -> command.toString()
    }
}
