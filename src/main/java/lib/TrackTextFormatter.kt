package lib

import android.content.res.Resources

/** The text lines of a track for the notification and the media session. */
class TrackTextFormatter(@JvmField val res: Resources) {

    /** The title, else the file name. */
    fun title(track: TrackInfo): String = track.title?.takeIf { it.isNotEmpty() } ?: track.fileName ?: track.path

    /** "artist - album", or whichever of the two the track has. */
    fun subtitle(track: TrackInfo): String =
        listOfNotNull(track.artist?.takeIf { it.isNotEmpty() }, track.album?.takeIf { it.isNotEmpty() }).joinToString(" - ")
}
