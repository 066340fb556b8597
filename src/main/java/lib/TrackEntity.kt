package lib

/** The library list a track was opened from. */
interface TrackEntity {
    /** Whether a change of the library reloads the track from this list. */
    fun isRefreshable(): Boolean
}
