package _u5c5

import com.lanvobex.app.base.BaseApplication

/** A start task of the application: kind 0 is the start's, kind 1 the deferred one's. */
class TaskRunner(@JvmField val app: BaseApplication, @JvmField val kind: Int)
