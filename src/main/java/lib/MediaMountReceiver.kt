package lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvobex.audioplayer.player.PlayerServiceCore

/**
 * Storage coming and going: [type] 1 takes the unmount, eject and USB mass-storage broadcasts
 * and pauses a track that plays from the storage that leaves; [type] 0 takes the mount
 * broadcast and reloads the list, whose files may be back.
 */
class MediaMountReceiver(@JvmField val core: PlayerServiceCore, @JvmField val type: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (core.destroyed) return
        val storage = intent.data?.path
        if (type == 1) {
            val track = core.crossfadeHelper.track ?: return
            if (storage == null || track.path.startsWith(storage)) {
                core.pausePlaying(2, 0, intent.action, false, false)
            }
        } else {
            core.crossfadeHelper.reloadList(true, false, true, "media_mounted $storage")
        }
    }
}
