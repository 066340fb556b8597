package lib

import android.net.Uri

/**
 * A track as the player plays it: its ids in the library, its tags and file facts, where it
 * stands in the list it was opened from, and its extras. [crop] is the art crop as
 * "mode,left,top,right,bottom", or null for none. It is the TrackEntry (of its list's library entity)
 * that the player's state holds (state_player_track), so the readers of either type take the one value.
 * [trackSerial] is the serial of the list's entry it was made of (Track.sampleFormat, a new one for each
 * track that the list gives): the main screen's playing list follows it.
 */
class TrackInfo(
    @JvmField val id: Long,
    @JvmField val parentId: Long,
    @JvmField val dirId: Long,
    artistId: Long,
    albumArtistId: Long,
    albumId: Long,
    @JvmField val trackNo: Int,
    @JvmField val discNo: Int,
    @JvmField val year: Int,
    @JvmField val fileName: String?,
    @JvmField val fileSize: Long,
    path: String,
    bitRate: Int,
    mimeType: String?,
    @JvmField val sampleRate: Int,
    flags: Int,
    title: String?,
    album: String?,
    artist: String?,
    @JvmField val subtitle: String?,
    @JvmField val composer: String?,
    @JvmField val channels: Int,
    bitsPerSample: Int,
    rating: Int,
    @JvmField val playCount: Int,
    durationSec: Int,
    genre: String?,
    @JvmField val comment: String?,
    codec: String?,
    @JvmField val hasLyrics: Boolean,
    @JvmField val replayGain: String?,
    fileType: Int,
    isCue: Boolean,
    @JvmField val cueIndex: Int,
    cueOffsetMs: Int,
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
    waveform: FloatArray?,
    trackSerial: Int = 0
) : unnamed.TrackEntry(
    id, 0L, dirId, albumId, albumArtistId, artistId, 0, 0, listPosition, path, null, category, "", parentCategory, 0,
    title ?: "", album, artist, null, durationSec * 1000, rating, trackNo, 0, 0, genre, null, null, false, waveform,
    fileType, isCue, cueOffsetMs, 0L, artUri, sourceUri, listUri ?: Uri.EMPTY, listUri ?: Uri.EMPTY, trackSerial,
    entity as? unnamed.LibraryEntity ?: (entity as PlayerQueue).let { it.manager.getTrack()?.pipeline ?: it.library.files } // the played list's entity, as its entry holds it
) {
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

    /** The length in seconds; one the decoder reports after the start is the track's length from then on. */
    var durationSec = durationSec
        set(value) {
            field = value
            durationMs = value * 1000
            trackDurationMs = durationMs
        }

    init {
        this.title = title
        this.genre = genre
        this.flags = flags
        trackSampleRate = sampleRate
        trackDurationMs = durationMs
        trackChannels = channels
        this.bitRate = bitRate
        this.bitsPerSample = bitsPerSample
        this.codec = codec
        this.mimeType = mimeType
        val parts = crop?.split(',')?.map { it.trim().toIntOrNull() ?: 0 }
        cropMode = parts?.getOrNull(0) ?: 0
        cropLeft = parts?.getOrNull(1) ?: 0
        cropTop = parts?.getOrNull(2) ?: 0
        cropRight = parts?.getOrNull(3) ?: 0
        cropBottom = parts?.getOrNull(4) ?: 0
    }

    /** The placeholder track of an empty list has no id and no path. */
    fun isEmpty(): Boolean = id == 0L && path.isEmpty()

    override fun getTitle(unknown: String, field: core.TrackFormatter.Field): String = title?.takeIf { it.isNotEmpty() } ?: fileName ?: unknown

    override fun getArtistAndAlbum(unknownArtist: String, unknownAlbum: String): String =
        (artist?.takeIf { it.isNotEmpty() } ?: unknownArtist) + " - " + (album?.takeIf { it.isNotEmpty() } ?: unknownAlbum)

    /** The album tag, or [unknown] without one. */
    fun getReadableAlbum(unknown: String): String = album?.takeIf { it.isNotEmpty() } ?: unknown

    override fun getAlbum(unknown: String): String = getReadableAlbum(unknown)

    override fun getArtist(unknown: String, replaceWithTitle: Boolean): String = artist?.takeIf { it.isNotEmpty() } ?: unknown

    override fun getTrackId(): Long = id

    override fun getCategory(): Int = category

    /** The name of the folder the track plays from, as the older widgets show the list it plays by. */
    fun getReadableByName(ctx: android.content.Context): String = path.substringBeforeLast('/').substringAfterLast('/')

    /** Ratings run 0..5: 4 and 5 are high, 1 and 2 low, 0 and 3 neither. */
    fun hasHighRating(): Boolean = rating >= 4

    fun hasLowRating(): Boolean = rating in 1..2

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
