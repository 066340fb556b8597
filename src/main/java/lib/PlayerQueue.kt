package lib

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.rest.RestProvider
import com.lanvobex.widget.MsgBus

import unnamed.RestLibrary

/**
 * The list the player plays from: the tracks of the opened uri, the position in it, and the
 * shuffle (0..4) and repeat (0..5) modes. Shuffle modes other than 0 play the list in a
 * shuffled order; repeat 0 stops at the end, 1 repeats the list, 2 repeats the track.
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
    var listUri: Uri? = null

    private val tracks = ArrayList<TrackInfo>()
    private var order = IntArray(0)
    private var position = -1
    private var shuffleMode = 0
    private var repeatMode = 0
    private var current: TrackInfo? = null

    /** Takes the track the player had when it last stopped. */
    fun postCreate() {
        val t = lastTrack ?: return
        tracks.add(t)
        order = intArrayOf(0)
        position = 0
        current = t
    }

    override fun isRefreshable(): Boolean = listUri != null

    fun hasSomething(): Boolean = tracks.isNotEmpty()

    fun getCurrentTrack(): TrackInfo? = current

    fun setCurrentTrack(track: TrackInfo) {
        current = track
        if (position in order.indices) tracks[order[position]] = track
    }

    /** Reads the list of [uri] (a library list, a folder or one file) and makes its track [start] current. */
    fun open(uri: Uri, start: Int): Boolean {
        val list = ArrayList<TrackInfo>()
        if (uri.scheme == "file" || uri.scheme == null || uri.scheme == "http" || uri.scheme == "https") {
            val path = if (uri.scheme == "file" || uri.scheme == null) uri.path ?: return false else uri.toString()
            val dir = java.io.File(path)
            if (dir.isDirectory) {
                // A folder plays its files in name order
                dir.listFiles { f -> f.isFile && unnamed.AudioExtensions.findAudioExtensionIndex(f.path) >= 0 }?.sortedBy { it.name }?.forEach { list.add(TrackInfo.ofFile(it.path, null, 0, this, list.size)) }
            } else {
                list.add(TrackInfo.ofFile(path, null, 0, this, 0))
            }
        } else {
            try {
                context.contentResolver.query(uri, PROJECTION, null, null, null)?.use { c ->
                    while (c.moveToNext()) list.add(readTrack(c, list.size))
                }
            } catch (t: Throwable) {
                android.util.Log.e("PSPlayerQueue", "open uri=$uri", t)
            }
        }
        if (list.isEmpty()) return false
        tracks.clear()
        tracks.addAll(list)
        listUri = uri
        reorder()
        position = order.indexOf(start.coerceIn(0, tracks.size - 1))
        current = tracks[order[position]]
        return true
    }

    private fun readTrack(c: Cursor, pos: Int): TrackInfo {
        fun str(vararg names: String): String? {
            for (n in names) {
                // The first column of the name: a files query joins the folder, whose name comes after the file's
                val i = c.columnNames.indexOf(n)
                if (i >= 0 && !c.isNull(i)) return c.getString(i)
            }
            return null
        }
        val id = str("_id")?.toLongOrNull() ?: 0L
        val name = str("name", "_display_name") ?: ""
        val dir = str("folder_path", "path")
        val path = str("_data") ?: if (dir != null) dir.trimEnd('/') + "/" + name else name
        val duration = (str("duration")?.toLongOrNull() ?: 0L)
        val t = TrackInfo.ofFile(path, str("title_tag", "title") ?: name, (duration / 1000).toInt(), this, pos)
        return if (id == 0L) t else TrackInfo(
            id, t.parentId, t.dirId, t.artistId, t.albumArtistId, t.albumId, t.trackNo, t.discNo, t.year, t.fileName,
            t.fileSize, t.path, t.bitRate, t.mimeType, t.sampleRate, 0, t.title, str("album_tag", "album"),
            str("artist_tag", "artist"), t.subtitle, t.composer, t.channels, t.bitsPerSample, t.rating, t.playCount,
            t.durationSec, t.genre, t.comment, t.codec, t.hasLyrics, t.replayGain, t.fileType, t.isCue, t.cueIndex,
            t.cueOffsetMs, t.artUri, t.sourceUri, null, t.isCached, pos, shuffleMode != 0, t.category, this, t.listId,
            listUri, t.parentCategory, null, null
        )
    }

    private fun reorder() {
        val n = tracks.size
        val list = (0 until n).toMutableList()
        if (shuffleMode != 0) list.shuffle()
        order = list.toIntArray()
    }

    /**
     * Moves [delta] tracks on; with [auto] (the track ended) repeat 2 stays on the track and
     * repeat 0 ends the list. Null when there is nothing more to play.
     */
    fun move(delta: Int, auto: Boolean): TrackInfo? {
        if (order.isEmpty()) return null
        if (auto && repeatMode == 2) return current
        var p = position + delta
        if (p < 0 || p >= order.size) {
            if (repeatMode == 0 && auto) return null
            p = (p + order.size) % order.size
        }
        position = p
        current = tracks[order[p]]
        return current
    }

    /**
     * Moves to the next or previous category; a read list has no categories, so the move is by
     * one track. 1 when the queue moved, 0 when not.
     */
    fun nextCategory(): Int = if (move(1, false) != null) 1 else 0

    fun prevCategory(): Int = if (move(-1, false) != null) 1 else 0

    fun supportsCategoryNavigation(): Boolean = tracks.size > 1

    fun size(): Int = tracks.size

    fun getShuffleMode(): Int = shuffleMode

    fun setShuffleMode(mode: Int) {
        if (mode == shuffleMode) return
        val cur = if (position in order.indices) order[position] else -1
        shuffleMode = mode
        reorder()
        if (cur >= 0) position = order.indexOf(cur)
        msgBus.post(R.id.msg_player_shuffle_mode_changed, mode, 0, null)
    }

    fun getRepeatMode(): Int = repeatMode

    fun setRepeatMode(mode: Int) {
        repeatMode = mode
        msgBus.post(R.id.msg_player_repeat_mode_changed, mode, 0, null)
    }

    /** Whether the list holds tracks of [category]; one read list holds tracks only. */
    fun hasEntityLoaded(category: Category): Boolean = category is TrackCategory && tracks.isNotEmpty()

    /** Reads the current list again, keeping the current track where it still is. */
    fun reloadCurrentTrack() {
        val uri = listUri ?: return
        val id = current?.id ?: return
        val pos = current?.listPosition ?: 0
        if (open(uri, pos) && current?.id != id) {
            tracks.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { i ->
                position = order.indexOf(i)
                current = tracks[i]
            }
        }
    }

    /** The list's own data (its name) changed: the list is posted again. */
    fun reloadListMeta() {
        msgBus.post(R.id.msg_player_track_changed, 0, 0, current)
    }

    companion object {
        /** A library list's file columns, as readTrack reads them (a files query joins the file's folder, album and artist). */
        private val PROJECTION = arrayOf("folder_files._id AS _id", "folder_files.name AS name", "folders.path AS folder_path",
            "folder_files.title_tag AS title_tag", "folder_files.duration AS duration", "albums.album AS album", "artists.artist AS artist")
    }
}
