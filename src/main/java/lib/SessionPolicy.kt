package lib

import android.os.Build

/** Whether the media session may stay active after the service is gone (Android 11 and later keep it for resumption). */
object SessionPolicy {
    @JvmField
    val allowKeepActive = Build.VERSION.SDK_INT >= 30
}
