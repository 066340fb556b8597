package lib

import android.content.Context
import android.net.Uri

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.rest.RestProvider
import com.lanvobex.widget.MsgBus

import unnamed.RestLibrary
import unnamed.RestNowPlayingManager
import unnamed.TrackEntry

/**
 * The list the player plays from, as the core calls it: each call goes to the first commit's
 * now-playing manager (the library list or folder of the opened uri, its categories, the queue,
 * shuffle 0..4 and repeat 0..5, play counts), whose track entries are converted to TrackInfo here.
 */
class PlayerQueue(
    @JvmField val context: Context,
    @JvmField val library: RestLibrary,
    @JvmField val restProvider: RestProvider,
    @JvmField val lastTrack: TrackInfo?,
    @JvmField val msgBus: MsgBus,
    @JvmField val cache: PhoneStateMonitor
) : TrackEntity {

    @JvmField
    val manager = RestNowPlayingManager(context, library, lastTrack, msgBus)

    /** The manager's current entry and the track made of it; the one before, until a track made of it is left. */
    private var entry: TrackEntry? = null
    private var current: TrackInfo? = null
    private var lastEntry: TrackEntry? = null
    private var last: TrackInfo? = null

    /**
     * Opens the list stored when the player last stopped, at its track and with its shuffle mode; a track the player had
     * that isn't that one (one of the queue, a file) is then opened in it.
     */
    fun postCreate() {
        manager.postCreate()
        val restored = manager.restoreNP(false) > 0
        val t = lastTrack ?: return
        if (restored && manager.getTrack()?.fileId == t.fileId) return
        manager.toUri(if (t.isInLibrary()) t.buildTrackUri().build() else Uri.fromFile(java.io.File(t.path)), false, -1)
    }

    override fun isRefreshable(): Boolean = manager.getTrack()?.isInLibrary() ?: false

    fun hasSomething(): Boolean = manager.hasSomething()

    fun getCurrentTrack(): TrackInfo? {
        val e = manager.getTrack() ?: return null
        if (e !== entry) {
            lastEntry = entry
            last = current
            entry = e
            current = trackInfo(e)
        }
        return current
    }

    fun setCurrentTrack(track: TrackInfo) {
        getCurrentTrack()
        current = track
    }

    /**
     * [e] as the player takes it. The manager's entry holds the artist's id in Track.albumId and the album's in
     * Track.artistId, the stored last position in Track.rating and the rating in its media flags.
     */
    private fun trackInfo(e: TrackEntry): TrackInfo = TrackInfo(
        e.fileId, e.entryId, e.folderId, e.albumId, e.albumArtistId, e.artistId, e.playbackOrder, 0, 0,
        e.path.substringAfterLast('/'), 0L, e.path, e.bitRate, e.mimeType, e.trackSampleRate, e.flags, e.title, e.album,
        e.artist, null, null, e.trackChannels, e.bitsPerSample, e.getMediaFlags(), 0, e.durationMs / 1000, e.genre, null,
        e.codec, false, null, e.fileType, e.isCue, 0, e.cueOffsetMs, null, null, null, false, e.position, e.sourceId != 0,
        e.catUriMatch, e.pipeline as? TrackEntity ?: this, e.entryId, e.fileUri, 0, null, e.waveform, e.sampleFormat
    )

    /** The position in ms stored for the current track when it was last left (folder_files.last_pos). */
    fun lastPos(): Int = manager.getTrack()?.rating ?: 0

    /** [t] was left at its lastKnownPosMS: its play count, played_at and last position are stored. */
    fun updateTrackStats(t: TrackInfo) {
        val e = if (t === current) entry else if (t === last) lastEntry else t
        e?.lastKnownPosMS = t.lastKnownPosMS
        manager.updateTrackStatsDurationAndLastPos(e)
    }

    fun toUri(uri: Uri): Int = manager.toUri(uri, false, -1)

    fun next(auto: Boolean): Int = manager.next(auto, false)

    fun prev(): Int = manager.prev()

    fun nextCategory(): Int = manager.nextCategory()

    fun prevCategory(): Int = manager.prevCategory()

    fun supportsCategoryNavigation(): Boolean = manager.supportsCategoryNavigation()

    fun size(): Int = manager.getTrack()?.trackCount ?: 0

    fun getShuffleMode(): Int = manager.getShuffleMode()

    /** True when the manager reopened its list at the current track, which then has another entry. */
    fun setShuffleMode(mode: Int): Boolean {
        if (mode == manager.getShuffleMode()) return false
        val changed = manager.setShuffleMode(mode, true)
        msgBus.post(R.id.msg_player_shuffle_mode_changed, mode, 0, null)
        return changed
    }

    fun getRepeatMode(): Int = manager.getRepeatMode()

    fun setRepeatMode(mode: Int) {
        manager.setRepeatMode(mode)
        msgBus.post(R.id.msg_player_repeat_mode_changed, mode, 0, null)
    }

    /** Whether the list holds tracks of [category]; one read list holds tracks only. */
    fun hasEntityLoaded(category: Category): Boolean = category is TrackCategory && manager.hasSomething()

    /** The queue rows changed: the manager counts them (or reads the playing queue again). */
    fun onQueueUpdated() {
        manager.onQueueUpdated(false)
    }

    /** Reads the current track again at its place in the list; with [force], the list's rows are read again first. */
    fun reloadCurrentTrack(force: Boolean = false) {
        val e = manager.getTrack() ?: return
        if (force) manager.close() // no open cursor: toUri reads the list anew instead of going on in the same one
        manager.toUri(e.buildTrackUri().build(), false, -1)
    }

    /** The list's own data (its name) changed: the list is posted again. */
    fun reloadListMeta() {
        msgBus.post(R.id.msg_player_track_changed, 0, 0, getCurrentTrack())
    }

    /** The list and the current track are kept for the next start; the manager's statements and cursors close. */
    fun storeNP() = manager.storeNP()

    fun release() = manager.release()
}
