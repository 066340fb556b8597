package lib

import android.util.Log

/** Runs [task] for [session]; a failure is tried again after 100 ms, at most [retries] times. */
class SessionRunnable(
    @JvmField val session: MediaSessionWrapper,
    @JvmField val task: Runnable,
    @JvmField val helper: MediaSessionHelper,
    @JvmField var retries: Int
) : Runnable {
    override fun run() {
        try {
            task.run()
        } catch (t: Throwable) {
            Log.e("PSMediaSessionHelper", "retries=$retries", t)
            if (retries-- > 0) helper.handler.postDelayed(this, 100L)
        }
    }
}
