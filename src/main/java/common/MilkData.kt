package common

import android.net.Uri

/** Where the visualizer presets' data is served; the application sets the authority at start. */
object MilkData {
	@JvmField var authority: String? = null
	@JvmField var baseUri: Uri? = null

	@JvmStatic fun contentUri(): Uri = baseUri ?: Uri.parse("content://$authority")
}
