package common

import android.net.Uri

/** The root uri of the application's data (the REST library's authority, see [AppRestLibrary]). */
object DataUris {
	@JvmField val baseUri: Uri = Uri.Builder().scheme("content").authority("com.lanvobex.audioplayer.data").build()
}
