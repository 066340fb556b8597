package _u5c5

import android.content.Context

/** The app's performance hints, handed out as the "__PerfBoost" service. */
class PerfBoost(@JvmField val context: Context)
