package lib

import android.net.Uri

/**
 * A track as the player plays it: its ids in the library, its tags and file facts, where it
 * stands in the list it was opened from, and its extras. [crop] is the art crop as
 * "mode,left,top,right,bottom", or null for none.
 */
class TrackInfo(
    @JvmField val id: Long,
    @JvmField val parentId: Long,
    @JvmField val dirId: Long,
    @JvmField val artistId: Long,
    @JvmField val albumArtistId: Long,
    @JvmField val albumId: Long,
    @JvmField val trackNo: Int,
    @JvmField val discNo: Int,
    @JvmField val year: Int,
    @JvmField val fileName: String?,
    @JvmField val fileSize: Long,
    @JvmField val path: String,
    @JvmField val bitRate: Int,
    @JvmField val mimeType: String?,
    @JvmField val sampleRate: Int,
    @JvmField val flags: Int,
    @JvmField val title: String?,
    @JvmField val album: String?,
    @JvmField val artist: String?,
    @JvmField val subtitle: String?,
    @JvmField val composer: String?,
    @JvmField val channels: Int,
    @JvmField val bitsPerSample: Int,
    @JvmField val rating: Int,
    @JvmField val playCount: Int,
    @JvmField var durationSec: Int,
    @JvmField val genre: String?,
    @JvmField val comment: String?,
    @JvmField val codec: String?,
    @JvmField val hasLyrics: Boolean,
    @JvmField val replayGain: String?,
    @JvmField val fileType: Int,
    @JvmField val isCue: Boolean,
    @JvmField val cueIndex: Int,
    @JvmField val cueOffsetMs: Int,
    @JvmField val artUri: String?,
    @JvmField val sourceUri: String?,
    crop: String?,
    @JvmField val isCached: Boolean,
    @JvmField val listPosition: Int,
    @JvmField val isShuffled: Boolean,
    @JvmField val category: Int,
    @JvmField val entity: TrackEntity,
    @JvmField val listId: Long,
    @JvmField val listUri: Uri?,
    @JvmField val parentCategory: Int,
    @JvmField var extras: ExtrasMap?,
    @JvmField val waveform: FloatArray?
) : core.TrackState {
    @JvmField val cropMode: Int
    @JvmField val cropLeft: Int
    @JvmField val cropTop: Int
    @JvmField val cropRight: Int
    @JvmField val cropBottom: Int

    /** Set once the pipeline opened the file ahead of its turn (gapless or crossfade). */
    @JvmField
    var isPreloaded = false

    /**
     * The track's art as the older widgets show it: the bitmap, the file it came from and its
     * size there; [albumArtResolved] once looked for (PlayerService.getCurrentTrack).
     */
    @JvmField var bitmapAlbumArt: android.graphics.Bitmap? = null
    @JvmField var albumArtSource: String? = null
    @JvmField var albumArtPath: String? = null
    @JvmField var albumArtOrigW = 0
    @JvmField var albumArtOrigH = 0
    @JvmField var albumArtResolved = false

    init {
        val parts = crop?.split(',')?.map { it.trim().toIntOrNull() ?: 0 }
        cropMode = parts?.getOrNull(0) ?: 0
        cropLeft = parts?.getOrNull(1) ?: 0
        cropTop = parts?.getOrNull(2) ?: 0
        cropRight = parts?.getOrNull(3) ?: 0
        cropBottom = parts?.getOrNull(4) ?: 0
    }

    /** The placeholder track of an empty list has no id and no path. */
    fun isEmpty(): Boolean = id == 0L && path.isEmpty()

    override fun getDurationMs(): Int = durationSec * 1000

    override fun getTitle(unknown: String, field: core.TrackFormatter.Field): String = title?.takeIf { it.isNotEmpty() } ?: fileName ?: unknown

    /** The track as the state bus's readers show it by name (the main screen's panel): its title. */
    override fun toString(): String = getTitle("", core.TrackFormatter.Field.TITLE)

    override fun getArtistAndAlbum(unknownArtist: String, unknownAlbum: String): String =
        (artist?.takeIf { it.isNotEmpty() } ?: unknownArtist) + " - " + (album?.takeIf { it.isNotEmpty() } ?: unknownAlbum)

    /** The album tag, or [unknown] without one. */
    fun getReadableAlbum(unknown: String): String = album?.takeIf { it.isNotEmpty() } ?: unknown

    /** The name of the folder the track plays from, as the older widgets show the list it plays by. */
    fun getReadableByName(ctx: android.content.Context): String = path.substringBeforeLast('/').substringAfterLast('/')

    /** Ratings run 0..5: 4 and 5 are high, 1 and 2 low, 0 and 3 neither. */
    fun hasHighRating(): Boolean = rating >= 4

    fun hasLowRating(): Boolean = rating in 1..2

    /**
     * The track as the state bus holds it (state_player_track) for the readers of the player's
     * state: a TrackEntry of the list [pipeline] (the library's files where the track's list is
     * no library list), with the decoder's facts.
     */
    fun toTrackEntry(pipeline: unnamed.LibraryEntity): unnamed.TrackEntry {
        val listUri = listUri ?: Uri.EMPTY
        return unnamed.TrackEntry(
            id, 0L, dirId, albumId, albumArtistId, artistId, 0, 0, listPosition, path, null, category, "",
            parentCategory, 0, title ?: "", album, artist, null, getDurationMs(), rating, trackNo, 0, 0, genre, null,
            null, false, waveform, fileType, isCue, cueOffsetMs, 0L, artUri, sourceUri, listUri, listUri, 0, pipeline
        ).also {
            it.flags = flags
            it.trackSampleRate = sampleRate
            it.trackDurationMs = getDurationMs()
            it.trackChannels = channels
            it.bitRate = bitRate
            it.bitsPerSample = bitsPerSample
            it.codec = codec
            it.mimeType = mimeType
        }
    }

    companion object {
        /** A track of a file outside the library, as an opened uri gives it. */
        @JvmStatic
        fun ofFile(path: String, title: String?, durationSec: Int, entity: TrackEntity, listPosition: Int): TrackInfo =
            TrackInfo(
                0L, 0L, 0L, 0L, 0L, 0L, 0, 0, 0, path.substringAfterLast('/'), 0L, path, 0, null, 0,
                TrackFlags.FLAG_TEMPORARY, title ?: path.substringAfterLast('/'), null, null, null, null,
                0, 0, 0, 0, durationSec, null, null, null, false, null,
                if (path.startsWith("http")) TrackFlags.FILE_TYPE_STREAM else 0, false, 0, 0, null, path, null,
                false, listPosition, false, 0, entity, 0L, null, 0, null, null
            )
    }
}
