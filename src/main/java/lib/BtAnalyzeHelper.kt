package lib

import android.content.Context

/** Looks at the Bluetooth A2DP output through the profile proxy that [listener] receives. */
class BtAnalyzeHelper(context: Context?) {

    @JvmField
    val context: Context? = context?.applicationContext

    @JvmField
    val listener = BtProfileListener()
}
