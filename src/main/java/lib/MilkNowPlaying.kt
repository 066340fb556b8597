package lib

import android.content.Context
import android.database.sqlite.SQLiteStatement
import android.net.Uri

import com.lanvobex.milk.data.MilkRestProvider

import unnamed.MilkRestUris

import java.util.concurrent.atomic.AtomicInteger

/**
 * The visualizer's preset list and its current preset, read from the milk database
 * (milk_preset_containers, milk_presets) through [provider].
 */
class MilkNowPlaying(@JvmField val context: Context, @JvmField val provider: MilkRestProvider) {

    /** The list the presets are played from: the presets' list, whose rows the preset panel (widget/player/VisPanelFrame) shows. */
    @JvmField var source: Uri? = MilkRestUris.presets.contentUri
    @JvmField var listUri: Uri? = source
    /** The "dir" uri of the presets folder, as its container row names it. */
    @JvmField var dirUri: String? = null
    @JvmField var insertStatement: SQLiteStatement? = null
    @JvmField var currentId = 0L
    @JvmField var version = 0

    private fun queryId(sql: String, arg: String?): Long {
        if (arg == null) return 0L
        return try {
            provider.writableDatabase.rawQuery(sql, arrayOf(arg)).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        } catch (t: Throwable) {
            0L
        }
    }

    /** The id of the preset whose file name is [name], 0 when none. */
    fun findPresetId(name: String?): Long = queryId("SELECT _id FROM milk_presets WHERE fragment=?", name)

    /** The id of the container row of [uri], 0 when none. */
    fun findDirId(uri: String?): Long = queryId("SELECT _id FROM milk_preset_containers WHERE uri=?", uri)

    /** Makes [presetId] the current preset; [advance] -1 keeps the list's order. 1 when done, -1 when there is no such preset. */
    fun applyPreset(advance: Int, presetId: Long): Int {
        if (presetId == 0L) return -1
        currentId = presetId
        version = versionCounter.incrementAndGet()
        return 1
    }

    /** Reads the list of [uri] again, with the preset its "id" names as current. */
    fun reloadPresets(force: Boolean, uri: Uri): Int {
        listUri = uri
        val id = uri.lastPathSegment?.toLongOrNull() ?: 0L
        return if (id != 0L) applyPreset(-1, id) else 1
    }

    fun notifyResult(result: Int) {
        if (result > 0) version = versionCounter.incrementAndGet()
    }

    companion object {
        /** Counts the changes of any now-playing preset list, so readers can tell theirs is stale. */
        @JvmField
        val versionCounter = AtomicInteger(1)
    }
}
