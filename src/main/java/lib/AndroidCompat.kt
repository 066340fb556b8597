package lib

import android.app.ActivityOptions
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle

/** Platform calls whose form depends on the Android version. */
object AndroidCompat {

    /**
     * Options for a PendingIntent that opens an activity while the app is in the background.
     * From API 34 the sender has to allow that start; below it no options are needed.
     */
    @JvmStatic
    fun activityOptions(): Bundle? {
        if (Build.VERSION.SDK_INT < 34) return null
        return ActivityOptions.makeBasic()
            .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
            .toBundle()
    }

    /**
     * @return the name of resource [id] for a log line, such as "msg_app_tag_scan_finished", or
     * its hex value when the resources don't know it.
     */
    @JvmStatic
    fun idToName(context: Context, id: Int): String {
        return try {
            context.resources.getResourceEntryName(id)
        } catch (e: Resources.NotFoundException) {
            "0x" + Integer.toHexString(id)
        }
    }
}
