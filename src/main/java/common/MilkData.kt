package common

import android.net.Uri
import unnamed.MilkRestUris

/** Where the visualizer presets' data is served; the application sets the authority at start. */
object MilkData {
	/** Setting it also sets up MilkRestUris (the presets provider's URIs and matcher), once. */
	@JvmStatic var authority: String? = null
		set(value) {
			field = value
			if (value != null && MilkRestUris.matcher == null) MilkRestUris.init(value)
		}
	@JvmField var baseUri: Uri? = null

	@JvmStatic fun contentUri(): Uri = baseUri ?: Uri.parse("content://$authority")
}
