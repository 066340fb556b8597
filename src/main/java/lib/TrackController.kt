package lib

import android.net.Uri
import android.os.HandlerThread
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.appwidget.Widget4x1AAProvider
import com.lanvobex.audioplayer.appwidget.Widget4x1Provider
import com.lanvobex.audioplayer.appwidget.Widget4x2AAProvider
import com.lanvobex.audioplayer.appwidget.Widget4x4AAProvider
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.preference.TypedPrefs
import com.lanvobex.widget.MsgBus

import common.PipelineTrack

import unnamed.ExternalApiHandler
import unnamed.RestLibrary
import unnamed.TrackEntry

/**
 * Which track plays: it opens uris and queue entries, moves next and previous, and loads the
 * current track into the pipeline (or holds it as the pending load until a pipeline is
 * ready). The track and the playing state go to the player bus as msg_player_track_changed
 * and msg_player_playing_state_changed.
 */
class TrackController(
    @JvmField val core: PlayerServiceCore,
    @JvmField val pipelineManager: PipelineManager,
    @JvmField val handler: CoreHandler,
    @JvmField val msgBus: MsgBus
) {
    /** A track to load and where in it to start. */
    class TrackLoad(@JvmField val track: TrackInfo, @JvmField val position: Int) {
        @JvmField
        var released = false

        fun release() {
            released = true
        }
    }

    @JvmField val library: RestLibrary = RestLibrary.get(core.context)
    @JvmField var queue: PlayerQueue? = null
    @JvmField var restApi: ScanDecodeApi? = null
    @JvmField var textFormatter: TrackTextFormatter? = null
    /** The public API's broadcasts (TRACK_CHANGED, STATUS_CHANGED), sent from their own thread. */
    @JvmField val externalApi = ExternalApiHandler(HandlerThread("PSExternalApi").apply { start() }.looper, core.service, core.artProvider)

    /** The load the pipeline works on, and the one waiting for a pipeline. */
    @JvmField var activeLoad: TrackLoad? = null
    @JvmField var pendingLoad: TrackLoad? = null

    /** The track being played or loaded, and the one kept when the service went. */
    @JvmField @Volatile var track: TrackInfo? = null
    @JvmField var lastTrack: TrackInfo? = null

    @JvmField var pendingResume = false
    /** An advance scheduled by message 22 of [handler]. */
    @JvmField var scheduledAdvance = 0
    @JvmField var scanSuppressed = false
    @JvmField var needsReloadOnScan = false
    /** Set once a track was loaded in this service's life. */
    @JvmField var wasStarted = false

    fun getCurrentTrack(): TrackInfo? = track ?: queue?.getCurrentTrack()

    /** Loads [track] into the pipeline: [state] 1 plays, 2 stays paused; from [position] ms. */
    fun loadTrack(track: TrackInfo, state: Int, position: Int, flags: Int, reserved: Int, force: Boolean, source: String?): Boolean {
        leave(false)
        this.track = track
        val load = TrackLoad(track, position)
        val pipeline = pipelineManager.getReadyPipeline()
        core.lastState = if (state == 1) 1 else 2
        if (pipeline == null) {
            pendingLoad = load
            notifyTrackChanged(0)
            return false
        }
        pendingLoad = null
        activeLoad = load
        wasStarted = true
        pipeline.requestOpen(PipelineTrack(track.id, track.path), track.path, null, 0, 0, 0, position, 0, (flags and 0x400) == 0, null, null)
        pipeline.postStateCommand(if (state == 1) 1 else 2)
        notifyTrackChanged(0)
        postState()
        if (state == 1) core.outputHelper.onResumed() else core.outputHelper.onLoadedPaused(track)
        return true
    }

    /**
     * The pipeline started [started]: a length that the track didn't have comes from the decoder,
     * and the DSP takes the preset bound to the new track (or to the output).
     */
    fun onTrackStarted(started: PipelineTrack) {
        val t = track ?: return
        core.onDataChanged(0, DspChange())
        if (t.path == started.path && t.durationSec == 0 && started.info.durationMs > 0) {
            t.durationSec = started.info.durationMs / 1000
            msgBus.post(R.id.msg_player_track_changed, 0, 0, t)
            core.mediaSessionHelper.updateMetadata(t)
        }
    }

    /**
     * Posts the playing state: arg1 the state, obj the track; the placed older widgets redraw with it. A track loaded to
     * stay paused (the one restored at the start), which the pipeline holds unstarted at its position, is paused.
     */
    fun postState() {
        val state = core.getPlayerState().let { if (it == 0 && core.lastState == 2 && activeLoad != null) 2 else it }
        msgBus.post(R.id.msg_player_playing_state_changed, state, 0, track)
        externalApi.scheduleStatus(0, state, track?.let { apiTrack(it) }, pipelineManager.getPosition(track))
        for (w in widgets) w.updateWidgetsForState(core.context, core.service.getCurrentTrack(), state != 1, queue?.getRepeatMode() ?: 0, queue?.getShuffleMode() ?: 0)
    }

    /** The older home-screen widgets (appwidget/). */
    private val widgets = arrayOf(Widget4x1Provider(), Widget4x1AAProvider(), Widget4x2AAProvider(), Widget4x4AAProvider())

    /** [t] as the public API's sender reads it: the older track entry, in the library's raw files; its art request id is the file's id. */
    fun apiTrack(t: TrackInfo): TrackEntry = TrackEntry(t.id, 0, t.dirId, t.albumId, t.albumArtistId, t.artistId, 0, queue?.size() ?: 1,
        t.listPosition, t.path, null, t.category, "", 0, 0, t.title ?: "", t.album, t.artist, null, t.durationSec * 1000, t.rating,
        t.trackNo, 0, 1, t.genre, null, null, false, t.waveform, t.fileType, t.isCue, t.cueOffsetMs, 0L, t.artUri, t.sourceUri,
        library.files.contentUri, library.contentUri, t.id.toInt(), library.rawFiles)

    /** Posts the current track, saved as the player's state when it changed; true when it changed since the last post. */
    fun notifyTrackChanged(reason: Int): Boolean {
        val current = getCurrentTrack()
        val changed = current !== lastPosted
        lastPosted = current
        msgBus.post(R.id.msg_player_track_changed, reason, 0, current)
        if (changed) core.mediaSessionHelper.updateMetadata(current)
        if (changed) saveState(reason, false)
        if (changed) externalApi.scheduleTrack(0, current?.let { apiTrack(it) }, false, pipelineManager.getPosition(current))
        return changed
    }

    private var lastPosted: TrackInfo? = null

    private fun playState(): Int = if (core.getPlayerState() == 1 || pendingResume) 1 else 2

    /**
     * The loaded track is left: its play count, played_at and the position reached (none when it [ended])
     * go to the library through the queue.
     */
    private fun leave(ended: Boolean) {
        val load = activeLoad ?: return
        if (load.released) return
        load.release()
        load.track.lastKnownPosMS = if (ended) load.track.getDurationMs() else pipelineManager.getPosition(load.track)
        queue?.updateTrackStats(load.track)
    }

    /** Where a track opened from the start of it begins: with restore_pos, where it was last left (not on an auto advance). */
    private fun startPosition(position: Int, flags: Int): Int =
        if (position == 0 && (flags and 0x1000) == 0 && TypedPrefs.restore_pos) queue?.lastPos() ?: 0 else position

    /** Loads the queue's current track after a move that gave [result] > 0; [state] -1 keeps the playing state. */
    fun openQueueEntry(result: Int, state: Int, position: Int, flags: Int, reserved: Int, source: String?): Boolean {
        if (result <= 0) return false
        val t = queue?.getCurrentTrack() ?: return false
        return loadTrack(t, if (state == -1) playState() else state, startPosition(position, flags), flags, reserved, true, source)
    }

    /** The next track; with flag 0x1000 the track ended (the next one plays, or stays paused after a pause that the end outran, or the list's end stops). */
    fun next(flags: Int) {
        val q = queue ?: return
        val auto = (flags and 0x1000) != 0
        if (auto) leave(true)
        val result = q.next(auto)
        if (result <= 0) {
            if (auto) {
                stopPlayback(false)
                // The list's end leaves the notification and the service as a pause does
                core.outputHelper.onPaused(0, track)
            }
            return
        }
        openQueueEntry(result, if (auto) core.lastState else -1, 0, flags, 0, "next")
    }

    /** Restarts the track when more than 3 s of it played ([seekFirst]), else goes to the previous one. */
    fun previous(index: Int, flags: Int, seekFirst: Boolean) {
        if (seekFirst && pipelineManager.getPosition(track) > 3000) {
            pipelineManager.seekTo(0, false)
            return
        }
        val q = queue ?: return
        openQueueEntry(q.prev(), -1, 0, flags, 0, "previous")
    }

    fun nextCategory(flags: Int) {
        val q = queue ?: return
        if (q.supportsCategoryNavigation()) openQueueEntry(q.nextCategory(), -1, 0, flags or 3, 0, "playNextCategory")
    }

    fun stepListForward() = next(0)

    fun stepListBackward() = previous(-1, 0, false)

    fun setShuffle(mode: Int) {
        // The list reopened at the playing track in the new order: the track takes its entry there, and is posted
        if (queue?.setShuffleMode(mode) == true) {
            if (track != null) track = queue?.getCurrentTrack()
            notifyTrackChanged(0)
        }
        postModes()
    }

    fun setRepeat(mode: Int) {
        queue?.setRepeatMode(mode)
        postModes()
    }

    /** The public API's PLAYING_MODE_CHANGED, message 4 of [externalApi]: arg1 the repeat mode, arg2 the shuffle mode. */
    fun postModes() {
        val q = queue ?: return
        externalApi.obtainMessage(4, q.getRepeatMode(), q.getShuffleMode()).sendToTarget()
    }

    /**
     * Opens [uri] as the list to play, from its first track and [position] ms; [openState] 1
     * plays, 2 opens paused. 1 when opened, 0 when the uri gave no track.
     */
    fun openUri(uri: Uri, replaceList: Boolean, openState: Int, position: Int, flags: Int, extras: Any?, source: String?): Int {
        val q = queue ?: return 0
        val result = q.toUri(uri)
        if (result <= 0) {
            Log.e("PSTrackManager", "openUri no tracks uri=$uri res=$result")
            return 0
        }
        openQueueEntry(result, openState, position, flags, 0, source)
        return 1
    }

    /** The list changed: the queue reads it again and the track is posted. */
    fun reloadList(force: Boolean, keepPosition: Boolean, notify: Boolean, source: String?) {
        val q = queue ?: return
        q.onQueueUpdated()
        q.reloadCurrentTrack(force)
        // The playing track takes what was read again (a changed title) while it is still the list's
        q.getCurrentTrack()?.let { if (it.id != 0L && it.id == track?.id) track = it }
        if (notify) notifyTrackChanged(0)
    }

    /** Loads the queue's current track (the one of the last run) paused, or playing with [play]. */
    fun restoreTrack(play: Boolean): Boolean {
        val t = queue?.getCurrentTrack() ?: return false
        return loadTrack(t, if (play) 1 else 2, startPosition(0, 0), 0, 0, false, "restoreTrack") || pendingLoad != null
    }

    fun stopPlayback() = stopPlayback(false)

    fun stopPlayback(soft: Boolean) {
        leave(false)
        pendingLoad = activeLoad ?: pendingLoad // the stopped track waits for a play, through any further stop
        activeLoad = null
        pipelineManager.getReadyPipeline()?.postStateCommand(3)
        core.lastState = 0
        postState()
    }

    /**
     * Keeps the current track and its position as the player's state (state_player_track), and
     * saves it in the service's prefs, where the widgets' PlayerStateLoader reads it.
     */
    fun saveState(reason: Int, sync: Boolean) {
        lastTrack = getCurrentTrack()
        val t = lastTrack ?: return
        val q = queue
        val edit = core.context.getSharedPreferences("PlayerService", android.content.Context.MODE_PRIVATE).edit()
            .putString("uri", Uri.fromFile(java.io.File(t.path)).toString()).putString("title", t.title ?: t.fileName)
            .putString("album", t.album).putString("artist", t.artist).putInt("posHint", t.listPosition).putInt("listSize", q?.size() ?: 0)
            .putBoolean("isCatNav", q?.supportsCategoryNavigation() ?: false).putInt("shuffle", q?.getShuffleMode() ?: 0)
            .putInt("repeat", q?.getRepeatMode() ?: 0).putLong("fileId", t.id)
        if (sync) edit.commit() else edit.apply()
    }

    fun persist() {
        leave(false)
        queue?.storeNP()
        common.PlayerPrefs.instance.save(false)
    }

    fun release() {
        queue?.release()
        activeLoad?.release()
        pendingLoad?.release()
        activeLoad = null
        pendingLoad = null
    }
}
