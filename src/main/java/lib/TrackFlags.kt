package lib

/** What a track's file type and flags say about it. */
object TrackFlags {
    /** The file type of a stream (an http url): it is not seeked and pauses as a stop. */
    const val FILE_TYPE_STREAM = 100

    /** A track opened from outside the library (a file or content uri), not stored in it. */
    const val FLAG_TEMPORARY = 1

    @JvmStatic
    fun isStream(fileType: Int): Boolean = fileType == FILE_TYPE_STREAM

    @JvmStatic
    fun isTemporary(flags: Int): Boolean = (flags and FLAG_TEMPORARY) != 0
}
